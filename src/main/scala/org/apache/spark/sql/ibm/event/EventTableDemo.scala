/*
 * Creates a database whose name ends in the current time in milliseconds, defines a five-column
 * table with sharding, primary key and index, inserts 100 generated rows and waits for the insert
 * to finish. It then starts Spark and registers two temporary views: one over the stored table and
 * one over a DataFrame built from the same rows. Next it builds text/flag pairs from the first
 * row's values, hands each pair to a runner, and finally drops the database and stops Spark. All
 * literal text comes from the string table decoded when the object is initialized.
 */
package org.apache.spark.sql.ibm.event

import scala.concurrent.Await
import scala.concurrent.duration.Duration

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.types.{DoubleType, FloatType, IntegerType, LongType, StringType, StructField, StructType}

import com.ibm.event.catalog._
import com.ibm.event.example.DataGenerator
import com.ibm.event.oltp.EventContext

object EventTableDemo {

  /**
   * Encoded string table, decoded once when the object is initialized.
   * Each segment holds length-prefixed chunks that are decoded with their own key.
   */
  private val strings: Array[String] = {
    val decoded = new Array[String](36)
    var count = 0
    // Each triple is (encoded text, length of its first chunk, XOR key); decoded chunks are
    // appended to one array in order, so indexes continue across triples.
    for ((encoded, firstLength, key) <- Seq(("", 38, 64), ("", 3, 69))) {
      var length = firstLength
      var start = 0
      var done = false
      while (!done) {
        decoded(count) = decode(encoded.substring(start, start + length), key)
        count += 1
        start += length
        // Chunks are length-prefixed: a 38-char first chunk spans positions 0 to 37, the char at
        // 38 gives the next chunk's length, and that chunk starts at 39.
        if (start < encoded.length) {
          length = encoded.charAt(start)
          start += 1
        } else {
          done = true
        }
      }
    }
    decoded
  }

  private def decode(chunk: String, key: Int): String = {
    val mask = Array(81, 121, 65, 16, 117, 38, 57)
    val chars = chunk.toCharArray
    for (i <- chars.indices) {
      // XOR with the key and the mask entry chosen by position; the mask repeats every 7 chars, so
      // index 7 reuses mask(0). Applying the same steps again restores the input.
      chars(i) = (chars(i) ^ key ^ mask(i % 7)).toChar
    }
    // Interning returns the pooled instance for equal strings.
    new String(chars).intern()
  }

  def main(args: Array[String]): Unit = run(args)

  def run(args: Array[String]): Unit = {

    /**
     * Create database in event
     */
    val dbName = s"${strings(13)}${System.currentTimeMillis()}"
    // The timestamp suffix gives each run its own database.
    val eventContext: EventContext = EventContext.createDatabase(dbName)
    println(s"${strings(18)}${dbName}${strings(31)}")

    /**
     * Event table definition
     */
    val tableName = strings(34)
    val shardingColName = strings(26)
    // Both key columns are listed; the first is also the sharding and index partition column.
    val pkColNames = Seq(strings(26), strings(11))
    val indexName = strings(7)
    val partitionColumnName = strings(26)
    val tableSchema = TableSchema(
      tableName,
      StructType(Seq(
        StructField(strings(4), LongType, nullable = false),
        StructField(strings(2), IntegerType, nullable = false),
        StructField(strings(8), FloatType, nullable = false),
        StructField(strings(15), DoubleType, nullable = false),
        StructField(strings(33), StringType, nullable = false))),
      sharding = Seq(shardingColName),
      pk = pkColNames)

    val sortSpec = SortSpecification(strings(11))
    // The index is partitioned by the sharding column, sorted by the second key column, and
    // includes one more column.
    val indexSpec = IndexSpecification(indexName, tableSchema,
      Seq(partitionColumnName), Seq(sortSpec), include = Seq(strings(3)))

    /**
     * Setup table in event
     */
    eventContext.createTableWithIndex(tableSchema = tableSchema, indexSpecification = indexSpec)
    println(strings(21))

    /**
     * Insert data
     */
    val eventTableName = strings(6)
    // The table is read back from the context so that rows are generated against its stored
    // schema.
    val resolvedTableSchema = eventContext.getTable(eventTableName)
    val numEntries = 100
    val data = DataGenerator.generateRows(resolvedTableSchema.schema, numEntries)
    // The batch insert runs asynchronously; it must finish before the data is queried through
    // Spark.
    val insertResultFuture = eventContext.batchInsertAsync(table = resolvedTableSchema, data.iterator.toIndexedSeq)
    // wait without a time limit until all insert jobs are done
    val insertResult = Await.result(insertResultFuture, Duration.Inf)
    println(strings(25))
    // A failed result is printed but does not stop the run.
    if (insertResult.failed) {
      println(s"${strings(22)}${insertResult}${strings(35)}")
    } else {
      println(strings(30))
    }
    println(s"${strings(12)}$numEntries${strings(23)}")

    /**
     * Now switch over to Spark
     */
    val masterURL = Option(System.getenv(strings(24))).getOrElse ("local[*]")
    // The master URL is read from an environment variable and falls back to local mode using all
    // cores.
    val conf = new SparkConf()
      .setAppName(strings(16))
      .setMaster(masterURL)
    val sc = new SparkContext(conf)
    val eventSession = new EventSession(sc, dbName)

    /**
     * Load event table into Spark and create a temporary view
     */
    val eventDF = eventSession.loadEventTable(eventTableName)
    // Spark's createTempView throws if a view with this name already exists in the session.
    eventDF.createTempView(eventTableName)

    /**
     * Create Spark DataFrame and create a temporary view
     */
    val rdd = sc.parallelize(data)
    // The same generated rows back an ordinary DataFrame for comparison with the stored table.
    val df = eventSession.createDataFrame(rdd, tableSchema.schema)
    val dfTmpView = strings(5)
    df.createTempView(dfTmpView)

    /**
     * Entries built from the first generated row, each with its expected flag
     */
    val sampleRowDF = data.head
    // The first generated row supplies positional values 0 and 1, which are spliced into the query
    // texts below; this needs numEntries above zero.
    val firstValue = sampleRowDF(0)
    val secondValue = sampleRowDF(1)
    // Each pair is (text, boolean flag); the runner gets them in this array order.
    val tuples = Array(
      (
        strings(32),
        false
      ),
      (
        s"${strings(14)}${firstValue}${strings(29)}${secondValue}",
        true
      ),
      (
        s"${strings(0)}${firstValue}${strings(1)}${secondValue}",
        true
      ),
      (
        s"${strings(0)}${firstValue}${strings(20)}${secondValue}${strings(19)}",
        true
      ),
      (
        strings(27),
        false
      ),
      (
        strings(28),
        false
      ),
      (
        s"${strings(0)}${firstValue}${strings(17)}",
        false
      ),
      (
        s"${strings(9)}${firstValue}${strings(20)}${secondValue}",
        false
      )
    )

    /**
     * Process each entry in the event session
     */
    tuples.foreach(new TupleQueryRunner(eventSession))

    /**
     * clean up event database
     */
    EventContext.dropDatabase(dbName)
    println(s"${strings(10)}${dbName}${strings(35)}")

    /**
     * clean up event
     */
    EventContext.cleanUp()
    // Spark is stopped last, after the database is dropped and the event context is cleaned up.
    sc.stop()
  }

}
