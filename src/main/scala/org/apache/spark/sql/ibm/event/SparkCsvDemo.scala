/*
 * Loads a CSV file into a temporary Spark SQL view using a fixed schema, runs a list of SQL
 * queries against that view and prints their results. Column names, file path, view name, app
 * name, environment variable name and query text all come from the Texts table, which is built
 * once at object initialization by unpack.
 */
package org.apache.spark.sql.ibm.event

import org.apache.log4j.{Level, Logger}
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._

import scala.collection.mutable.ArrayBuffer

object SparkCsvDemo {

  // string table, unpacked from two packed blobs when the object is initialized
  private val Texts: Array[String] = {
    // Segments are appended in order, first blob then second, so each Texts index depends on this
    // call order.
    val texts = new ArrayBuffer[String](14)
    unpack("", 3, 98, texts)
    unpack("", 4, 124, texts)
    texts.toArray
  }

  // each blob holds length-prefixed segments (the first segment's length is passed in);
  // every char is XOR-ed with the key and a rotating mask
  private def unpack(blob: String, firstLength: Int, key: Int, into: ArrayBuffer[String]): Unit = {
    // The mask index i restarts at zero for every segment, so the seven-value cycle aligns with
    // each string's first char.
    val mask = Array(78, 22, 33, 117, 120, 66, 80)
    var start = 0
    var length = firstLength
    var more = true
    while (more) {
      val chars = blob.substring(start, start + length).toCharArray
      // With key 98, the first char is XOR-ed with 98^78=44 and the second with 98^22=116.
      for (i <- chars.indices) chars(i) = (chars(i) ^ (key ^ mask(i % 7))).toChar
      into += new String(chars).intern()
      start += length
      if (start < blob.length) {
        // The prefix is the char's numeric code, not a digit; the next segment starts right after
        // it.
        length = blob.charAt(start)
        start += 1
      } else more = false
    }
  }

  def main(args: Array[String]): Unit = run(args)

  def run(args: Array[String]): Unit = {

    // turn off verbose logging
    Logger.getLogger("").setLevel(Level.OFF)

    // schema for purchase log
    val purchaseLogSchema = StructType(Array(
      StructField(name = Texts(10), dataType = IntegerType, nullable = false),
      StructField(name = Texts(0), dataType = IntegerType, nullable = false),
      StructField(name = Texts(3), dataType = LongType, nullable = false)
    ))

    // schema for reply log
    val replyLogSchema = StructType(Array(
      StructField(name = Texts(5), dataType = IntegerType, nullable = false),
      StructField(name = Texts(1), dataType = IntegerType, nullable = false),
      StructField(name = Texts(2), dataType = IntegerType, nullable = false),
      StructField(name = Texts(12), dataType = DoubleType, nullable = false),
      StructField(name = Texts(4), dataType = DoubleType, nullable = false),
      StructField(name = Texts(8), dataType = DoubleType, nullable = false)
    ))

    // Uses the master named in the environment variable if it is set, otherwise local mode with
    // one thread per core.
    val sc = new SparkContext(new SparkConf()
      .setAppName(Texts(9))
      .setMaster(Option(System.getenv(Texts(13))).getOrElse("local[*]")))

    val purchaseView = Texts(11)
    val purchaseLogCsvPath = Texts(6)

    // getOrCreate reuses the SparkContext built above rather than starting another.
    implicit val sparkSession = SparkSession.builder.getOrCreate()
    // An explicit schema skips inference; createTempView throws if a view with this name already
    // exists.
    sparkSession.read.schema(purchaseLogSchema).csv(purchaseLogCsvPath).createTempView(purchaseView)

    // queries to run
    val queries: Array[String] = Array(
      new StringContext(Texts(7), "").s(purchaseView)
    )

    // show prints at most 20 rows per query.
    queries.foreach { query => sparkSession.sql(query).show() }
    sparkSession.stop()
  }
}
