/*
 * An SQLContext bound to one event database. Tables load straight from the Parquet files in each
 * table's folder, read in the schema that EventSessionSchemaCache holds. The companion's implicit
 * conversion lets an EventSession be passed wherever a SparkSession is expected.
 */
package org.apache.spark.sql.ibm.event

import java.io.File

import org.apache.spark.SparkContext
import org.apache.spark.sql.{DataFrame, SQLContext, SparkSession}

import com.ibm.event.oltp.EventContext

/**
 * A Spark SQL session over the tables of one event database.
 */
class EventSession(sparkSession: SparkSession, databaseName: String) extends SQLContext(sparkSession) {

  /**
   * The session is reused from the context when one exists; it is not built with Hive support
   * here.
   */
  def this(sc: SparkContext, databaseName: String) =
    this(SparkSession.builder.sparkContext(sc).getOrCreate(), databaseName)

  private var queryReadOption: String = null

  def openDatabase(): Unit =
    // Any error from opening is rethrown as an IllegalStateException that carries its text.
    EventContext.openDatabase(databaseName).foreach(error => throw new IllegalStateException(error.errStr))

  /** The consistency that the queries read with. */
  def setQueryReadOption(option: String): Unit = queryReadOption = option

  def setSQLConfString(key: String, value: String): Unit = setConf(key, value)

  def listTables: Seq[String] = new EventContext(databaseName).catalog.listTables

  /** The table's rows, in the schema that the catalog holds. */
  def loadEventTable(tableName: String): DataFrame = {
    val table = EventSessionSchemaCache.getTableSchema(databaseName, tableName)
    val folder = new EventContext(databaseName).tableFolder(tableName)
    // listFiles returns null for a missing or unreadable folder, which is treated as no files. A
    // table without files still yields an empty frame in the catalog schema.
    val files = Option(folder.listFiles).getOrElse(Array.empty[File]).filter(_.getName.endsWith(".parquet"))
    if (files.isEmpty) createDataFrame(sparkContext.emptyRDD[org.apache.spark.sql.Row], table.schema)
    else read.schema(table.schema).parquet(files.map(_.getPath): _*)
  }
}

object EventSession {
  implicit def eventSessionImplicit(session: EventSession): SparkSession = session.sparkSession
}
