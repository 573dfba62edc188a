package com.ibm.event.catalog

import org.apache.spark.sql.types.StructType

/**
 * The definition of an event table: its columns, sharding and primary key columns.
 */
case class TableSchema(
    tableName: String,
    schema: StructType,
    shardingColumns: Seq[String],
    pkColumns: Seq[String],
    partitionColumns: Seq[String] = Seq.empty)

object TableSchema {
  def apply(tableName: String, schema: StructType, sharding: Seq[String], pk: Seq[String]): TableSchema =
    new TableSchema(tableName, schema, sharding, pk)
}
