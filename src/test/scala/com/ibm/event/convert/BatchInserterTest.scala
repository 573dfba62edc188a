/*
 * Tests CSV loading. Seven semicolon-separated lines are loaded into a new table with a batch size
 * of three, then the stored Parquet rows are read back and compared. A second test checks that a
 * conversion marks itself invalid after a field fails to parse.
 */
package com.ibm.event.convert

import java.nio.file.Files

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.junit.runner.RunWith
import org.scalatest.{FunSuite, Matchers}
import org.scalatest.junit.JUnitRunner

import com.ibm.event.TestStore
import com.ibm.event.catalog.TableSchema
import com.ibm.event.oltp.EventContext

@RunWith(classOf[JUnitRunner])
class BatchInserterTest extends FunSuite with Matchers {

  /**
   * One column of each primitive type that ParquetRowWriter supports; only name is nullable.
   */
  private val columns = StructType(Seq(
    StructField("id", LongType, false), StructField("name", StringType, true), StructField("price", DoubleType, false),
    StructField("sold", BooleanType, false), StructField("count", IntegerType, false), StructField("rate", FloatType, false),
    StructField("small", ShortType, false), StructField("tiny", ByteType, false)))

  private def settings(batchSize: Int) =
    new ConnectionSettings(null, null, null, 2, batchSize, "csv_db", null, null, null, ';', false, false)

  test("a CSV file converts line by line and loads in batches into its table") {
    val context = EventContext.createDatabase("csv_db")
    val table = context.createTable(TableSchema("items", columns, Seq("id"), Seq("id"))).get
    val lines = (1 to 7).map(i => s"$i;${if (i == 3) "" else s"item $i"};${i * 1.5};${i % 2 == 0};${i * 10};0.5;$i;-$i")
    val file = Files.write(Files.createTempFile("items", ".csv"), (lines :+ "").mkString("\n").getBytes("UTF-8")).toFile
    new BatchInserter(settings(3)).load(context, table, file) shouldBe ((7, 0))
    // Rows are sorted by id because the stored files come back in no fixed order.
    TestStore.rows(TestStore.folder("csv_db", "items"), columns).sortBy(_.getLong(0)) shouldBe (1 to 7).map(i =>
      Row(i.toLong, if (i == 3) null else s"item $i", i * 1.5, i % 2 == 0, i * 10, 0.5f, i.toShort, (-i).toByte))
    // Dropping the database lets the test run again from an empty store.
    EventContext.dropDatabase("csv_db")
  }

  test("a conversion tells a valid line from one whose field does not parse") {
    val conversion = new ConversionContext(new BatchInserter(settings(1)), StructType(columns.take(2)))
    // An empty last field converts to null, and the first field to a Long.
    conversion.convert("5;") shouldBe Row(5L, null)
    conversion.isValid shouldBe true
    // "five" cannot parse as a Long, so convert throws and the conversion reports itself invalid
    // afterwards.
    an[Error] should be thrownBy conversion.convert("five;x")
    conversion.isValid shouldBe false
  }
}
