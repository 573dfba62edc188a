package com.ibm.event.rollup

import org.apache.spark.sql.Row

/**
 * Builds the names of a rollup's files and the keys of its rows.
 */
class PartitionKeyBuilder(partitionColumns: Seq[String]) extends Serializable {

  def keyFor(n: Long): String = f"$n%06d"

  /** The name of an output file; its first character hides it until the rollup commits it. */
  def fileName(fileKey: Long, basePartition: String, partition: Long, baseId: Long): String =
    s"_${keyFor(fileKey)}-$basePartition-${keyFor(partition)}-$baseId"

  /** The folder of a row's partition, as column=value per partition column. */
  def partitionPath(row: Row): String = {
    val values = Row.fromSeq(partitionColumns.map(row.getAs[Any]))
    partitionColumns.indices.map(new ColumnPairFormatter(this, values, partitionColumns)).mkString("/")
  }

  /** The key of a row's values at the given indexes. */
  def rowKey(row: Row, indexes: Seq[Int]): String = indexes.map(new RowValueFormatter(this, row)).mkString("\u0001")
}
