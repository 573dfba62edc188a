/*
 * Runs an end-to-end example against an event database: it sets connection credentials, drops and
 * recreates a database, creates a six-column table, inserts nine rows, and then reads that table
 * back through a Hive-enabled Spark session to run SQL over temporary views. All literal text
 * comes from index lookups into string tables decoded by `unmask` and `unpack`. `strings` is
 * decoded when the object initialises, while `rowStrings` and `defaultMaster` are decoded on first
 * use. Any exception in the main flow ends the process with status 1.
 */
package com.ibm.event.example

import com.ibm.event.catalog.TableSchema
import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.ibm.event.EventSession.eventSessionImplicit
import org.apache.spark.sql.event.hive.session.EventSessionFactory
import org.apache.spark.sql.ibm.event.EventSessionUtil
import org.apache.spark.sql.types.{BooleanType, IntegerType, LongType, StringType, StructField, StructType}

object HiveSQLTest {

  // Strings are stored XOR-masked; packed tables hold entries each preceded by its length
  private def unmask(text: String, key: Int, mask: Array[Int]): String = {
    val chars = text.toCharArray
    // Each character is XORed with `key ^ mask(k % 7)`, so the mask repeats every seven
    // characters; characters 0 and 7 use the same value. Applying the same key and mask again
    // restores the input.
    for (k <- chars.indices) chars(k) = (chars(k) ^ (key ^ mask(k % 7))).toChar
    new String(chars).intern()
  }

  /**
   * Splits `data` into consecutive entries. The first entry is `firstLength` characters long, and
   * each later entry is preceded by one character whose code gives its length. For example, with
   * `firstLength` 3 and a code of 4 at position 3, the entries are the slices [0,3) and [4,8); the
   * loop stops once `pos` reaches the end of `data`.
   */
  private def unpack(data: String, firstLength: Int, key: Int, mask: Array[Int]): Seq[String] = {
    val entries = Seq.newBuilder[String]
    var length = firstLength
    var pos = 0
    var more = true
    while (more) {
      entries += unmask(data.substring(pos, pos + length), key, mask)
      pos += length
      if (pos < data.length) {
        length = data.charAt(pos)
        pos += 1
      } else {
        more = false
      }
    }
    entries.result()
  }

  private val strings: Array[String] = {
    val mask = Array(17, 73, 2, 75, 5, 115, 96)
    (unpack("", 12, 96, mask) ++ unpack("", 8, 16, mask)).toArray
  }

  private lazy val rowStrings: Array[String] = {
    val mask = Array(119, 85, 9, 63, 65, 92, 75)
    (unpack("", 4, 19, mask) ++ unpack("", 4, 77, mask)).toArray
  }

  private lazy val defaultMaster: String = unmask("", 14, Array(69, 99, 58, 88, 107, 127, 45))

  def main(args: Array[String]): Unit = {

    // Stays null until the database is created, then is replaced by a fresh lookup after the table
    // exists.
    var eventContext: EventContext = null

    val databaseName = strings(34)

    // set admin, user and password for OLTP operations
    ConfigurationReader.setEventUser(strings(35))
    ConfigurationReader.setEventPassword(strings(19))
    ConfigurationReader.setConnectionEndpoints(strings(20))

    val tableName = strings(0)

    // Wraps the whole flow so that any failure reaches the handler at the bottom.
    try {

    // drop Event database if it already exists
    try {
      // A failed drop, for example when there is no database yet, is only reported and the run
      // continues.
      EventContext.dropDatabase(databaseName)
    } catch {
      case exc: Exception =>
        println(strings(27))
    }

    // create Event database (a container for event tables)
    println(strings(12))
    eventContext = EventContext.createDatabase(databaseName)

    // connect to the database
    println(StringContext(strings(16), strings(22)).s(databaseName))
    eventContext.openDatabase() match {
      case Some(db) => try {
        println(strings(28) + db)
      } catch {
        case exc: Exception =>
          throw exc
      }
      case None => println(strings(15))
    }


    // create Event table
    println(strings(5))
    val tableSchema = TableSchema(tableName,
    StructType(Array(StructField(strings(1), IntegerType, false),
               StructField(strings(14), StringType, false),
               StructField(strings(24), BooleanType, false),
               StructField(strings(36), IntegerType, false),
               StructField(strings(23), LongType, false),
               StructField(strings(17), LongType, false))),
        Seq(strings(6)), Seq(strings(6), strings(8), strings(4)))

    println(tableSchema)
    eventContext.createTable(tableSchema) match {

      case Some(tableImpl) => try {
        println(StringContext(strings(25), strings(13), "").s(tableSchema.tableName, tableImpl))
      } catch {
        case exc: Exception => throw exc
      }
      case None => println(StringContext(strings(29), strings(18)).s(tableSchema.tableName))
    }

    // Looks the context up again by database name before fetching the table and inserting rows.
    eventContext = EventContext.getEventContext(databaseName)
    val table = eventContext.getTable(strings(2))

    // insert couple of rows
    (1 to 3).foreach(i => {
      (99 to 101).foreach(j => {
        // Nine rows come from the nested ranges; the fourth column is `i*j`, so i=2 and j=100
        // gives 200.
        val row = Row(765, rowStrings(4), false, i*j, i.longValue(), j.longValue())
        println(StringContext(rowStrings(5), rowStrings(2)).s(i) + row)
        val insertResult = eventContext.insert(eventContext.getTable(table.tableName), row)
        // A failed insert is printed and the loop continues with the next row.
        if (insertResult.failed) {
          println(StringContext(rowStrings(3), "").s(insertResult))
        } else {
          println(StringContext(rowStrings(0), rowStrings(1), "").s(i, table.tableName))
        }

      })}
    )

      // clean-up OLTP resources
      EventContext.cleanUp()

      val spark: SparkSession = SparkSession.builder
        .master(Option(System.getenv(strings(21))).getOrElse(defaultMaster))
        .appName(strings(37))
        .enableHiveSupport()
        .getOrCreate()

      val esFactory = new EventSessionFactory(spark.sparkContext, databaseName)
      val es: EventSession = esFactory.create

      es.setSQLConfString(strings(26), strings(3))
      println(strings(11))
      es.openDatabase()

      println(strings(33) + EventSessionUtil.getSchemaVersion)
      val df = es.loadEventTable(tableName)

      val tempViewNameLoad = tableName
      df.createOrReplaceTempView(tempViewNameLoad)

      println(strings(31))
      println(strings(32))
      // `show(1000)` prints at most 1000 rows of the query over the loaded view.
      es.sql(StringContext(strings(10), "").s(tempViewNameLoad)).show(1000)


      val primes = List(1,2,3)
      // Wrapping each value in `Tuple1` produces a single-column DataFrame with rows 1, 2 and 3.
      val primesDF = es.createDataFrame(primes.map(Tuple1(_))).toDF()
      val viewName = strings(7)
      primesDF.createOrReplaceTempView(viewName)
      es.sql(strings(9)).show()

      // Exits with status 0 after a successful run.
      sys.exit()
    }
    catch {
      case exc: Exception =>
        println(strings(30))
        println(exc.getMessage)
        println(exc.getStackTrace.mkString("\n"))
        // Prints the message and stack trace, then exits with status 1.
        sys.exit(1)
    }
  }

}
