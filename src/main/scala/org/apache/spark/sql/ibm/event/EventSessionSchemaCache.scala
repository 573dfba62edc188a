package org.apache.spark.sql.ibm.event

import scala.collection.mutable

import com.ibm.event.catalog.ResolvedTableSchema
import com.ibm.event.oltp.EventContext

/**
 * The table schemas that event sessions read, kept per database and table and read from the
 * catalog again once they are older than CacheRefreshLimit milliseconds.
 */
object EventSessionSchemaCache {

  val CacheRefreshLimit: Long = 10000L

  private val entries = mutable.LinkedHashMap[(String, String), (ResolvedTableSchema, Long)]()

  def getTableSchema(databaseName: String, tableName: String): ResolvedTableSchema = synchronized {
    val now = System.currentTimeMillis
    entries.get((databaseName, tableName)) match {
      case Some((table, loaded)) if now - loaded <= CacheRefreshLimit => table
      case _ =>
        val table = new EventContext(databaseName).getTable(tableName)
        entries((databaseName, tableName)) = (table, now)
        table
    }
  }

  override def toString: String = synchronized {
    entries.map { case ((database, table), (schema, loaded)) =>
      s"$database.$table loaded at $loaded: ${schema.schema.simpleString}"
    }.mkString("EventSessionSchemaCache(\n  ", "\n  ", ")")
  }
}
