package org.apache.spark.sql.ibm.event

import com.ibm.event.catalog.TableSchema
import com.ibm.event.oltp.EventContext
import org.apache.spark.sql.types._

import scala.collection.mutable.ArrayBuffer

object EventCacheDemo {

  // string table, unpacked from two packed blobs when the object is initialized
  private val Texts: Array[String] = {
    val texts = new ArrayBuffer[String](22)
    unpack("", 41, 79, texts)
    unpack("", 2, 23, texts)
    texts.toArray
  }

  // each blob holds length-prefixed segments (the first segment's length is passed in);
  // every char is XOR-ed with the key and a rotating mask
  private def unpack(blob: String, firstLength: Int, key: Int, into: ArrayBuffer[String]): Unit = {
    val mask = Array(32, 111, 108, 94, 4, 44, 54)
    var start = 0
    var length = firstLength
    var more = true
    while (more) {
      val chars = blob.substring(start, start + length).toCharArray
      for (i <- chars.indices) chars(i) = (chars(i) ^ (key ^ mask(i % 7))).toChar
      into += new String(chars).intern()
      start += length
      if (start < blob.length) {
        length = blob.charAt(start)
        start += 1
      } else more = false
    }
  }

  def main(args: Array[String]): Unit = run(args)

  def run(args: Array[String]): Unit = {

    // create database for the EventContexts to go against
    val backendSessionsDatabaseName = new StringContext(Texts(3), "").s(System.currentTimeMillis())
    val globalEventContext = EventContext.createDatabase(backendSessionsDatabaseName)
    println(new StringContext(Texts(13), Texts(1)).s(backendSessionsDatabaseName))

    // column schema of the tables created below
    val tableColumns = StructType(Seq(
      StructField(name = Texts(15), dataType = LongType, nullable = false),
      StructField(name = Texts(18), dataType = IntegerType, nullable = false),
      StructField(name = Texts(5), dataType = FloatType, nullable = false),
      StructField(name = Texts(12), dataType = DoubleType, nullable = false),
      StructField(name = Texts(9), dataType = StringType, nullable = false)
    ))

    val pkIndexSpec = Seq(Texts(6))
    val shardIndexSpec = Seq(Texts(6), Texts(20))

    // create tables in database catalog, populate local session schema cache
    var tableNameIndex = 0
    val existingTableName = Texts(10) + tableNameIndex
    while (tableNameIndex < 2) {
      val tableName = Texts(8) + tableNameIndex
      val tableSchema: TableSchema = TableSchema(tableName, tableColumns, pkIndexSpec, shardIndexSpec)
      globalEventContext.createTable(tableSchema) // catalog
      tableNameIndex += 1

      EventSessionSchemaCache.getTableSchema(databaseName = backendSessionsDatabaseName, tableName = tableSchema.tableName)
      println(Texts(21))
      println(EventSessionSchemaCache.toString)
    }

    while (tableNameIndex < 4) {

      val tableName = Texts(8) + tableNameIndex
      val tableSchema: TableSchema = TableSchema(tableName, tableColumns, pkIndexSpec, shardIndexSpec)
      globalEventContext.createTable(tableSchema) // catalog
      tableNameIndex += 1

      // query a previously queried table again after the catalog changed and the refresh limit passed
      Thread.sleep(EventSessionSchemaCache.CacheRefreshLimit) // exceed cache refresh limit
      EventSessionSchemaCache.getTableSchema(databaseName = backendSessionsDatabaseName, tableName = existingTableName)
      println(Texts(16))
      println(EventSessionSchemaCache.toString)
    }

    EventContext.dropDatabase(backendSessionsDatabaseName)
    println(new StringContext(Texts(4), Texts(7)).s(backendSessionsDatabaseName))
    EventContext.cleanUp()

    // pause
    System.in.read()
    println(Texts(0))

    // same database name again, through a new EventContext
    val restartedEventContext = EventContext.createDatabase(backendSessionsDatabaseName)
    println(new StringContext(Texts(11), Texts(7)).s(backendSessionsDatabaseName))

    // create further tables in database catalog, populate local session schema cache
    val existingTableNameAfterRestart = Texts(8) + tableNameIndex
    while (tableNameIndex < 6) {
      val tableName = Texts(8) + tableNameIndex
      val tableSchema: TableSchema = TableSchema(tableName, tableColumns, pkIndexSpec, shardIndexSpec)
      restartedEventContext.createTable(tableSchema) // catalog
      tableNameIndex += 1

      EventSessionSchemaCache.getTableSchema(databaseName = backendSessionsDatabaseName, tableName = tableSchema.tableName)
      println(Texts(2))
      println(EventSessionSchemaCache.toString)
    }

    while (tableNameIndex < 8) {

      val tableName = Texts(8) + tableNameIndex
      val tableSchema: TableSchema = TableSchema(tableName, tableColumns, pkIndexSpec, shardIndexSpec)
      restartedEventContext.createTable(tableSchema) // catalog
      tableNameIndex += 1
      println(Texts(14))
      println(EventSessionSchemaCache.toString)

      // query a previously queried table again after the catalog changed and the refresh limit passed
      Thread.sleep(EventSessionSchemaCache.CacheRefreshLimit) // exceed cache refresh limit
      EventSessionSchemaCache.getTableSchema(databaseName = backendSessionsDatabaseName, tableName = existingTableNameAfterRestart)
      println(Texts(17))
      println(EventSessionSchemaCache.toString)
    }

    EventContext.dropDatabase(backendSessionsDatabaseName)
    println(new StringContext(Texts(19), Texts(7)).s(backendSessionsDatabaseName))
    EventContext.cleanUp()
  }
}
