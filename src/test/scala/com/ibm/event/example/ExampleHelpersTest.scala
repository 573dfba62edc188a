/*
 * Tests that rows generated for every supported column type survive an insert and can be read back
 * from the stored files. It also tests that synopsis validation returns 0 on a table's files and
 * -1 once the long column's minimum and maximum in a parquet footer have been overwritten with a
 * wrong value. Each test creates its own database and drops it at the end. falsifySynopsis edits
 * the file's bytes in place, so validation runs on the same file before and after the edit.
 */
package com.ibm.event.example

import java.io.{File, RandomAccessFile}
import java.nio.{ByteBuffer, ByteOrder}

import org.apache.spark.sql.Row
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types._
import org.junit.runner.RunWith
import org.scalatest.{FunSuite, Matchers}
import org.scalatest.junit.JUnitRunner

import com.ibm.event.TestStore
import com.ibm.event.catalog.TableSchema
import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext

@RunWith(classOf[JUnitRunner])
class ExampleHelpersTest extends FunSuite with Matchers {

  /**
   * Nine non-nullable columns named c0 to c8, so c3 is the IntegerType column that the table below
   * uses as both sharding and key column.
   */
  private val allTypes = StructType(Seq(BooleanType, ByteType, ShortType, IntegerType, LongType, FloatType, DoubleType,
    StringType, DateType).zipWithIndex.map { case (dataType, i) => StructField(s"c$i", dataType, nullable = false) })

  test("generated rows of every column type insert into a table and read back") {
    val context = EventContext.createDatabase("generated_db")
    val table = context.createTable(TableSchema("all_types", allTypes, Seq("c3"), Seq("c3"))).get
    val rows = DataGenerator.generateRows(table.schema, 30)
    rows.foreach(row => context.insert(table, row).failed() shouldBe false)
    // Rows are compared as sets of plain sequences, because the order in which rows come back from
    // the files need not match the order in which they were generated.
    TestStore.rows(TestStore.folder("generated_db", "all_types"), allTypes).map(_.toSeq).toSet shouldBe rows.map(_.toSeq).toSet
    val readings = StructType(Seq("timestamp", "sum", "count", "device", "sensor", "reading", "value").zip(
      Seq(LongType, LongType, LongType, IntegerType, IntegerType, LongType, DoubleType)).map(c => StructField(c._1, c._2, false)))
    val devices = context.createTable(TableSchema("readings", readings, Seq("device"), Seq("device"))).get
    val generated = new ControllerableDataGenerator(4, Seq((1, 10), (2, 20))).generateRows(10)(1000L)
    context.insert(devices, generated.head).failed() shouldBe false
    // Only the first generated row was inserted, so the table must hold exactly that one row.
    TestStore.rows(TestStore.folder("generated_db", "readings"), readings) shouldBe Seq(generated.head)
    EventContext.dropDatabase("generated_db")
  }

  /** Records a wrong minimum and maximum of the long column in the footer of a file that holds the one value max. */
  private def falsifySynopsis(file: File, max: Long): Unit = {
    val bytes = java.nio.file.Files.readAllBytes(file.toPath)
    // A parquet file ends with a 4-byte little-endian footer length followed by the 4-byte magic,
    // so the length sits in bytes length-8 to length-5.
    val footerLength = ByteBuffer.wrap(bytes, bytes.length - 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt
    def littleEndian(value: Long) = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array
    // With a single value in the column, both its minimum and its maximum equal max, and both are
    // rewritten as max + 1.
    val (real, wrong) = (littleEndian(max), littleEndian(max + 1))
    val footer = bytes.length - 8 - footerLength
    // The last start offset is length-16 so that each 8-byte window ends before the footer length
    // and the magic.
    val places = (footer to bytes.length - 16).filter(i => bytes.slice(i, i + 8).sameElements(real))
    // If the value is not found, the test fails here rather than going on with an unchanged file
    // that would still pass validation.
    places should not be empty
    val out = new RandomAccessFile(file, "rw")
    // The replacement is as long as the original, so the file size and the recorded footer length
    // stay valid.
    try places.foreach { i => out.seek(i); out.write(wrong) } finally out.close()
    // Hadoop's local file system keeps a hidden .crc checksum beside each file, and after the edit
    // it would no longer match the bytes.
    new File(file.getParent, s".${file.getName}.crc").delete()
  }

  test("synopsis validation passes on a table's files and fails on a file that records a wrong min and max") {
    val context = EventContext.createDatabase("synopsis_db")
    val columns = StructType(Seq(StructField("k", LongType, false), StructField("v", DoubleType, false)))
    val table = context.createTable(TableSchema("t", columns, Seq("k"), Seq("k"))).get
    context.insert(table, Row(1234567890123L, 2.5)).failed() shouldBe false
    val sc = TestStore.spark.sparkContext
    val session = new EventSession(sc, "synopsis_db")
    def validate() = new SynopsisValidation().synopsisValidationMain(sc, session, "synopsis_db", "t",
      ConfigurationReader.getStorageRoot, debug = true)
    validate() shouldBe 0
    // The table holds one row, so the value is expected in the first parquet file found, and
    // falsifySynopsis asserts that it is there.
    falsifySynopsis(TestStore.folder("synopsis_db", "t").listFiles.filter(_.getName.endsWith(".parquet")).head, 1234567890123L)
    validate() shouldBe -1
    EventContext.dropDatabase("synopsis_db")
  }
}
