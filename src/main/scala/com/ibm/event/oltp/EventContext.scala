/*
 * Gives one database a catalog and row storage under the same folder. The catalog session is
 * rooted at the database folder, so a table's definition and its Parquet files share the table's
 * folder, and dropping the table deletes both. Inserts split rows into shards by hashing the
 * sharding columns. Each shard's rows go to a new file while a handle from a shared pool is held,
 * and the companion swaps that pool out in cleanUp.
 */
package com.ibm.event.oltp

import java.io.File
import java.util.UUID

import scala.concurrent.{ExecutionContext, Future}

import org.apache.commons.io.FileUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.Row
import org.apache.spark.sql.ibm.event.ParquetRowWriter

import com.ibm.event.catalog.{IndexSpecification, ResolvedTableSchema, TableSchema}
import com.ibm.event.common.ConfigurationReader
import com.ibm.event.coordination.{Catalog, CatalogStore, NodeStore, Session}

/**
 * A client's context on one database of the event store: its tables and their rows.
 * Inserted rows are written as Parquet files into the table's folder, one per shard and batch.
 */
class EventContext(val databaseName: String) {

  private val session = new Session(EventContext.databaseFolder(databaseName).getPath)

  val catalog: Catalog = new CatalogStore(session, new NodeStore(session))

  def openDatabase(): Option[EventError] = {
    try {
      // Opening only takes and gives back the handle for shard 0; an IllegalStateException from
      // the pool becomes the error.
      EventContext.pool.release(EventContext.pool.acquire(databaseName, 0))
      None
    } catch {
      case e: IllegalStateException => Some(EventError(e.getMessage))
    }
  }

  def createTable(tableSchema: TableSchema): Option[ResolvedTableSchema] =
    // Flips the catalog's convention: its None (success) becomes the stored table, and its error
    // message becomes None.
    catalog.createTable(tableSchema).fold(Option(getTable(tableSchema.tableName)))(_ => None)

  def createTableWithIndex(tableSchema: TableSchema, indexSpecification: IndexSpecification): Option[ResolvedTableSchema] =
    catalog.createTableWithIndex(tableSchema, indexSpecification).fold(Option(getTable(tableSchema.tableName)))(_ => None)

  def getTable(tableName: String): ResolvedTableSchema = catalog.getTable(tableName)

  /** The folder that holds the table's rows. */
  def tableFolder(tableName: String): File = new File(EventContext.databaseFolder(databaseName), tableName)

  def dropTable(tableName: String): Option[EventError] = catalog.dropTable(tableName).map(EventError)

  def insert(table: ResolvedTableSchema, row: Row): InsertResult = write(table, IndexedSeq(row))

  def batchInsertAsync(table: ResolvedTableSchema, rows: IndexedSeq[Row]): Future[InsertResult] =
    Future(write(table, rows))(ExecutionContext.global)

  private def write(table: ResolvedTableSchema, rows: IndexedSeq[Row]): InsertResult = {
    val folder = tableFolder(table.tableName)
    val shardColumns = table.baseSchema.shardingColumns.map(table.schema.fieldIndex)
    try {
      // Rows whose sharding values hash to 10 go to shard 10 % 4 = 2.
      for ((shard, shardRows) <- rows.groupBy(row => math.abs(shardColumns.map(row.get).hashCode) % EventContext.ShardCount)) {
        // Read once so that acquire and release use the same pool even if cleanUp replaces it
        // meanwhile.
        val pool = EventContext.pool
        val handle = pool.acquire(databaseName, shard)
        try {
          // Throws when the table has been dropped, so the batch ends as an error result and no
          // file is written for this shard.
          getTable(table.tableName)
          // A random UUID in the file name keeps concurrent batches on the same shard from writing
          // the same file.
          val writer = new ParquetRowWriter(new Path(folder.getPath, s"part-$shard-${UUID.randomUUID}.parquet"), table.schema, new Configuration)
          try shardRows.foreach(writer.write) finally writer.close()
        } finally pool.release(handle)
      }
      InsertResult(rows.size)
    } catch {
      case e: Exception => InsertResult(0, Some(EventError(e.toString)))
    }
  }
}

object EventContext {

  /** The number of shards that a table's rows are spread over. */
  val ShardCount = 4

  @volatile private var pool = new ConnectionPool

  private def databaseFolder(name: String) = new File(ConfigurationReader.getStorageRoot, name)

  def createDatabase(name: String): EventContext = {
    databaseFolder(name).mkdirs()
    new EventContext(name)
  }

  /** Opens the database, creating it when it does not exist. */
  def getEventContext(name: String): EventContext = createDatabase(name)

  def openDatabase(name: String): Option[EventError] = new EventContext(name).openDatabase()

  def dropDatabase(name: String): Option[EventError] =
    // A database that fails to open is left in place and its error is answered; otherwise its
    // folder is deleted.
    openDatabase(name).orElse { FileUtils.deleteDirectory(databaseFolder(name)); None }

  /** Closes the handles of the inserts. */
  def cleanUp(): Unit = synchronized {
    pool.clear
    pool = new ConnectionPool
  }
}
