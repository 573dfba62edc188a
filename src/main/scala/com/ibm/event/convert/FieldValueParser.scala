/*
 * Turns one schema field and its text value into a typed Spark value, choosing the conversion from
 * the field's DataType and returning null for empty text in a nullable field. Any failure inside
 * apply is caught: the shared valid flag is cleared, a message with the column index is logged
 * through the owner's session logger, and None is returned. The message texts come from a table
 * built once in the companion object.
 */
package com.ibm.event.convert

import java.text.{ParseException, SimpleDateFormat}

import org.apache.spark.sql.types._

import scala.runtime.BooleanRef

/**
 * The parser is a function over one (StructField, String) pair, so it can be applied to each pair
 * in turn; the valid flag belongs to the caller and is only ever set to false here, never reset.
 */
final class FieldValueParser(owner: ConversionContext, valid: BooleanRef, columnIndex: Int) extends (((StructField, String)) => Any) with Serializable {
  import FieldValueParser.messages

  def apply(schemaFieldAndStringValue: (StructField, String)): Any = {
    try {
      if (schemaFieldAndStringValue != null && schemaFieldAndStringValue._1 != null) {
        val (schemaField, stringValue) = schemaFieldAndStringValue
        val fieldName = schemaField.name
        val fieldNullable = schemaField.nullable
        // Only the exact empty string counts as empty, so " 5" still reaches the number parsers
        // and fails there; an empty value in a non-nullable field throws and ends up in the
        // handler below.
        if ("".equals(stringValue) && fieldNullable)
          return null
        if ("".equals(stringValue))
          throw new Exception(s"${messages(15)}$fieldName${messages(16)}$columnIndex${messages(18)}")
        schemaField.dataType match {
          // Each numeric case wraps the parser's exception in one that names the field and value;
          // for an IntegerType field, "42" gives 42, while "4.2" throws and the caller gets None.
          case IntegerType => try {
            return stringValue.toInt
          } catch {
            case exception: NumberFormatException =>
              throw new NumberFormatException(s"${messages(5)}$fieldName${messages(12)}$stringValue")
          }
          case ByteType => try {
            return stringValue.toByte
          } catch {
            case exception: NumberFormatException =>
              throw new NumberFormatException(s"${messages(6)}$fieldName${messages(14)}$stringValue")
          }
          case FloatType => try {
            return stringValue.toFloat
          } catch {
            case exception: NumberFormatException =>
              throw new NumberFormatException(s"${messages(10)}$fieldName${messages(14)}$stringValue")
          }
          case ShortType => try {
            return stringValue.toShort
          } catch {
            case exception: NumberFormatException =>
              throw new NumberFormatException(s"${messages(2)}$fieldName${messages(14)}$stringValue")
          }
          case DoubleType => try {
            return stringValue.toDouble
          } catch {
            case exception: NumberFormatException =>
              throw new NumberFormatException(s"${messages(0)}$fieldName${messages(14)}$stringValue")
          }
          case LongType => try {
            return stringValue.toLong
          } catch {
            case exception: NumberFormatException =>
              throw new NumberFormatException(s"${messages(9)}$fieldName${messages(14)}$stringValue")
          }
          case DateType => {
            // A new SimpleDateFormat is built on every call, using messages(17) as its pattern, so
            // no formatter instance is shared between calls.
            val sdf = new SimpleDateFormat(messages(17))
            try {
              return new java.sql.Date(sdf.parse(stringValue).getTime())
            }
            catch {
              case exception: ParseException =>
                throw new ParseException(s"${messages(3)}$fieldName${messages(1)}${sdf.toPattern()}${messages(14)}$stringValue", exception.getErrorOffset())
            }
          }
          // toBoolean accepts only "true" or "false", ignoring case; any other text throws
          // IllegalArgumentException.
          case BooleanType => try {
            return stringValue.toBoolean
          } catch {
            case exception: IllegalArgumentException =>
              throw new IllegalArgumentException(s"${messages(4)}$fieldName${messages(14)}$stringValue")
          }
          case StringType => return stringValue
          // Any type not matched above, such as TimestampType or DecimalType, is rejected here.
          case _ => throw new Exception(s"${messages(11)}$schemaFieldAndStringValue${messages(7)}$columnIndex")
        }
      } else {
        throw new Exception(s"${messages(11)}$schemaFieldAndStringValue${messages(7)}$columnIndex")
      }
    } catch {
      // This catches every Throwable, including the exceptions thrown above. A failure returns
      // None, which callers can tell apart from the null given for an empty nullable field.
      case exception: Throwable => {
        valid.elem = false
        owner.session().settings().logger().log(owner.session().settings().logLevel(), (List(s"${messages(13)}$columnIndex${messages(8)}") ++ exception.getMessage().split("\n")).mkString(""))
        None
      }
    }
  }
}
object FieldValueParser {
  // Each packed block holds length-prefixed chunks; the first chunk's length is given separately.
  private val messages: Array[String] = {
    // The table holds 19 slots, and the parser uses indices 0 to 18. Both unpack calls fill it in
    // order through the shared index.
    val output = new Array[String](19)
    var currentBufferMessageIndex = 0

    def decode(buffer: String, seed: Int): String = {
      val chars = buffer.toCharArray
      var currentOffset = 0
      while (currentOffset < chars.length) {
        // Each character is XORed with the seed combined with one of 7 keys, chosen by its
        // position, so applying the same step again restores the text.
        val key = currentOffset % 7 match {
          case 0 => 48
          case 1 => 10
          case 2 => 120
          case 3 => 67
          case 4 => 39
          case 5 => 12
          case _ => 51
        }
        chars(currentOffset) = (chars(currentOffset) ^ (seed ^ key)).toChar
        currentOffset = currentOffset + 1
      }
      new String(chars).intern()
    }

    def unpack(packed: String, firstLength: Int, seed: Int): Unit = {
      var start = 0
      var length = firstLength
      var finished = false
      while (!finished) {
        output(currentBufferMessageIndex) = decode(packed.substring(start, start + length), seed)
        currentBufferMessageIndex = currentBufferMessageIndex + 1
        val next = start + length
        if (next < packed.length) {
          length = packed.charAt(next)
          start = next + 1
        } else {
          finished = true
        }
      }
    }

    // The order of these calls decides which slots each call fills.
    unpack("", '\u001e', 61)
    unpack("", '\n', 124)
    output
  }
}
