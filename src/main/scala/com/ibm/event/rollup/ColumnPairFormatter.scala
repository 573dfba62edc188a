/*
 * Turns index i into "name=value", pairing columns(i) with the row's i-th value; a null value
 * prints as null.
 */
package com.ibm.event.rollup

import org.apache.spark.sql.Row

final class ColumnPairFormatter(keyBuilder: PartitionKeyBuilder, row: Row, columns: Seq[String]) extends Function1[Int, String] with Serializable {
  def formatColumn(i: Int): String = {
    s"${columns(i)}=${String.valueOf(row.get(i))}"
  }
  def apply(v1: Int): String = formatColumn(v1)
}
