/*
 * Tests RollupContext: rows are written as parquet files into an input folder, one rollup is run,
 * and the test checks where each row ends up. Rows in the current time bucket are summed per
 * device and sensor into the correct folder. The row an hour earlier goes to the ignore folder,
 * and the row with a negative timestamp goes to the incorrect folder. The processed input file is
 * removed, and the shared Hadoop FileSystem must stay open after the rollup.
 */
package com.ibm.event.rollup

import java.io.File
import java.nio.file.Files

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.Row
import org.apache.spark.sql.ibm.event.ParquetRowWriter
import org.apache.spark.sql.types._
import org.junit.runner.RunWith
import org.scalatest.{FunSuite, Matchers}
import org.scalatest.junit.JUnitRunner

import com.ibm.event.TestStore
import com.ibm.event.catalog.TableSchema
import com.ibm.event.example.ControllerableDataGenerator

@RunWith(classOf[JUnitRunner])
class RollupContextTest extends FunSuite with Matchers {

  /**
   * sum and count are nullable because incoming rows carry null there, and the rolled-up rows fill
   * them in.
   */
  private val table = TableSchema("readings", StructType(Seq(
    StructField("timestamp", LongType, false), StructField("sum", LongType, true), StructField("count", LongType, true),
    StructField("device", IntegerType, false), StructField("sensor", IntegerType, false),
    StructField("reading", LongType, false), StructField("value", DoubleType, false))), Seq("device", "sensor"), Seq("device"))

  private def write(file: File, rows: Seq[Row]): Unit = {
    val writer = new ParquetRowWriter(new Path(file.getPath), table.schema, new Configuration)
    // Each row is handed to the writer through WriteRowFunction, and the writer is closed so the
    // file is complete before the rollup reads it.
    rows.foreach(new WriteRowFunction(writer))
    writer.close()
  }

  test("rows are summed per bucket and key into the correct folder; late rows are ignored, unusable ones kept apart") {
    // Each of the four folders is created inside its own new temporary directory.
    val Seq(input, correct, ignore, incorrect) = Seq("input", "correct", "ignore", "incorrect").map(
      new File(Files.createTempDirectory("rollup").toFile, _))
    val now = System.currentTimeMillis
    // Rounds the current time down to a multiple of timeLevel; for example, with a timeLevel of
    // 60000 and now at 125000, the bucket is 120000.
    val bucket = now - now % RollupColumns.timeLevel
    val generated = new ControllerableDataGenerator(1, Seq((7, 100), (8, 50))).generateRows(6)(bucket) ++
      new ControllerableDataGenerator(2, Seq((7, 100))).generateRows(2)(bucket)
    val late = Row(bucket - 3600000L, null, null, 3, 7, 5L, 0.5)
    val unusable = Row(-5L, null, null, 4, 7, 6L, 0.5)
    write(new File(input, "generated"), generated)
    // The second file lies in a nested subfolder, so the rollup has to find input below the input
    // folder's top level.
    write(new File(input, "later/odd"), Seq(late, unusable))

    val context = new RollupContext(TestStore.spark, "db", table, 3, input.getPath, correct.getPath, ignore.getPath,
      incorrect.getPath, delay = 5, parallelism = 1, overwrite = false, noSorting = false, monitoring = false,
      monitoringFolder = null, "reading")
    val fileSystem = FileSystem.get(new Configuration)
    context.rollup
    // FileSystem.get returns a cached instance, and closing it removes it from the cache, so
    // getting the same instance shows that the rollup did not close it.
    FileSystem.get(new Configuration) should be theSameInstanceAs fileSystem // the shared file system stays open

    // For each device and sensor pair, the expected row holds the bucket, the sum of the reading
    // column and the row count.
    val expected = generated.groupBy(r => (r.getInt(3), r.getInt(4))).map { case ((device, sensor), rows) =>
      (bucket, rows.map(_.getLong(5)).sum, rows.size.toLong, device, sensor)
    }
    TestStore.rows(correct, table.schema).map(r => (r.getLong(0), r.getLong(1), r.getLong(2), r.getInt(3), r.getInt(4)))
      .toSet shouldBe expected.toSet
    TestStore.rows(ignore, table.schema) shouldBe Seq(late)
    TestStore.rows(incorrect, table.schema) shouldBe Seq(unusable)
    // The generated file has been consumed, so the rollup removed it from the input folder.
    new File(input, "generated").exists shouldBe false
    context.partitionStats shouldBe ((2L, 1L))
  }
}
