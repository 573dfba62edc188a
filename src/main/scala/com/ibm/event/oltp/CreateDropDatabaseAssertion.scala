/*
 * Creates a database, asserts opening it is empty, then drops it; the drop's emptiness check is
 * returned.
 */
package com.ibm.event.oltp

import org.scalatest.compatible.Assertion

final class CreateDropDatabaseAssertion(suite: EventSuite) extends (() => Assertion) {

  def apply(): Assertion = {
    val ctxt = EventContext.createDatabase("")
    suite.convertToAnyShouldWrapper(ctxt.openDatabase()).shouldBe(suite.empty)
    suite.convertToAnyShouldWrapper(EventContext.dropDatabase("")).shouldBe(suite.empty)
  }

}
