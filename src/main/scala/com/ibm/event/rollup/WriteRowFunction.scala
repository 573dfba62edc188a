package com.ibm.event.rollup

import org.apache.spark.sql.Row
import org.apache.spark.sql.b.a.a.a.b

final class WriteRowFunction(writer: b) extends (Row => Unit) with Serializable {
  def apply(row: Row): Unit = writer.write(row)
}
