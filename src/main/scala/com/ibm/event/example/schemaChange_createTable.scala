/*
 * Inserts random batches into the existing event table tab1, creates a second table through the
 * catalog API, inserts into tab1 again, then queries it with Spark SQL and drops both tables.
 * generateRow builds each Row by matching the table schema's field types, drawing numbers from
 * getRandomLongValue and fieldRanges. main runs these steps in sequence, reassigning one
 * EventContext reference through getEventContext. The seeded Random and nextKey are shared mutable
 * state, and nextKey gives LongType c1 fields consecutive values across both insert phases.
 */
package com.ibm.event.example

import java.nio.charset.Charset

import scala.collection.Seq
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future}
import scala.util.Random

import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types.{StructField, _}

import com.ibm.event.catalog._
import com.ibm.event.oltp.EventContext

object schemaChange_createTable {

  private val rand = Random
  rand.setSeed(System.currentTimeMillis)

  // configuration
  private val numRowsInner = 100
  private val numBatches = 2
  private val numRowsPerBatch = 100

  /**
   * Each pair is (min, max) with max exclusive, since the value is nextInt(max - min) + min; for
   * example c4 (20, 51) yields 20 to 50, and a pair with max not above min would make nextInt
   * throw.
   */
  private val fieldRanges: Map[String, (Int, Int)] = Map(
	"c1" -> (0, 10000),
	"c2" -> (0, 100000),
	"c4" -> (20, 51),
	"c5" -> (0, 301),
	"c6" -> (1000, 1750),
	"c7" -> (6000, 9000),
	"c10" -> (0, 1000000)
  )

  /**
   * Starts at c1's lower bound, 0, and is never reset, so after the first phase generates two
   * batches of 100 rows the second phase's keys begin at 200.
   */
  private var nextKey = fieldRanges("c1")._1.toLong

  /**
   * c3 gets the current time in milliseconds, c1 is drawn from 0 until numRowsInner, named ranges
   * apply next, and any other name gets an unbounded Int widened to Long.
   */
  private def getRandomLongValue(field: String): Long = field match {
	case "c3" => System.currentTimeMillis
	case "c1" => rand.nextInt(numRowsInner).toLong
	case name => if (fieldRanges.get(name).isDefined) {
	  val (rmin, rmax) = fieldRanges.get(name).get
	  (rand.nextInt(rmax - rmin) + rmin).toLong
	} else {
	  rand.nextInt.toLong
	}
  }

  // generate a row with random values according to the specified schema
  private def generateRow(schema: StructType): Row = {
	val os = schema.fields map (field => {
	  field.dataType match {
		// Integer columns reuse the Long helper and are narrowed; every configured range fits in
		// an Int.
		case IntegerType => getRandomLongValue(field.name).toInt
		case ShortType => rand.nextInt.toShort
		case ByteType => rand.nextInt.toByte
		// A LongType c1 takes the next sequential key, while an IntegerType c1 is random below
		// numRowsInner and may repeat.
		case LongType => if (field.name == "c1") {
		  val v = nextKey
		  nextKey = nextKey + 1L
		  v
		} else {
		  getRandomLongValue(field.name)
		}
		case FloatType => rand.nextFloat
		case DoubleType => rand.nextDouble
		// Produces 0 to 9 alphanumeric characters, so an empty string is possible.
		case StringType => new String(rand.alphanumeric.take(rand.nextInt(10)).mkString("").getBytes(Charset.forName("utf8")))
		case BooleanType =>
		  // A nullable boolean is null only when the draw is a multiple of 5, roughly one row in
		  // five.
		  if (field.nullable && ((rand.nextInt % 5) == 0)) null else rand.nextBoolean
		// Any column type not matched above, such as a date or decimal, aborts generation of the
		// whole batch.
		case _ => throw new Exception("unknown type: " + field)
	  }
	})
	Row.fromSeq(os)
  }

  // generates numRowsPerBatch rows according to the specified schema
  private def getRowGeneratorIterator(schema: StructType): Iterator[Row] = {
	/**
	 * The whole batch is generated up front, before the iterator is handed out.
	 */
	val r: Seq[Row] = for (i <- 0 until numRowsPerBatch) yield {
	  generateRow(schema)
	}
	r.toIterator
  }

  def main(args: Array[String]): Unit = {
	var ec: EventContext = null
	val databaseName = "testdb200"

	println(" Create or Get database " + databaseName)
	ec = EventContext.getEventContext(databaseName)

	var idxTab1aTable: ResolvedTableSchema = ec.getTable("tab1")

	// load data into tab1
	var nbatch = 0
	for (batch <- 1 to numBatches) {
	  val testRows: Iterator[Row] = getRowGeneratorIterator(idxTab1aTable.schema)

	  val future: Future[com.ibm.event.oltp.InsertResult] = ec.batchInsertAsync(
		idxTab1aTable,
		testRows.toIndexedSeq)

	  // Waits without a timeout, so batches are sent strictly one after another.
	  val result: com.ibm.event.oltp.InsertResult = Await.result(future, Duration.Inf)

	  // A failed batch is only logged and is excluded from the row count.
	  if (result.failed()) {
		println(s" insert of batch $batch failed: $result")
	  } else {
		println(s" insert of batch $batch succeeded" )
		nbatch += 1
	  }
	}
	/**
	 * Counts only successful batches, for example 2 × 100 = 200.
	 */
	val nrowsExpected = nbatch * numRowsPerBatch

	println(s" $nrowsExpected rows inserted into table tab1")
	Thread.sleep(5000)

	println("Recreating context (by calling getEventContext)")

	ec = EventContext.getEventContext(databaseName)

	println(s" Create table tab2")
	val schema = TableSchema("tab2",
		StructType(Array(
		  StructField("c1",IntegerType, false),
		  StructField("c2", StringType, false),
		  StructField("c4", BooleanType, false),
		  StructField("c5", IntegerType, false),
		  StructField("c6", LongType, false),
		  StructField("c7", LongType, false)
		)),
		Seq("c2"),
		Seq("c2","c4","c6"))
	println(schema)

	// call createTable API
	val outcome: Option[ResolvedTableSchema] = ec.createTable(schema)
	// The catalog returns None instead of throwing when the table is not created; any exception in
	// the block is rethrown unchanged.
	try {
	  if (outcome.isDefined) {
		println(s"table ${schema.tableName} created successfully ${outcome.get}")
	  } else {
		println(s"Failed to create table ${schema.tableName}")
	  }
	} catch {
	  case ex: Exception => throw (ex)
	}

	Thread.sleep(10000)

	println("Recreating context (by calling getEventContext)")

	// Re-reads tab1's schema from the current context before generating the second phase's rows.
	idxTab1aTable = ec.getTable("tab1")

	// load data into tab1 in batches numRowsPerBatch rows at a time
	nbatch = 0
	for (batch <- 1 to numBatches) {
	  val testRows: Iterator[Row] = getRowGeneratorIterator(idxTab1aTable.schema)

	  val future: Future[com.ibm.event.oltp.InsertResult] = ec.batchInsertAsync(
		idxTab1aTable,
		testRows.toIndexedSeq)

	  val result: com.ibm.event.oltp.InsertResult = Await.result(future, Duration.Inf)

	  if (result.failed()) {
		println(s" insert of batch $batch failed: $result")
	  } else {
		println(s" insert of batch $batch succeeded" )
		nbatch += 1
	  }
	}
	val nrowsExpectedTotal = nbatch * numRowsPerBatch

	println(s" $nrowsExpectedTotal rows inserted into table tab1")
	Thread.sleep(5000)

	println("Recreating context (by calling getEventContext)")

	Thread.sleep(10000)

	// load data from event table tab1 using spark SQL and
	// display the query result
	try {
	  // set up spark context and event session
	  val spark = SparkSession.builder()
		.master(Option(System.getenv("SPARK_MASTER")).getOrElse("local[2]"))
		.appName("EventDataQuery")
		.getOrCreate()
	  val session = new EventSession(spark.sparkContext, databaseName)

	  session.openDatabase()

	  // enforce append-after-read consistency
	  session.setQueryReadOption("append_after_read")

	  // create dataframe for tab1
	  val loadedDf1: DataFrame = session.loadEventTable("tab1")
	  loadedDf1.createOrReplaceTempView("tab1")

	  println("EventDataQuery: Query temp table via sparkSession.sql()")
	  val queryLimit = 200
	  val joinResultDF: DataFrame = session.sql(s"SELECT * FROM tab1 WHERE c5 < 10")
	  joinResultDF.show(10)

	  for (row <- joinResultDF.collect()) {
		// Prints only the first column of each matching row.
		println(s"${row(0)}")
	  }

	  println("Drop table tab1")
	  session.sql(s"DROP TABLE IF EXISTS tab1")

	  println("Drop table tab2")
	  session.sql(s"DROP TABLE IF EXISTS tab2")

	} catch {
	  // Any failure in the query phase exits with status 1, so cleanUp is never reached.
	  case e: Exception =>
		println(" tab1 tab2 join test failed")
		println(e.getMessage)
		println(e.getStackTrace.mkString("\n"))
		sys.exit(1)
	}

	Thread.sleep(5000)

	// Runs only after both drop statements have been issued.
	EventContext.cleanUp()

	Thread.sleep(5000)

	println("schemaChange_createTable done.")
  }
}
