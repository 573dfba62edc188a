package com.ibm.event.convert

import java.util.regex.Pattern

import scala.runtime.BooleanRef

import org.apache.spark.sql.Row
import org.apache.spark.sql.types.StructType

/**
 * Turns the lines of a CSV file into rows of a table's schema, a parser per field.
 */
class ConversionContext(inserter: BatchInserter, schema: StructType) extends Serializable {

  private val valid = BooleanRef.create(true)

  def session(): BatchInserter = inserter

  /** Whether the line last converted was valid. */
  def isValid: Boolean = valid.elem

  def convert(line: String): Row = {
    valid.elem = true
    val values = line.split(Pattern.quote(inserter.settings().separator.toString), -1)
    Row.fromSeq(schema.fields.toSeq.zipAll(values, null, null).zipWithIndex.map {
      case (fieldAndValue, index) => new FieldValueParser(this, valid, index)(fieldAndValue)
    })
  }
}
