/*
 * Produces count rows of random values, one per schema field in order, from one shared unseeded
 * generator, so runs differ.
 */
package com.ibm.event.example

import scala.util.Random

import org.apache.spark.sql.Row
import org.apache.spark.sql.types._

/**
 * Generates rows of random values that fit a schema's column types.
 */
object DataGenerator {

  private val random = new Random

  def generateRows(schema: StructType, count: Int): IndexedSeq[Row] =
    (0 until count).map(_ => Row.fromSeq(schema.fields.map(field => generateValue(field.dataType))))

  private def generateValue(dataType: DataType): Any = dataType match {
    case BooleanType => random.nextBoolean
    case ByteType => random.nextInt.toByte
    case ShortType => random.nextInt.toShort
    case IntegerType => random.nextInt
    case LongType => random.nextLong
    case FloatType => random.nextFloat
    case DoubleType => random.nextDouble
    // Strings are 0 to 9 alphanumeric characters long.
    case StringType => random.alphanumeric.take(random.nextInt(10)).mkString
    // Dates fall at midnight UTC on a day from 1 to 20000 days after the epoch.
    case DateType => new java.sql.Date((random.nextInt(20000) + 1) * 86400000L)
    // Any type not listed, such as a decimal or timestamp, stops generation with an exception.
    case other => throw new IllegalArgumentException(s"no values for type $other")
  }
}
