package com.ibm.event.oltp

import org.scalatest.{FunSuite, Matchers}

/**
 * The database tests of the event store client.
 */
class EventSuite extends FunSuite with Matchers {
  test("create, open and drop a database")(new CreateDropDatabaseAssertion(this)())
  test("open a database")(new OpenDatabaseAssertion(this)())
}
