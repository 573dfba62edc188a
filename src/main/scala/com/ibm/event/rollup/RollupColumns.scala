package com.ibm.event.rollup

/**
 * The columns that a rolled-up table adds in front of its base columns, and the rollup's time level.
 */
object RollupColumns {
  /** The timestamp of a row, in milliseconds; rolled up, the start of its bucket. */
  val timestampColumn = "timestamp"
  /** The sum of the rolled-up column over the rows of a bucket. */
  val sumColumn = "sum"
  /** The number of rows of a bucket. */
  val countColumn = "count"
  /** The column whose values are summed. */
  val rollupColumnName = "reading"
  /** The length of a bucket, in milliseconds. */
  val timeLevel = 1000
}
