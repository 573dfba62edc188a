/*
 * Sets up and times a rollup benchmark. It creates a database whose name carries the start time,
 * creates the base table in it, derives the rollup input and output folders from the catalog's
 * database path, and builds a Spark session plus a RollupContext over the rollup schema. For each
 * interval it writes a batch of generated Parquet files in parallel, then runs and times one
 * rollup pass. Afterwards it drops the database and stops Spark. Every name, column and message
 * comes from a string table built once when the object initialises, and all the schemas are
 * derived from that table.
 */
package com.ibm.event.rollup

import java.util.logging.{Level, Logger}

import scala.concurrent.{Await, Future}
import scala.concurrent.duration.Duration

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.Log
import org.apache.parquet.hadoop.{ParquetOutputCommitter, ParquetRecordReader}
import org.apache.spark.SparkContext
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.ibm.event.ParquetRowWriter
import org.apache.spark.sql.types._

import com.ibm.event.catalog._
import com.ibm.event.coordination.{CoordinationClient, NameResolver}
import com.ibm.event.example.ControllerableDataGenerator
import com.ibm.event.oltp.EventContext

/**
 * Vals initialise from top to bottom, so the string table must stay first: every later val reads
 * from it and would see null if it were moved below them.
 */
object RollupJob {
  import scala.concurrent.ExecutionContext.Implicits.global

  // Encrypted string table, decoded once when the object is initialised
  private val strings: Array[String] = {
    val table = new Array[String](36)
    val mask = Array(15, 116, 55, 88, 39, 93, 44)
    var count = 0
    def decode(data: String, firstLength: Int, key: Int): Unit = {
      var length = firstLength
      var pos = 0
      var more = true
      while (more) {
        val chars = data.substring(pos, pos + length).toCharArray
        for (j <- chars.indices) {
          // The mask index starts again at 0 for each entry, because j runs over that entry's
          // characters only.
          chars(j) = (chars(j) ^ (key ^ mask(j % 7))).toChar
        }
        table(count) = new String(chars).intern()
        count += 1
        pos += length
        // Decoding stops once pos reaches the end of data; otherwise the next character's code
        // value gives the length of the following entry.
        if (pos < data.length) {
          // each further entry is prefixed by its length
          length = data.charAt(pos)
          pos += 1
        } else {
          more = false
        }
      }
    }
    decode("", 14, 118)
    decode("", 36, 51)
    table
  }

  /**
   * Computed once at object initialisation, so every getDatabaseName call in a run returns the
   * same time-suffixed name.
   */
  private val databaseName = strings(14) + System.currentTimeMillis()
  private def getDatabaseName = databaseName
  private val baseTableName = strings(30)
  def getBaseTableName = baseTableName
  private val baseSchema = TableSchema(
    getBaseTableName,
    StructType(
      Seq(
      StructField(strings(5), IntegerType, false),
      StructField(strings(33), IntegerType, false),
      StructField(strings(9), LongType, false),
      StructField(strings(6), DoubleType, false)
    )),
    shardingColumns = Seq(strings(35), strings(13)),
    pkColumns = Seq(strings(35), strings(13), strings(2))
  )
  def getBaseSchema = baseSchema
  
  private val indexSpec = new IndexSpecification(
    strings(26),
    getBaseSchema,
    equalColumns = Seq(strings(35), strings(13)),
    sortColumns = Seq(SortSpecification(strings(2), ColumnOrder.DescendingNullsLast)),
    includeColumns = Seq(strings(28)))
  import RollupColumns._
  
  def getIndexSpec = indexSpec
  
  /**
   * Puts the timestamp, sum and count columns in front of the base fields and keeps the base table
   * name and its sharding, key and partition columns. The rollup rows therefore share keys with
   * the base table.
   */
  private val rollupSchema = TableSchema(
    getBaseSchema.tableName,
    new StructType(
        Array(
          StructField(timestampColumn, LongType, false),
          StructField(sumColumn, LongType, true),
          StructField(countColumn, LongType, true)
        )
        ++ getBaseSchema.schema.fields),
    shardingColumns = getBaseSchema.shardingColumns,
    pkColumns = getBaseSchema.pkColumns,
    partitionColumns = getBaseSchema.partitionColumns
  )
  
  def getRollupSchema = rollupSchema
  
  /**
   * Here an empty result from createTable counts as failure: it is printed and the job stops with
   * an exception. dropTable below reads its result the opposite way, where a defined value is the
   * error.
   */
  private def createTable(context: EventContext) = {
     val ret = context.createTable(getBaseSchema)
     if (ret.isEmpty) {
       println(StringContext(strings(4), "").s(ret))
       throw new RuntimeException(strings(29))
     } else {
       println(StringContext(strings(23)).s())
     }
  }
  
  private def dropTable(context: EventContext, tableName: String) = {
    val ret = context.dropTable(tableName)
    if (ret.isDefined) {
      throw new RuntimeException(ret.get.errStr)
    }
  }
  
  /**
   * Writes all rows through one ParquetRowWriter at file, using the schema's StructType, then
   * closes the writer.
   */
  def writeRows(schema: TableSchema, rows: Seq[Row], file: Path, conf: Configuration): Unit = {
    val writer = new ParquetRowWriter(file, schema.schema, conf)
    rows.foreach(new WriteRowFunction(writer))
    writer.close()
  }
  
  /**
   * Starts count tasks, indexed 0 to count - 1, that share one Configuration. It logs each task,
   * then blocks with no timeout until the reduced future completes; Await.result rethrows a
   * failure from any task.
   */
  private def generateData(generators: Seq[ControllerableDataGenerator], startIdx: Int, schema: TableSchema, version: Int, tm: Long, count: Int, folder: Path, rowCount: Int): Unit = {
    val conf = new Configuration
    val tasks = (0 until count).map(new DataGeneratorTask(generators, startIdx, schema, version, tm, folder, rowCount, conf))
    tasks.foreach(new TaskLogger)
    val future = Future.reduce(tasks)(new ResultReducer)
    Await.result(future, Duration.Inf)
  }
  
  private def listFiles(sc: SparkContext, folder: String) = {
    val path = new Path(folder)
    path.getFileSystem(sc.hadoopConfiguration).listStatus(path)
  }
  
  
  /**
   * Returns the paths of top-level entries that pass HiddenPathFilter, followed by whatever
   * SubdirectoryLister yields for each directory entry.
   */
  def listInputPaths(sc: SparkContext, folder: String): Seq[String] = {
    val files = listFiles(sc, folder)
    val paths = files.map(new StatusToPathMapper).filter(new HiddenPathFilter)
    val subDirs = files.filter(new DirectoryFilter).flatMap(new SubdirectoryLister(sc))
    paths ++ subDirs
  } 
  
  def main(args: Array[String]): Unit = runRollup(args)

  /**
   * Needs five arguments: delay, parallelism, interval count, the noSorting flag and the sensor
   * string. With fewer it prints usage and exits with -1.
   */
  def runRollup(args: Array[String]) = {
    if (args.length < 5) {
      println(strings(31))
      System.exit(-1)
    }
    // Each Parquet class is loaded first so its static initialisation has run before its loggers
    // are changed. The Log package logger loses its own handlers and sends its output to parent
    // handlers; the committer and reader loggers show only SEVERE messages.
    Class.forName(classOf[Log].getName)
    val parquetLogger = Logger.getLogger(classOf[Log].getPackage.getName)
    parquetLogger.getHandlers.foreach(new LogHandlerRemover(parquetLogger))
    parquetLogger.setUseParentHandlers(true)
    Class.forName(classOf[ParquetOutputCommitter].getName)
    Logger.getLogger(classOf[ParquetOutputCommitter].getName).setLevel(Level.SEVERE)
    Class.forName(classOf[ParquetRecordReader[Row]].getName)
    Logger.getLogger(classOf[ParquetRecordReader[Row]].getName).setLevel(Level.SEVERE)
    
    val context = EventContext.createDatabase(getDatabaseName)
    println(StringContext(strings(21), strings(24)).s(getDatabaseName))
    createTable(context)
    // The rollup folders below are all built under this catalog path of the newly created
    // database.
    val baseFolder = new CoordinationClient(new NameResolver().configuration).catalog.database(getDatabaseName).path
    val rollupInputFolder = baseFolder + strings(15) + getRollupSchema.tableName + strings(20)
    val rollupCorrectFolder = baseFolder + strings(25) + getRollupSchema.tableName + strings(27)
    val rollupIncorrectFolder = baseFolder + strings(25) + getRollupSchema.tableName + strings(19)
    val rollupIgnoreFolder = baseFolder + strings(25) + getRollupSchema.tableName + strings(22)

    val delay = args(0).toInt
    val parallelism = args(1).toInt
    // The master comes from the environment variable if it is set, else from StaticStringThunkD.
    val spark = SparkSession
      .builder()
      .appName(strings(0))
      .master(Option(System.getenv(strings(10))).getOrElse{ new StaticStringThunkD().apply() })
      .config(strings(1), false)
      .config(strings(16), false)
      .config(strings(3), false)
      .config(strings(12), true)
      .getOrCreate()
    val sc = spark.sparkContext
    // toBoolean accepts only "true" or "false", ignoring case; any other value throws before data
    // generation starts.
    val noSorting = args(3).toBoolean
    val rollupContext: RollupContext = new RollupContext(spark, getDatabaseName, 
                                         getRollupSchema, version = 0, 
                                         rollupInputFolder, rollupCorrectFolder, 
                                         rollupIgnoreFolder, 
                                         rollupIncorrectFolder, 
                                         delay = delay, 
                                         parallelism = parallelism,
                                         overwrite = false,
                                         noSorting = noSorting,
                                         monitoring = false,
                                         monitoringFolder = null,
                                         rollupColumnName
                                         )
    // data generation
    val intervalCount = args(2).toInt
    val batchSize = 50
    val expRowCount = 100000
    // split("") breaks the argument into single characters, and each one is mapped to a tuple.
    val sensors = args(4).split("").map(new StringToTupleMapper())
    // One generator per batch slot, so 50 generators share the sensor tuples.
    val generators = (0 until batchSize).map(new ParameterBuilder(batchSize, sensors))
    for (intervalIndex <- 0 until intervalCount) {
      // Interval i passes startIdx i and tm i * 50; for example, interval 2 writes 50 files with
      // tm 100.
      generateData(generators, intervalIndex, getRollupSchema, 0, intervalIndex * batchSize, batchSize, new Path(rollupInputFolder), expRowCount)
      println(StringContext(strings(18), strings(34), strings(7)).s(batchSize, expRowCount))

      val t1 = System.currentTimeMillis()
      rollupContext.rollup
      val t2 = System.currentTimeMillis()
      println(StringContext(strings(17), strings(32), strings(11)).s(intervalIndex, t2 - t1))
    }
    // Cleanup runs in order: drop the database, clean up EventContext, then stop Spark.
    EventContext.dropDatabase(getDatabaseName)
    println(strings(8))
    EventContext.cleanUp
    sc.stop
  }
}
