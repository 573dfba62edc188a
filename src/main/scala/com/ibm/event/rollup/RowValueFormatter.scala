/*
 * Turns column index i into the text of the row's i-th value, printing null as null.
 */
package com.ibm.event.rollup

import org.apache.spark.sql.Row

final class RowValueFormatter(keyBuilder: PartitionKeyBuilder, row: Row) extends Function1[Int, String] with Serializable {
  def formatValue(i: Int): String = {
    String.valueOf(row.get(i))
  }
  def apply(v1: Int): String = formatValue(v1)
}
