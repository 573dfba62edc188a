/*
 * Runs the schemaChange_setup and schemaChange_createTable examples and checks both the console
 * output and the resulting tables through an EventSession. A second test shows that
 * EventSessionSchemaCache keeps answering a cached schema until CacheRefreshLimit has passed, even
 * after the catalog's table has changed. A third test checks that a session on a missing database
 * throws when it is opened.
 */
package org.apache.spark.sql.ibm.event

import java.io.ByteArrayOutputStream

import org.apache.spark.sql.types.{LongType, StructField, StructType}
import org.junit.runner.RunWith
import org.scalatest.{FunSuite, Matchers}
import org.scalatest.junit.JUnitRunner

import com.ibm.event.TestStore
import com.ibm.event.catalog.TableSchema
import com.ibm.event.example.{schemaChange_createTable, schemaChange_setup}
import com.ibm.event.oltp.EventContext

@RunWith(classOf[JUnitRunner])
class EventSessionTest extends FunSuite with Matchers {

  test("schemaChange_createTable runs to its end on the README example's table") {
    // The database is dropped first so the setup starts without it; if it is missing, the drop
    // only returns an error.
    EventContext.dropDatabase("testdb200")
    schemaChange_setup.main(Array())
    TestStore.spark
    val output = new ByteArrayOutputStream
    // Console.withOut redirects Scala's println output, only for the duration of this call, into
    // the buffer that the following lines parse.
    Console.withOut(output)(schemaChange_createTable.main(Array()))
    val lines = output.toString("UTF-8").split("\n").toSeq
    // The pattern allows a single digit only, so exactly four lines for batches 0 to 9 must report
    // success.
    lines.count(_.matches(" insert of batch \\d succeeded")) shouldBe 4
    lines should contain("table tab2 created successfully " + EventContext.getEventContext("testdb200").getTable("tab2"))
    lines.last shouldBe "schemaChange_createTable done."

    val session = new EventSession(TestStore.spark.sparkContext, "testdb200")
    session.listTables.sorted shouldBe Seq("tab1", "tab2")
    val tab1 = session.loadEventTable("tab1")
    tab1.count shouldBe 400
    val shown = lines.indexOf("EventDataQuery: Query temp table via sparkSession.sql()")
    // indexOf("", shown) finds the first blank line at or after the query heading; the keys are
    // the lines between that blank line and "Drop table tab1".
    val printedKeys = lines.slice(lines.indexOf("", shown) + 1, // after the table shown and its blank line
      lines.indexOf("Drop table tab1"))
    printedKeys.toSet shouldBe tab1.where("c5 < 10").collect.map(_.get(0).toString).toSet
    // A non-empty list keeps the set comparison above from passing when both sides are empty.
    printedKeys should not be empty
  }

  test("the schema cache answers what it holds until the refresh limit has passed, then the catalog's table") {
    val context = EventContext.createDatabase("cache_db")
    def define(column: String) = context.createTable(TableSchema("t", StructType(Seq(StructField(column, LongType, false))), Seq(column), Seq(column)))
    define("a")
    EventSessionSchemaCache.getTableSchema("cache_db", "t").schema.fieldNames shouldBe Array("a")
    context.dropTable("t")
    define("b")
    // The table has been recreated with column b, but the cache still answers the schema it stored
    // earlier.
    EventSessionSchemaCache.getTableSchema("cache_db", "t").schema.fieldNames shouldBe Array("a")
    EventSessionSchemaCache.toString should include("cache_db.t")
    // Waiting 100 ms beyond the refresh limit makes the next lookup go to the catalog.
    Thread.sleep(EventSessionSchemaCache.CacheRefreshLimit + 100)
    EventSessionSchemaCache.getTableSchema("cache_db", "t").schema.fieldNames shouldBe Array("b")
    EventContext.dropDatabase("cache_db")
  }

  test("a session on a database that does not exist fails to open") {
    an[IllegalStateException] should be thrownBy new EventSession(TestStore.spark.sparkContext, "no_such_db").openDatabase()
  }
}
