/*
 * Defers reading job.partitionStats until called and returns that pair of longs as is.
 */
package com.ibm.event.rollup

final class PartitionStatsSupplier(context: JobContext, job: RollupContext) extends Function0[(Long, Long)] with Serializable {
  def apply(): (Long, Long) = {
    job.partitionStats
  }
}
