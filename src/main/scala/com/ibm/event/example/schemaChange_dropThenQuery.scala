/*
 * Fills an event table with random rows, reads it back through Spark, runs two external commands
 * with their output sent to files, and then releases the event context. All strings come from
 * packed tables that are unpacked by index. Row values are built from each column's Spark data
 * type, and some column names get fixed numeric ranges. The steps run in a fixed order with sleeps
 * between them: insert, query, first command, a second Spark pass, second command, cleanup.
 */
package com.ibm.event.example

import java.io.File
import java.nio.charset.Charset

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.sys.process._

import org.apache.spark.sql.{ Row, SparkSession }
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types._

import com.ibm.event.oltp.EventContext

//
// inserts batches of generated rows into an event table, queries the table,
// runs an external command, queries the table again, runs a second command
// and cleans up the event context.
//
object schemaChange_dropThenQuery {
  // packed string tables: within a segment every chunk but the first is preceded by
  // its length, and each char is xor-ed with the segment key and a 7-entry mask
  private def unpack(mask: Array[Int], segments: (String, Int, Int)*): Array[String] = {
    val out = scala.collection.mutable.ArrayBuffer[String]()
    // The char that follows each chunk is read as the next chunk's length; for example, a char
    // with code 5 makes the next chunk five chars long. A segment ends once the position reaches
    // its end.
    for ((packed, firstLength, key) <- segments) {
      var length = firstLength
      var pos = 0
      var more = true
      while (more) {
        out += reveal(packed.substring(pos, pos + length), key, mask)
        pos += length
        if (pos < packed.length) {
          length = packed.charAt(pos)
          pos += 1
        } else more = false
      }
    }
    // Results keep segment order and then chunk order, so every index such as lookupStrings(14)
    // depends on this order.
    out.toArray
  }

  private def reveal(text: String, key: Int, mask: Array[Int]): String = {
    val chars = text.toCharArray
    // The mask repeats every seven chars, so char 7 is xor-ed with mask(0) again, combined with
    // the segment key.
    for (j <- chars.indices) chars(j) = (chars(j) ^ (key ^ mask(j % 7))).toChar
    new String(chars).intern()
  }

  /**
   * This table is built when the object is created. The row and batch tables are built on first
   * use.
   */
  private val lookupStrings = unpack(Array(119, 42, 76, 26, 1, 80, 26), ("", 6, 91), ("", 17, 108))

  private lazy val rowStrings = unpack(Array(74, 78, 108, 70, 42, 39, 62), ("", 4, 63))

  private lazy val batchStrings = unpack(Array(63, 32, 85, 111, 78, 102, 65), ("", 9, 109), ("", 27, 123))

  private val rand = scala.util.Random
  // The generator is seeded from the clock, so each run produces different rows.
  rand.setSeed(System.currentTimeMillis())

  private val numRowsInner = 100
  private val numBatches = 2
  private val numRowsPerBatch = 100

  private val fieldRanges = Map(lookupStrings(14) -> (0, 10000), lookupStrings(17) -> (0, 100000), lookupStrings(26) -> (20, 51),
    lookupStrings(28) -> (0, 301), lookupStrings(29) -> (1000, 1750), lookupStrings(32) -> (6000, 9000), lookupStrings(21) -> (0, 1000000))

  // counter for unique key values, starting at the low end of a field range
  private var nextKey: Long = fieldRanges(lookupStrings(17))._1

  private def getRandomLongValue(name: String): Long = {
    name match {
      // This field gets the current time in milliseconds, not a random value.
      case n if n == lookupStrings(30) => System.currentTimeMillis()
      // Gives 0 to 99.
      case n if n == lookupStrings(33) => rand.nextInt(numRowsInner).toLong
      case _ => {
        fieldRanges.get(name) match {
          // The upper bound is exclusive, so the range (20, 51) gives nextInt(31) + 20, which is
          // 20 to 50.
          case Some((lo, hi)) => (rand.nextInt(hi - lo) + lo).toLong
          case _ => rand.nextInt.toLong
        }
      }
    }
  }

  private def generateRow(schema: StructType): Row = {
    val vals = schema.fields.map(field => {
      val fname = field.name

      val value: Any = field.dataType match {
        case DoubleType =>
          rand.nextDouble()
        case FloatType =>
          rand.nextFloat()
        case LongType =>
          fname match {
            // Keys are handed out in order from the shared counter, so with 100 rows per batch the
            // first batch gets 0 to 99 and the second gets 100 to 199.
            case n if n == rowStrings(0) =>
              // next unique key
              val nk = nextKey
              nextKey += 1
              nk
            case _ => getRandomLongValue(fname)
          }
        case IntegerType =>
          getRandomLongValue(fname).toInt
        case ShortType =>
          rand.nextInt().toShort
        case ByteType =>
          rand.nextInt().toByte
        case BooleanType =>
          if (field.nullable) {
            // A negative nextInt gives a remainder of -4 to 0. Only a remainder of exactly 0 gives
            // null, which happens for about one row in five.
            if ((rand.nextInt % 5) == 0) {
              null
            } else {
              rand.nextBoolean()
            }
          }
          else
            rand.nextBoolean()
        case StringType =>
          // Makes 0 to 9 alphanumeric chars.
          new String(rand.alphanumeric.take(rand.nextInt(10)).mkString("").getBytes(Charset.forName(rowStrings(1))))
        // Any other column type throws, which stops row generation for the whole batch.
        case _ => throw new Exception(rowStrings(2) + field)
      }

      value
    })

    Row.fromSeq(vals)
  }

  /**
   * Range.map builds all 100 rows before the iterator is returned, so the keys are used up here.
   */
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row]
  = (0 until numRowsPerBatch).map(i => generateRow(schema)).iterator

  //
  // insert rows, then query the table around two external commands
  //
  def main(args: Array[String]) {
    val tenant = lookupStrings(23)

    var eventContext: EventContext = null
    // There is no catch here, so a failure while connecting or inserting ends main before any
    // query runs.
    try {
      println(lookupStrings(15))

      eventContext = EventContext.getEventContext(tenant)

      val idxTab1aTable = eventContext.getTable(lookupStrings(10))

      // insert batches of rows
      var nbatch = 0
      (1 to numBatches).foreach(batch => {
        val rowIter = getRowGeneratorIterator(idxTab1aTable.schema)
        val insertHandle = eventContext.batchInsertAsync(idxTab1aTable, rowIter.toIndexedSeq)
        // Waits with no timeout.
        val insertResult = Await.result(insertHandle, Duration.Inf)
        // A failed batch is only printed and is not counted.
        if (insertResult.failed) println(StringContext(batchStrings(3), batchStrings(0), "").s(batch, insertResult))
        else {
          println(StringContext(batchStrings(1), batchStrings(2)).s(batch))
          nbatch += 1
        }
      })
      // If one of the two batches fails, this reports 100 rows.
      val rows = nbatch * numRowsPerBatch
      println(StringContext(lookupStrings(18), lookupStrings(8)).s(rows))
    }

    Thread.sleep(5000)
    println(lookupStrings(22))
    Thread.sleep(10000)

    // first query pass
    try {
      // The master comes from an environment variable when it is set, and otherwise from a fixed
      // string.
      val spark = SparkSession.builder()
        .master(Option(System.getenv(lookupStrings(0))).getOrElse(reveal("", 94, Array(97, 80, 3, 23, 95, 114, 52))))
        .appName(lookupStrings(20)).getOrCreate()

      val session = new EventSession(spark.sparkContext, tenant)
      // The database must be open before the table can be loaded.
      session.openDatabase

      session.setQueryReadOption(lookupStrings(36))

      val tab1a = session.loadEventTable(lookupStrings(13))
      tab1a.createOrReplaceTempView(lookupStrings(13))

      println(lookupStrings(11))
      val limit = 200
      val collector = session.sql(lookupStrings(25))
      // show and collect each run the query, so it runs twice.
      collector.show(10)
      val values = collector.collect.iterator
      while (values.hasNext) {
        val value: Row = values.next
        val id = value(0)
        // Prints the first column of each row.
        println(StringContext(lookupStrings(5), "").s(id))
      }
    } catch {
      case e: Exception => {
        println(lookupStrings(3))
        println(e.getMessage)
        println(e.getStackTrace.mkString("\n"))
        // Exits with status 1, which skips the commands, the second pass and the cleanup.
        sys.exit(1)
      }
    }

    Thread.sleep(5000)
    // In the next step, the command's stdout goes to the file. The call waits for the command to
    // finish and ignores its exit code.
    println(lookupStrings(6))
    (lookupStrings(16) #> new File(lookupStrings(35))).!

    Thread.sleep(60000)
    println(lookupStrings(19))
    try {
      // getOrCreate returns the active session if one exists.
      val spark = SparkSession.builder()
        .master(Option(System.getenv(lookupStrings(12))).getOrElse(reveal("", 81, Array(73, 53, 114, 62, 26, 127, 28))))
        .appName(lookupStrings(37)).getOrCreate()

      val session = new EventSession(spark.sparkContext, tenant)
      session.openDatabase

      session.setQueryReadOption(lookupStrings(38))

      val tab1a = session.loadEventTable(lookupStrings(13))
      tab1a.createOrReplaceTempView(lookupStrings(13))

      println(lookupStrings(4))
      // Neither result is collected or shown.
      session.sql(lookupStrings(27))
      println(lookupStrings(2))
      session.sql(lookupStrings(9))
    } catch {
      case e: Exception => {
        println(lookupStrings(24))
        println(e.getMessage)
        println(e.getStackTrace.mkString("\n"))
        sys.exit(1)
      }
    }

    Thread.sleep(5000)
    println(lookupStrings(7))
    (lookupStrings(31) #> new File(lookupStrings(1))).!

    Thread.sleep(60000)
    // Cleanup is reached only when both query passes succeed.
    EventContext.cleanUp()
    Thread.sleep(5000)
    println(lookupStrings(34))
  }
}
