/*
 * Builds rolled-up copies of rows for a given timestamp. Each method maps every field index
 * through a mapper object that receives this transformer and the timestamp, then builds the result
 * from the mapped values. Separate variants handle external Rows, InternalRows and value-only
 * Rows.
 */
package com.ibm.event.rollup

import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.StructType

class RowTransformer(schema: StructType, timeLevel: Int, sumColumn: Int, countColumn: Int) extends Serializable {

  import RollupColumns.timestampColumn
  /**
   * Looks the column up by name, so a row whose schema lacks the timestamp column throws.
   */
  def getTimestamp(row: Row) = {
    row.getAs[Long](timestampColumn)
  }

  def rollupRow(row: Row, timestamp: Long): Row = {
    val mapper = new RollupRowMapper(this, row, timestamp)
    val values = (0 until row.size).map(mapper)
    Row.fromSeq(values)
  }

  def rollupInternalRow(row: InternalRow, timestamp: Long): InternalRow = {
    // InternalRow has no field types of its own, so the constructor's schema is needed to turn it
    // into a Seq for the mapper.
    val fields = row.toSeq(schema)
    val mapper = new InternalRowMapper(this, timestamp, fields)
    val values = (0 until row.numFields).map(mapper)
    InternalRow.fromSeq(values)
  }

  def rollupRowValues(row: Row, timestamp: Long): Row = {
    val mapper = new RowValueMapper(this, row, timestamp)
    val values = (0 until row.size).map(mapper)
    Row.fromSeq(values)
  }
}
