/*
 * Adds two Int results, for use as a reduce function.
 */
package com.ibm.event.rollup

final class ResultReducer extends ((Int, Int) => Int) with Serializable {
  def apply(first: Int, second: Int): Int = first + second
}
