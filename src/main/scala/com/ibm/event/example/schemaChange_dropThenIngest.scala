/*
 * Runs two rounds of random-row ingest and query against an event database. Each round generates
 * rows from a table's schema and inserts them in batches through an EventContext, each batch
 * awaited before the next. It then queries the data through a Spark-backed EventSession and runs
 * an external command whose output goes to a file. The second round reads the table's schema
 * again, so its rows follow whatever schema the table has by then. All literal text comes from
 * XOR-encoded tables, decoded eagerly (strings) or lazily on first use.
 */
package com.ibm.event.example

import scala.concurrent.Await
import scala.concurrent.duration._

import java.io.File
import java.nio.charset.Charset

import sys.process._

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types._

import com.ibm.event.oltp.EventContext
import org.apache.spark.sql.ibm.event.EventSession

object schemaChange_dropThenIngest {

  // every character of an encoded chunk is XORed with the key and a 7-entry mask
  private def decodeChunk(encoded: String, key: Int, mask: Array[Int]) : String = {
    val chars = encoded.toCharArray
    for (i <- chars.indices) {
      // Each character is XORed with the key and the mask entry at i % 7, so position 7 reuses
      // mask(0); XOR is its own inverse, so the same call both encodes and decodes.
      chars(i) = (chars(i) ^ (key ^ mask(i % 7))).toChar
    }
    // intern returns the pooled instance for this text, so repeated decodes of equal text share
    // one String.
    new String(chars).intern()
  }

  // each segment holds chunks; every chunk after the first is preceded by its length
  private def decodeTable(mask: Array[Int], segments: (String, Int, Int)*) : Array[String] = {
    val decoded = scala.collection.mutable.ArrayBuffer[String]()
    // Each segment is (encoded text, length of its first chunk, XOR key); all segments share one
    // mask, and their chunks are appended in order, so indexes run on from one segment into the
    // next.
    for ((encoded, firstLength, key) <- segments) {
      var start = 0
      var length = firstLength
      var done = false
      while (!done) {
        decoded += decodeChunk(encoded.substring(start, start + length), key, mask)
        start += length
        if (start < encoded.length) {
          // The character after a chunk is read as the next chunk's length, not decoded; e.g. a
          // segment of 8 characters with firstLength 3 and a 4 at index 3 yields chunks [0,3) and
          // [4,8).
          length = encoded.charAt(start)
          start += 1
        } else {
          done = true
        }
      }
    }
    decoded.toArray
  }

  /**
   * Must stay above fieldRanges and nextKey, which index into it during initialization; moved
   * lower, it would still be null when they read it.
   */
  private val strings : Array[String] =
    decodeTable(Array(91, 117, 79, 126, 117, 74, 95), ("", 100, 82), ("", 26, 10))

  private lazy val fieldStrings : Array[String] =
    decodeTable(Array(7, 19, 117, 4, 75, 10, 88), ("", 43, 107))

  private lazy val firstMasterDefault : String =
    decodeChunk("", 7, Array(115, 5, 72, 124, 76, 78, 72))

  private lazy val secondMasterDefault : String =
    decodeChunk("", 23, Array(51, 6, 63, 86, 124, 114, 119))

  private lazy val firstBatchStrings : Array[String] =
    decodeTable(Array(116, 104, 63, 92, 7, 61, 9), ("", 27, 106), ("", 7, 69))

  private lazy val secondBatchStrings : Array[String] =
    decodeTable(Array(28, 125, 37, 11, 91, 67, 45), ("", 7, 61), ("", 9, 123))

  // parameters for row generation
  private val numRowsInner = 100 // related to range of some fields
  private val numBatches = 2
  private val numRowsPerBatch = 100

  // value ranges of known fields
  private val fieldRanges : scala.collection.immutable.Map[String, (Int, Int)] =
    scala.collection.immutable.Map(
      strings(27) -> (0,10000),
      strings(18) -> (0,100000),
      strings(12) -> (20,51),
      strings(25) -> (0,301),
      strings(35) -> (1000,1750),
      strings(20) -> (6000,9000),
      strings(8) -> (0,1000000)
    )

  /**
   * Range values come from nextInt(hi - lo) + lo, so hi is exclusive: (20,51) yields 20 to 50.
   * Column strings(13) gets the wall-clock time, strings(36) gets 0 to 99, and unlisted names get
   * any Int, negatives included, widened to Long.
   */
  private def getRandomLongValue(columnName: String) : Long = columnName match {
    case name if name == strings(13) => System.currentTimeMillis
    case name if name == strings(36) => rand.nextInt(numRowsInner)
    case _ => {
      val rangeOpt = fieldRanges.get(columnName)
      if (rangeOpt.isDefined) {
        rand.nextInt(rangeOpt.get._2 - rangeOpt.get._1) + rangeOpt.get._1
      } else {
        rand.nextInt()
      }
    }
  }

  /**
   * Starts at the lower bound of the strings(18) range, 0. It rises once per generated key,
   * whether or not the insert succeeds, so keys keep rising across batches and rounds: with both
   * rounds generating 200 rows, the first round uses 0 to 199 and the second 200 to 399.
   */
  private var nextKey : scala.Long = fieldRanges(strings(18))._1

  private def getRowGeneratorIterator(schema: StructType) : Iterator[Row] = {
    (0 until numRowsPerBatch).map(i => generateRow(schema)).iterator
  }

  private def generateRow(schema: StructType) : Row = {
    def getRandomField(field: StructField) : Any = {
      val colName = field.name
      val colType = field.dataType
      colType match {
        case BooleanType =>
          // nextInt can be negative, but % 5 == 0 still holds for about one value in five, so
          // about a fifth of nullable booleans are null.
          if (field.nullable && rand.nextInt() % 5 == 0) {
            null
          } else {
            rand.nextBoolean()
          }
        case IntegerType =>
          getRandomLongValue(colName).toInt
        case LongType if (colName == fieldStrings(1)) =>
          val curKey = nextKey
          nextKey += 1
          curKey
        case LongType =>
          getRandomLongValue(colName)
        case ShortType =>
          rand.nextInt().toShort
        case ByteType =>
          rand.nextInt().toByte
        case FloatType =>
          rand.nextFloat()
        case DoubleType =>
          rand.nextDouble()
        case StringType =>
          // Zero to nine alphanumeric characters are encoded with the named charset, then decoded
          // again with the platform default charset.
          val bytes = rand.alphanumeric.take(rand.nextInt(10)).mkString("").
            getBytes(Charset.forName(fieldStrings(2)))
          new String(bytes)
        case _ =>
          // Any column type without a rule above stops generation with an exception naming the
          // field.
          throw new Exception(fieldStrings(0) + field)
      }
    }
    // Values follow schema.fields order, so each Row lines up positionally with the table's
    // columns.
    val seq = schema.fields.map(field => (getRandomField(field)))
    Row.fromSeq(seq)
  }

  private val rand = scala.util.Random
  rand.setSeed(System.currentTimeMillis())

  def main(args : Array[String]) : scala.Unit = {

    var context : EventContext = null
    val databaseName = strings(26)
    println(strings(1))
    context = EventContext.getEventContext(databaseName)
    var idxTab1aTable = context.getTable(strings(10))

    // first round of batch inserts
    var nbatch : Int = 0
    // Each batch is awaited with no timeout before the next starts; only successful batches are
    // counted, so the printed total is successful batches times 100.
    for (batchid <- 1 to numBatches) {

      val rowIterator = getRowGeneratorIterator(idxTab1aTable.schema)
      val future = context.batchInsertAsync(idxTab1aTable,
        rowIterator.toIndexedSeq)
      val result = Await.result(future, Duration.Inf)

      if (result.failed) {
        println(StringContext(firstBatchStrings(3), firstBatchStrings(1), "").s(batchid, result))
      } else {
        println(StringContext(firstBatchStrings(2), firstBatchStrings(0)).s(batchid))
        nbatch += 1
      }
    }
    println(StringContext(strings(14), strings(39)).s(nbatch*numRowsPerBatch))
    Thread.sleep(5000)

    // spark session (for queries)
    println(strings(29))
    try {
      val spark = SparkSession.builder()
        .master(Option(System.getenv(strings(22))).getOrElse(firstMasterDefault))
        .appName(strings(16))
        .getOrCreate()
      val eventSession = new EventSession(spark.sparkContext, databaseName)
      eventSession.openDatabase

    eventSession.setQueryReadOption(strings(38))

    // The loaded table is registered as a temp view under its own name so the SQL text can refer
    // to it.
    eventSession.loadEventTable(strings(31)).createOrReplaceTempView(strings(31))

    println(strings(33))
    val maxRows = 200
    val dataset = eventSession.sql(strings(23))
    dataset.show(10)
    // show prints only 10 rows, but collect brings every result row to the driver, and the first
    // column of each is printed.
    for (row <- dataset.collect()) {
      val value = row(0)
      println(StringContext(strings(9), "").s(value))
    }

    } catch {
      case e : Exception => {
        println(strings(17))
        println(e.getMessage)
        println(e.getStackTrace.mkString("\n"))
        // Any query failure ends the whole run with exit status 1, so the second round never
        // starts.
        sys.exit(1)
      }
    }

    Thread.sleep(5000)
    println(strings(4))
    // The decoded command runs with its standard output redirected into the named file; ! blocks
    // until it exits and its exit code is discarded.
    strings(5)  #> new File(strings(6)) !

    Thread.sleep(60000)

    println(strings(19))
    // The table is fetched again here so that the second round's rows are generated against the
    // current schema rather than the first round's.
    idxTab1aTable = context.getTable(strings(31))

    // second round of batch inserts
    nbatch = 0
    // nbatch is reset just above this loop, so the count printed after it covers the second round
    // only.
    for (batchid <- 1 to numBatches) {
      val rowIterator = getRowGeneratorIterator(idxTab1aTable.schema)
      val future = context.batchInsertAsync(idxTab1aTable,
        rowIterator.toIndexedSeq)
      val result = Await.result(future, Duration.Inf)

      if (result.failed) {
        println(StringContext(secondBatchStrings(1), secondBatchStrings(2), "").s(batchid, result))
      } else {
        println(StringContext(secondBatchStrings(0), secondBatchStrings(3)).s(batchid))
        nbatch += 1
      }
    }
    println(StringContext(strings(28), strings(7)).s(nbatch*numRowsPerBatch))
    Thread.sleep(5000)
    println(strings(40))

    Thread.sleep(10000)
    try {
      val spark = SparkSession.builder()
        .master(Option(System.getenv(strings(24))).getOrElse(secondMasterDefault))
        .appName(strings(34))
        .getOrCreate()
      val eventSession = new EventSession(spark.sparkContext, databaseName)
      eventSession.openDatabase

    eventSession.setQueryReadOption(strings(21))

    eventSession.loadEventTable(strings(31)).createOrReplaceTempView(strings(31))

    println(strings(11))
    val maxRows = 200
    val dataset = eventSession.sql(strings(37))
    dataset.show(10)
    for (row <- dataset.collect()) {
      val value = row(0)
      println(StringContext(strings(30), "").s(value))
    }

    } catch {
      case e : Exception => {
        println(strings(3))
        println(e.getMessage)
        println(e.getStackTrace.mkString("\n"))
        sys.exit(1)
      }
    }

    Thread.sleep(5000)
    println(strings(15))
    strings(0)  #> new File(strings(32)) !

    Thread.sleep(60000)

    // Runs only after both rounds and both commands have finished.
    EventContext.cleanUp
    Thread.sleep(5000)
    println(strings(2))
  }

}
