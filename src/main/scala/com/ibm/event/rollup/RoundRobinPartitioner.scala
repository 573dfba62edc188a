/*
 * Assigns partitions in rotation from a shared counter, ignoring the key; starting at 0 with 3
 * partitions, it yields 1, 2, 0.
 */
package com.ibm.event.rollup

import scala.runtime.IntRef

final class RoundRobinPartitioner(job: RollupContext, counter: IntRef) extends Function1[String, Int] with Serializable {
  def apply(s: String): Int = {
    counter.elem = counter.elem + 1
    counter.elem % job.numPartitions
  }
}
