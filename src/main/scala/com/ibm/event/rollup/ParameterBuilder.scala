package com.ibm.event.rollup

import com.ibm.event.example.ControllerableDataGenerator

/**
 * Builds the generator of one of the batch's devices.
 */
final class ParameterBuilder(batchSize: Int, sensors: Seq[(Int, Int)]) extends (Int => ControllerableDataGenerator) with Serializable {
  def apply(device: Int): ControllerableDataGenerator = new ControllerableDataGenerator(device, sensors)
}
