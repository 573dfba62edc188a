/*
 * Wraps a string fixed at construction in a serializable thunk that returns it unchanged.
 */
package com.ibm.event.rollup

final class ConstantStringThunk(job: RollupContext, value: String) extends Function0[String] with Serializable {
  def apply(): String = {
    value
  }
}
