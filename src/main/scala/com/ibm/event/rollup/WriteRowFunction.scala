/*
 * Forwards each row it receives to the one ParquetRowWriter it wraps.
 */
package com.ibm.event.rollup

import org.apache.spark.sql.Row
import org.apache.spark.sql.ibm.event.ParquetRowWriter

final class WriteRowFunction(writer: ParquetRowWriter) extends (Row => Unit) with Serializable {
  def apply(row: Row): Unit = writer.write(row)
}
