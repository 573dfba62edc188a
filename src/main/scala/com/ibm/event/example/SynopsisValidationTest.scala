/*
 * Checks five command-line arguments and stores the user, password and endpoints in
 * ConfigurationReader, then opens the named event database, exiting with status 1 if that throws.
 * It then builds a SparkContext and an EventSession. For each listed table it sets a read option,
 * loads the table, registers it as a temporary view, runs and shows a query on it, sets four
 * SparkSession settings and calls SynopsisValidation. A -1 result from any table ends the run with
 * that status; otherwise the exit status is 0.
 */
package com.ibm.event.example

import com.ibm.event.common.ConfigurationReader
import com.ibm.event.oltp.EventContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.{SparkConf, SparkContext}

/*
  EXAMPLE arguments
    DBNAME="TESTDB"
    DB_PREFIX_PATH="/tmp/db2event/SynopsisValidation"
    EVENTUSER="system"
    EVENTPASSWORD="<password>"
    ENDPOINTS="localhost:50000"
 */

/**
  * Opens an event database and runs SynopsisValidation on each of its tables
  */
object SynopsisValidationTest {
  def main(args: Array[String]) {

    val debug        = true

    // Exactly five arguments are required to match the destructuring below; any other count prints
    // a message and exits with 1.
    if (args.length != 5) {
      System.err.println(strings(9))
      System.exit(1)
    }

    val Array(dbName, dbPrefixPath, eventUser, eventPassword, eventEndpoints) = args

    // set the event user id and password
    ConfigurationReader.setEventUser(eventUser)
    ConfigurationReader.setEventPassword(eventPassword)

    // set the endpoints
    ConfigurationReader.setConnectionEndpoints(eventEndpoints)

    try {

      // open the event database
      try {
        EventContext.openDatabase(dbName)
      }
      catch {
        // This case must stay before the Throwable case, which would otherwise catch it. It prints
        // the outer message, then the wrapped exception's message and its cause's message, each
        // only when non-null.
        case initErr: ExceptionInInitializerError => {
          println(strings(7))
          if (initErr.getMessage != null) {
            println(strings(2) + initErr.getMessage)
          }
          if (initErr.getException.getMessage != null) {
            println(strings(8) + initErr.getException.getMessage)
          }
          if (initErr.getException.getCause != null) {
            println(strings(5) + initErr.getException.getCause.getMessage)
          }
          sys.exit(1)
        }
        case e: Exception => println(strings(4))
          sys.exit(1)
        case err: Throwable => println(strings(6))
          sys.exit(1)
      }

      println(strings(1))

      // The master comes from the environment variable named by strings(0); Option turns an unset
      // (null) value into None, so defaultMaster is used.
      val sc = new SparkContext(new SparkConf()
        .setAppName(strings(3))
        .setMaster(Option(System.getenv(strings(0))).getOrElse(defaultMaster)))

      val session = new EventSession(sc, dbName)

      // find all tables in the database and register it to Spark catalog as temporary views
      // so that user can use SparkSQL to query the data

      session.listTables.foreach(tableName => {

        // The read option is set again before every table load.
        session.setQueryReadOption(queryStrings(3))

        println(queryStrings(0))

        val eventTable = session.loadEventTable(tableName)
        println(eventTable.schema)
        eventTable.createOrReplaceTempView(tableName)

        val query = queryStrings(1) + tableName

        val df = session.sql(query)
        println(df.queryExecution)

        df.show(50)

        // getOrCreate works with the already running SparkContext, so these settings apply to the
        // current application before validation runs.
        SparkSession
          .builder()
          .config(queryStrings(5), false)
          .config(queryStrings(4), false)
          .config(queryStrings(2), false)
          .config(queryStrings(6), true)
          .getOrCreate()

        val res = new SynopsisValidation().synopsisValidationMain(sc, session, dbName, tableName, dbPrefixPath, debug)
        // A -1 result stops the loop, so later tables are not validated.
        if (res == -1) {
          sys.exit(-1)
        }
      })
      sys.exit(0)
    }
    catch {
      // Any Exception from Spark setup, querying or validation prints its message and stack trace,
      // then exits with 1.
      case e: Exception => println(strings(10))
        println(e.getMessage)
        println(e.getStackTrace.mkString("\n"))
        sys.exit(1)
    }
  }

  // Decodes masked strings stored as length-prefixed chunks
  private def decodeChunks(blob: String, firstLength: Int, key: Int, masks: Array[Int]): Array[String] = {
    // Each chunk is XORed character by character with key ^ masks(i % 7), where i is the index
    // within the chunk. The character after a chunk gives the next chunk's length. For example,
    // with firstLength 6, characters 0–5 are decoded, character 6 holds the next length n, and the
    // next chunk is characters 7 to 6+n.
    val result = scala.collection.mutable.ArrayBuffer[String]()
    var length = firstLength
    var start = 0
    var more = true
    while (more) {
      val chars = blob.substring(start, start + length).toCharArray
      var i = 0
      while (i < chars.length) {
        chars(i) = (chars(i) ^ (key ^ masks(i % 7))).toChar
        i += 1
      }
      result += new String(chars).intern
      start += length
      if (start < blob.length) {
        length = blob.charAt(start)
        start += 1
      } else {
        more = false
      }
    }
    result.toArray
  }

  /**
   * Two decoded tables are joined; main reads indexes 0 through 10.
   */
  private val strings =
    decodeChunks("", 6, 20, Array(83, 98, 53, 101, 56, 77, 59)) ++
      decodeChunks("", 76, 25, Array(83, 98, 53, 101, 56, 77, 59))

  // default Spark master when none is given in the environment
  private val defaultMaster = {
    // The same XOR scheme as decodeChunks, with fixed key 74 and the seven mask values written
    // inline by i % 7.
    val chars = "".toCharArray
    var i = 0
    while (i < chars.length) {
      chars(i) = (chars(i) ^ (74 ^ (i % 7 match {case 0 => 68 case 1 => 64 case 2 => 38 case 3 => 54 case 4 => 7 case 5 => 58 case 6 => 101}))).toChar
      i += 1
    }
    new String(chars)
  }.intern

  /**
   * Holds the per-table printed text, query prefix, read option and SparkSession setting keys.
   */
  private val queryStrings =
    decodeChunks("", 18, 23, Array(26, 46, 78, 20, 89, 86, 104)) ++
      decodeChunks("", 40, 96, Array(26, 46, 78, 20, 89, 86, 104))
}
