/*
 * Fills an event-store table with random rows, checks them through Spark SQL, and runs external
 * commands before and after. `main` runs a shell command and waits, then opens an `EventContext`
 * and looks up a table. It inserts two batches built by `generateRow` from that table's schema,
 * then opens an `EventSession` over a Spark session, runs SQL statements and finishes with a
 * second command and a clean-up. Every text literal is an index into tables decoded once when the
 * object loads. The shared `rand` and the `nextKey` counter are changed on each generated row, so
 * rows must be generated one at a time.
 */
package com.ibm.event.example

import java.io.File
import java.nio.charset.Charset

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.duration.Duration
import scala.concurrent.Await
import scala.sys.process._

import com.ibm.event.oltp.EventContext

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types._

object schemaChange_dropInBeginning {

  // Strings are stored XOR-encoded; every chunk after the first is preceded by a char holding its length.
  private def decodeTable(packed: String, firstLength: Int, key: Int, mask: Array[Int]): ArrayBuffer[String] = {
    val decoded = ArrayBuffer[String]()
    var length = firstLength
    var pos = 0
    var more = true
    // Each pass decodes the current chunk, then reads the next chunk's length from the char after
    // it. With firstLength 3 and packed "abc" + char(3) + "def", the chunks are "abc" and "def".
    while (more) {
      decoded += decodeChunk(packed.substring(pos, pos + length), key, mask)
      pos += length
      if (pos < packed.length) {
        length = packed.charAt(pos)
        pos += 1
      } else {
        more = false
      }
    }
    decoded
  }

  private def decodeChunk(encoded: String, key: Int, mask: Array[Int]): String = {
    val chars = encoded.toCharArray
    for (i <- chars.indices)
      // The key is XORed with the mask entry for each position, and the mask repeats every 7
      // chars. Applying the same XOR twice gives back the original char.
      chars(i) = (chars(i) ^ (key ^ mask(i % 7))).toChar
    new String(chars).intern()
  }

  /**
   * Indices such as strings(22) count across both tables joined in this order, so reordering the
   * two calls shifts every index.
   */
  private val strings: Array[String] =
    (decodeTable("", 63, 7, Array(3, 76, 43, 10, 108, 88, 44)) ++
      decodeTable("", 9, 121, Array(3, 76, 43, 10, 108, 88, 44))).toArray

  // strings used while generating row values
  private val rowStrings: Array[String] =
    decodeTable("", 5, 44, Array(88, 100, 57, 9, 14, 66, 78)).toArray

  // strings used while reporting batch inserts
  private val batchStrings: Array[String] =
    (decodeTable("", 7, 78, Array(34, 35, 2, 90, 8, 110, 56)) ++
      decodeTable("", 27, 70, Array(34, 35, 2, 90, 8, 110, 56))).toArray

  /**
   * Used only when the environment variable read in `main` is unset.
   */
  private val defaultMaster: String = decodeChunk("", 108, Array(20, 120, 59, 124, 123, 47, 36))

  private val rand = scala.util.Random
  // Seeding from the clock gives different data on each run.
  rand.setSeed(System.currentTimeMillis)

  private val numRowsInner = 100 // number of distinct rows
  private val numBatches = 2 // number of batches while ingestion
  private val numRowsPerBatch = 100

  // field ranges of the table
  private val fieldRanges: Map[String, (Int, Int)] = Map(
      strings(22)          -> (0, 10000),
      strings(3)           -> (0, 100000),
      strings(20)          -> (20, 51),
      strings(30)          -> (0, 301),
      strings(31)          -> (1000, 1750),
      strings(1)           -> (6000, 9000),
      strings(33)          -> (0, 1000000)
    )

  private def getRandomLongValue(fieldName: String): Long = {
    if (fieldName == strings(32)) {
      // treat special fields
      System.currentTimeMillis()
    } else if (fieldName == strings(7)) {
      // get random value within a certain range
      rand.nextInt(numRowsInner).toLong
    } else {
      fieldRanges.get(fieldName) match {
        case Some(range) =>
          // get random value within a certain range
          (rand.nextInt(range._2 - range._1) + range._1).toLong
        case None =>
          // get any random value
          rand.nextInt.toLong
      }
    }
  }

  /**
   * Starts at that field's lower bound, 0. It is not reset between batches, so two batches of 100
   * rows get keys 0 to 199.
   */
  private var nextKey: Long = fieldRanges(strings(3))._1

  private def generateRow(schema: StructType): Row = {
    val arr = schema.fields.map(field => {
      field.dataType match {
        case IntegerType => getRandomLongValue(field.name).toInt
        case LongType =>
          if (field.name == rowStrings(2))
            // The try/finally returns the current key and increments it afterwards.
            try {
              nextKey
            } finally {
              nextKey = nextKey + 1
            }
          else
            getRandomLongValue(field.name)
        case DoubleType => rand.nextDouble
        case FloatType => rand.nextFloat
        case StringType =>
          // generate random string for varchar columns
          new String(rand.alphanumeric.take(rand.nextInt(10)).mkString("").getBytes(Charset.forName(rowStrings(0))))
        case BooleanType =>
          if (!field.nullable) { // non-nullable
            rand.nextBoolean
          } else { // nullable (every fifth value is null)
            if (rand.nextInt % 5 == 0) {
              null
            } else {
              rand.nextBoolean
            }
          }
        case ShortType => rand.nextInt.toShort
        case ByteType => rand.nextInt.toByte
        case _ =>
          // Any column type not matched above stops generation with an exception naming the field.
          throw new Exception(rowStrings(1) + field)
      }
    })
    Row.fromSeq(arr)
  }

  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
    (0 until numRowsPerBatch).map(_ => generateRow(schema)).iterator
  }

  def main (args: Array[String]): Unit = {

    /*
     * Setup config
     */

    // event context
    var context: EventContext = null
    val databaseName = strings(5)

    println(strings(27))
    (stringToProcess(strings(21)) #> new File(strings(6))).!
    Thread.sleep(60000)

    println(strings(4))
    context = EventContext.getEventContext(databaseName)
    // Looked up once; its schema drives every generated row.
    var idxTab1aTable = context.getTable(strings(14))

    /*
     * Ingestion
     */

    var nbatch = 0
    for (i <- 1 to numBatches){
      val iterator = getRowGeneratorIterator(idxTab1aTable.schema)
      val future = context.batchInsertAsync(idxTab1aTable, iterator.toIndexedSeq)
      // Waits with no timeout. A failed batch is reported but not counted.
      val insertResult = Await.result(future, Duration.Inf)
      if (insertResult.failed)
        println(s"${batchStrings(0)}$i${batchStrings(3)}$insertResult")
      else {
        println(s"${batchStrings(1)}$i${batchStrings(2)}")
        nbatch = nbatch + 1
      }
    }
    // For example, two successful batches of 100 give 200.
    val numInsertsExpected = nbatch * numRowsPerBatch
    println(s"${strings(23)}$numInsertsExpected${strings(11)}")

    Thread.sleep(5 * 1000)

    println(strings(17))
    Thread.sleep(10 * 1000)

    /*
     * Create session
     */

    try {
      val session = SparkSession.builder()
        .master(Option(System.getenv(strings(24))).getOrElse(defaultMaster))
        .appName(strings(18))
        .getOrCreate()

      val sqlContext = new EventSession(session.sparkContext, databaseName)
      sqlContext.openDatabase()

      // Set before the table is loaded so the read option applies to the queries below.
      sqlContext.setQueryReadOption(strings(25))

      val eventTableRef = sqlContext.loadEventTable(strings(9))
      eventTableRef.createOrReplaceTempView(strings(9))
      println(strings(29))
      val numRowsCheck = 200

      val resultDF = sqlContext.sql(strings(15))
      resultDF.show(10)
      // `collect` brings every result row to the driver; only the first column is printed.
      for (row <- resultDF.collect.iterator){
        val id = row(0)
        println(s"${strings(10)}$id")
      }

      println(strings(28))
      sqlContext.sql(strings(19))

      println(strings(0))
      sqlContext.sql(strings(26))

    } catch {
      // Exits with status 1, so the second command and `EventContext.cleanUp` after this block do
      // not run.
      case e: Exception => println(strings(16))
        println(e.getMessage)
        println(e.getStackTrace.mkString("\n"))
        sys.exit(1)
    }

    Thread.sleep(5 * 1000)

    println(strings(2))
    (stringToProcess(strings(13)) #> new File(strings(8))).!
    Thread.sleep(60000)

    EventContext.cleanUp()

    Thread.sleep(5 * 1000)
    println(strings(12))

  }

}
