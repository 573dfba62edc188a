/*
 * Creates the seven-column table tab1 in testdb200, creating the database when it is missing, and
 * reports whether the table was new.
 */
package com.ibm.event.example

import org.apache.spark.sql.types.{IntegerType, LongType, StructField, StructType}

import com.ibm.event.catalog.TableSchema
import com.ibm.event.oltp.EventContext

/**
 * Makes the database testdb200 with the table tab1 that schemaChange_createTable inserts into and queries.
 */
object schemaChange_setup {
  def main(args: Array[String]): Unit = {
    val context = EventContext.getEventContext("testdb200")
    // c1, c3, c6 and c7 are non-null longs and the rest are non-null ints; c1 is both the sharding
    // key and the primary key.
    val columns = StructType(Seq("c1", "c2", "c3", "c4", "c5", "c6", "c7").map(name =>
      StructField(name, if (Set("c1", "c3", "c6", "c7")(name)) LongType else IntegerType, nullable = false)))
    val created = context.createTable(TableSchema("tab1", columns, Seq("c1"), Seq("c1")))
    println(if (created.isDefined) s"table tab1 created in testdb200: ${created.get}" else "table tab1 exists already in testdb200")
    EventContext.cleanUp()
  }
}
