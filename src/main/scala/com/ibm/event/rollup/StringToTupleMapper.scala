package com.ibm.event.rollup

/**
 * Reads a sensor given as id:bound.
 */
final class StringToTupleMapper extends (String => (Int, Int)) with Serializable {
  def apply(sensor: String): (Int, Int) = {
    val Array(id, bound) = sensor.split(":")
    (id.trim.toInt, bound.trim.toInt)
  }
}
