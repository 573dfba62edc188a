package com.ibm.event.oltp

import org.scalatest.{BeforeAndAfterAll, FunSuite}

import com.ibm.event.coordination.Catalog

/**
 * The catalog tests of the event store client, on a database made before them and dropped after.
 */
class CatalogTestSuite extends FunSuite with BeforeAndAfterAll {

  var context: Catalog = _

  def catalog: Catalog = context

  /** Runs the tests on the catalog of the given context. */
  def run(eventContext: EventContext): Unit = context = eventContext.catalog

  override def beforeAll(): Unit = new DatabaseSetup(this)()

  override def afterAll(): Unit = new DropDatabaseAction(this)()

  test("create a table")(new CreateTableTest(this)())
  test("create a table with an index")(new CreateTableWithIndexTest(this)())
  test("create a table with a sorted index")(new CreateTableWithIndexBody(this)())
  test("create a table with a sorted index and included columns")(new CreateTableWithIndexCheck(this)())
}
