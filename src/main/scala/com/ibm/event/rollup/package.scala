package com.ibm.event

import org.apache.spark.util.CollectionAccumulator

package object rollup {

  /** The rollup job, as its labels and tasks see it. */
  type TableContext = RollupContext
  type JobContext = RollupContext

  /** Collects the names of the files that the tasks of a rollup wrote. */
  type PathRegistry = CollectionAccumulator[List[String]]

  /** Brings a row's timestamp down to its bucket. */
  type RowValueMapper = RollupRowMapper
}
