/*
 * Copies a row's fields but puts the given bucket timestamp in the timestamp column.
 */
package com.ibm.event.rollup

import org.apache.spark.sql.Row

final class RollupRowMapper(transformer: RowTransformer, row: Row, timestamp: Long) extends (Int => Any) with Serializable {
  def apply(i: Int): Any = if (i == row.fieldIndex(RollupColumns.timestampColumn)) timestamp else row.get(i)
}
