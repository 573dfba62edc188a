package com.ibm.event.catalog

import org.apache.spark.sql.types.StructType

/**
 * A table as the catalog holds it, with its indexes.
 */
case class ResolvedTableSchema(baseSchema: TableSchema, tableIndexes: Seq[IndexSpecification] = Seq.empty) {
  def tableName: String = baseSchema.tableName

  def schema: StructType = baseSchema.schema

  def toBaseTableSchema: TableSchema = baseSchema
}
