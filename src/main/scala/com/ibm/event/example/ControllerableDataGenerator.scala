package com.ibm.event.example

import scala.util.Random

import org.apache.spark.sql.Row

/**
 * Generates the readings of one device for the rollup: rows of (timestamp, sum, count, device,
 * sensor, reading, value), one sensor after the other, a millisecond apart from a start time.
 * Each sensor is (its id, the bound of its readings).
 */
class ControllerableDataGenerator(device: Int, sensors: Seq[(Int, Int)]) extends Serializable {

  private val random = new Random(device)

  /** Generates count rows starting at the start time (milliseconds). */
  def generateRows(count: Int)(startTime: Long): Seq[Row] = (0 until count).map { i =>
    val (sensor, bound) = sensors(i % sensors.length)
    val reading = random.nextInt(bound).toLong
    Row(startTime + i, reading, 1L, device, sensor, reading, reading.toDouble / bound)
  }
}
