/*
 * Tests the EventContext API against databases and tables that each test creates and drops. The
 * methods follow an Option convention: openDatabase, dropDatabase and dropTable answer None on
 * success and Some error on failure, while createTable answers Some table on success and None on
 * failure. Further tests cover single and asynchronous batch inserts with reading back the stored
 * rows, and a ConnectionPool's clear. They also cover insert failures and a run of EventSuite with
 * a reporter that records each test's outcome.
 */
package com.ibm.event.oltp

import scala.concurrent.Await
import scala.concurrent.duration.Duration

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.junit.runner.RunWith
import org.scalatest.{Args, FunSuite, Matchers}
import org.scalatest.events.{Event, TestFailed, TestSucceeded}
import org.scalatest.junit.JUnitRunner

import com.ibm.event.TestStore
import com.ibm.event.catalog.{ColumnOrder, IndexSpecification, SortSpecification, TableSchema}

@RunWith(classOf[JUnitRunner])
class EventContextTest extends FunSuite with Matchers {

  private val columns = StructType(Seq(StructField("id", LongType, false), StructField("name", StringType, true)))
  private val events = TableSchema("events", columns, Seq("id"), Seq("id"))

  test("a database is created, opened and dropped; a missing one answers an error") {
    EventContext.createDatabase("oltp_db").openDatabase() shouldBe None
    EventContext.openDatabase("oltp_db") shouldBe None
    EventContext.dropDatabase("oltp_db") shouldBe None
    // Once the database has been dropped, opening it yields an error instead of None.
    EventContext.openDatabase("oltp_db") shouldBe defined
    EventContext.dropDatabase("oltp_db") shouldBe defined
  }

  test("tables with and without an index are created once, read back as given and dropped") {
    val context = EventContext.createDatabase("oltp_tables")
    context.createTable(events).map(_.toBaseTableSchema) shouldBe Some(events)
    // Creating a table that already exists gives None, which is the reverse of the convention used
    // for drops.
    context.createTable(events) shouldBe None
    val indexed = TableSchema("indexed", columns, shardingColumns = Seq("id"), pkColumns = Seq("id"), partitionColumns = Seq("id"))
    val index = IndexSpecification("byName", indexed, Seq("id"),
      Seq(SortSpecification("name", ColumnOrder.DescendingNullsLast)), include = Seq("name"))
    context.createTableWithIndex(indexed, index) shouldBe defined
    // The table is looked up again by database name, so its schema and index come from the catalog
    // and not from the value createTable returned.
    val table = EventContext.getEventContext("oltp_tables").getTable("indexed")
    table.toBaseTableSchema shouldBe indexed
    table.tableIndexes shouldBe Seq(index)
    context.dropTable("events") shouldBe None
    // A dropped table is gone from getTable, and dropping it a second time reports an error.
    a[NoSuchElementException] should be thrownBy context.getTable("events")
    context.dropTable("events") shouldBe defined
    EventContext.dropDatabase("oltp_tables")
  }

  test("rows go in one at a time and as a batch over the shards, and are there to read back") {
    val context = EventContext.createDatabase("oltp_rows")
    val table = context.createTable(events).get
    context.insert(table, Row(0L, null)).failed() shouldBe false
    val batch = (1L to 40L).map(i => Row(i, s"name$i"))
    // batchInsertAsync returns a Future, which is awaited without a time limit; InsertResult(40)
    // matches the 40 rows in the batch.
    Await.result(context.batchInsertAsync(table = table, batch), Duration.Inf) shouldBe InsertResult(40)
    // Sorted by id, the stored rows must be the single row with a null name followed by ids 1 to
    // 40 in order.
    TestStore.rows(TestStore.folder("oltp_rows", "events"), columns).sortBy(_.getLong(0)) shouldBe Row(0L, null) +: batch
    // More than two parquet files show that the rows were written to several shards rather than to
    // a single file.
    TestStore.folder("oltp_rows", "events").list.count(_.endsWith(".parquet")) should be > 2
    EventContext.cleanUp()
    // An insert after cleanUp still succeeds, which shows that the context can insert again once
    // cleanUp has run.
    context.insert(table, Row(41L, "after clean-up")).failed() shouldBe false
    EventContext.dropDatabase("oltp_rows")
  }

  test("a cleared pool hands out new handles, not the closed ones it held") {
    EventContext.createDatabase("oltp_pool")
    val pool = new ConnectionPool
    val closed = pool.acquire("oltp_pool", 0)
    pool.release(closed)
    pool.clear
    // After clear, the pool must create a new handle instead of returning the released one, and it
    // then holds only that one handle.
    pool.acquire("oltp_pool", 0) should not be theSameInstanceAs(closed)
    pool.size shouldBe 1
    EventContext.dropDatabase("oltp_pool")
  }

  test("an insert fails on a row that does not fit the table, on a dropped table and on a database that is gone") {
    val context = EventContext.createDatabase("oltp_bad")
    val table = context.createTable(events).get
    // A String in the LongType id column makes the insert fail instead of being converted.
    context.insert(table, Row("not a number", "x")).failed() shouldBe true
    context.dropTable("events")
    context.insert(table, Row(1L, "x")).failed() shouldBe true
    // The failed insert into a dropped table must not recreate the table's folder.
    TestStore.folder("oltp_bad", "events").exists shouldBe false
    context.createTable(events) shouldBe defined
    EventContext.dropDatabase("oltp_bad")
    // After the database is dropped, the error text of an insert names the missing database.
    context.insert(table, Row(1L, "x")).error.get.errStr should include("oltp_bad")
  }

  test("an empty name names no database and no table, so the database suite's run deletes nothing") {
    val context = EventContext.createDatabase("oltp_kept")
    context.createTable(events)
    context.dropTable("") shouldBe defined
    val outcomes = scala.collection.mutable.Map[String, Boolean]()
    // Runs every test of EventSuite under this reporter, which records true for each test that
    // passed and false for each test that failed, keyed by test name.
    new EventSuite().run(None, Args(new org.scalatest.Reporter {
      def apply(event: Event) = event match {
        case e: TestSucceeded => outcomes(e.testName) = true
        case e: TestFailed => outcomes(e.testName) = false
        case _ =>
      }
    }))
    // Exactly these two tests must report, with these outcomes.
    outcomes shouldBe Map("open a database" -> true, "create, open and drop a database" -> false)
    EventContext.dropDatabase("") shouldBe defined
    // The table created at the start is still there, so neither the empty names nor the suite run
    // removed it.
    context.getTable("events").toBaseTableSchema shouldBe events
    EventContext.dropDatabase("oltp_kept")
  }
}
