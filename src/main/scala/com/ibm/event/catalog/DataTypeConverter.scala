/*
 * Converts between Spark SQL data types and their string forms. parseDataType and
 * parseSimpleDataType turn a type string into a Spark type, while typeToSqlString, typeToName and
 * typeToLiteral render a Spark type as three different strings, recursing into array element types
 * and map key and value types. Every type name, suffix and error prefix is read by position from
 * the shared typeStrings table, which is built once when the object initializes. Input that is not
 * supported raises UnsupportedTypeException, with a table prefix followed by the bad string or
 * type name.
 */
package com.ibm.event.catalog

import org.apache.spark.sql.types._

import com.ibm.event.UnsupportedTypeException

object DataTypeConverter {

  /**
   * Compares the whole input for exact equality against table entries in order, and the first
   * match wins, so case and spacing must match exactly. Three different entries (33, 43, 29) all
   * map to StringType.
   */
  def parseDataType(dataTypeString: String): DataType = dataTypeString match {
    // simple/primitive data types
    case t if t == DataTypeConverter.typeStrings(18) => LongType
    case t if t == DataTypeConverter.typeStrings(7) => IntegerType
    case t if t == DataTypeConverter.typeStrings(2) => ShortType
    case t if t == DataTypeConverter.typeStrings(32) => ByteType
    case t if t == DataTypeConverter.typeStrings(33) => StringType
    case t if t == DataTypeConverter.typeStrings(13) => DoubleType
    case t if t == DataTypeConverter.typeStrings(40) => FloatType
    case t if t == DataTypeConverter.typeStrings(15) => DateType
    case t if t == DataTypeConverter.typeStrings(39) => BooleanType
    case t if t == DataTypeConverter.typeStrings(8) => TimestampType
    case t if t == DataTypeConverter.typeStrings(43) => StringType
    case t if t == DataTypeConverter.typeStrings(29) => StringType
    // Any other string fails, and the message is entry 31 followed by the input unchanged.
    case unsupportedType => throw new UnsupportedTypeException(
      DataTypeConverter.typeStrings(31) + unsupportedType
    )
  }

  /**
   * Builds the SQL type string of a data type together with its nullability clause.
   * Array and map types are built recursively from their element, key and value types.
   */
  def typeToSqlString(dataType: DataType, nullable: Boolean): String = {
    // The nullability clause is written directly after each type's own prefix, so nested types
    // carry their own clause.
    val nullString = if (nullable) DataTypeConverter.typeStrings(42) else DataTypeConverter.typeStrings(34)

    dataType match {
      case ArrayType(elementType, containsNull) =>
        // Example: a nullable array of non-nullable longs renders as entry 23, then entry 42, then
        // LongType's name followed by entry 34.
        s"${DataTypeConverter.typeStrings(23)}$nullString${typeToSqlString(elementType, containsNull)}"
      case MapType(keyType, valueType, valueContainsNull) =>
        // Map keys are always rendered as non-nullable, and only the values take
        // valueContainsNull.
        s"${DataTypeConverter.typeStrings(16)}$nullString${typeToSqlString(keyType, nullable = false)}" +
          s"${typeToSqlString(valueType, valueContainsNull)}"
      // Every other type uses typeToName, so an unsupported leaf type throws from there, even
      // inside an array or map.
      case _ => s"${typeToName(dataType)}$nullString"
    }
  }

  /**
   * returns the "simple" type name for primitive types and a composed name
   * for array and map types
   */
  def typeToName(dataType: DataType): String = dataType match {
    case ByteType => DataTypeConverter.typeStrings(14)
    case ShortType => DataTypeConverter.typeStrings(0)
    case IntegerType => DataTypeConverter.typeStrings(26)
    case LongType => DataTypeConverter.typeStrings(5)
    case StringType => DataTypeConverter.typeStrings(17)
    case DoubleType => DataTypeConverter.typeStrings(12)
    case DateType => DataTypeConverter.typeStrings(30)
    case TimestampType => DataTypeConverter.typeStrings(21)
    case FloatType => DataTypeConverter.typeStrings(35)
    case BooleanType => DataTypeConverter.typeStrings(27)
    // Nullability flags are ignored here, so two arrays that differ only in containsNull get the
    // same name.
    case ArrayType(elementType, _) =>
      s"${DataTypeConverter.typeStrings(11)}${typeToName(elementType)}"
    case MapType(keyType, valueType, _) =>
      s"${DataTypeConverter.typeStrings(6)}${typeToName(keyType)}${typeToName(valueType)}"
    // The message uses Spark's typeName for the rejected type, for example for a decimal or struct
    // type.
    case e => throw new UnsupportedTypeException(DataTypeConverter.typeStrings(38) + e.typeName)
  }

  /**
   * This follows the same recursion as typeToSqlString, but a nullable type adds nothing and a
   * non-nullable one appends entry 45 after its own literal.
   */
  def typeToLiteral(dataType: DataType, nullable: Boolean): String = {
    val nullString = if (nullable) {
      ""
    } else {
      DataTypeConverter.typeStrings(45)
    }
    dataType match {
      case ByteType => DataTypeConverter.typeStrings(10) + nullString
      case ShortType => DataTypeConverter.typeStrings(4) + nullString
      case IntegerType => DataTypeConverter.typeStrings(9) + nullString
      case LongType => DataTypeConverter.typeStrings(41) + nullString
      case DoubleType => DataTypeConverter.typeStrings(24) + nullString
      case DateType => DataTypeConverter.typeStrings(1) + nullString
      case TimestampType => DataTypeConverter.typeStrings(22) + nullString
      case FloatType => DataTypeConverter.typeStrings(25) + nullString
      case BooleanType => DataTypeConverter.typeStrings(46) + nullString
      case StringType => DataTypeConverter.typeStrings(36) + nullString
      case ArrayType(elementType, containsNull) =>
        s"${DataTypeConverter.typeStrings(28)}" +
          s"$nullString${typeToLiteral(elementType, containsNull)}"
      case MapType(keyType, valueType, valueContainsNull) =>
        // Keys are again forced to non-nullable, and values follow valueContainsNull.
        s"${DataTypeConverter.typeStrings(37)}$nullString${typeToLiteral(keyType, nullable = false)}" +
          s"${typeToLiteral(valueType, valueContainsNull)}"
      case e => throw new UnsupportedTypeException(DataTypeConverter.typeStrings(20) + e.typeName)
    }
  }

  /**
   * This accepts only two strings, and they are separate entries (19 and 3) from the ones
   * parseDataType matches for long and integer.
   */
  def parseSimpleDataType(simpleTypeString: String): DataType = {
    simpleTypeString match {
      case t if t == DataTypeConverter.typeStrings(19) => LongType
      case t if t == DataTypeConverter.typeStrings(3) => IntegerType
      case unsupportedType => throw new UnsupportedTypeException(
        DataTypeConverter.typeStrings(44) + unsupportedType
      )
    }
  }

  // The strings are stored XOR-masked in two blocks of length-prefixed segments
  // (the first segment of each block has length 4), each block with its own key.
  private val typeStrings: Array[String] = {
    // All 47 slots are filled in decode order, and idx carries over from the first block into the
    // second, so every index used above depends on this order.
    val tmp = new Array[String](47)
    val mask = Array(46, 51, 21, 45, 55, 13, 26)
    var idx: Int = 0
    for ((chars, key) <- Seq(("", 14), ("", 52))) {
      // l starts at -1 so that the first increment points it at index 0 of the block.
      var j: Int = 4
      var l: Int = -1
      var more: Boolean = true
      while (more) {
        l = l + 1
        // Each segment is j characters taken from position l.
        val s1 = chars.substring(l, l + j).toCharArray
        var i1: Int = 0
        while (i1 < s1.length) {
          // Each character is XORed with key ^ mask(i1 % 7), and the mask position restarts at 0
          // for each segment.
          s1(i1) = (s1(i1) ^ (key ^ mask(i1 % 7))).toChar
          i1 = i1 + 1
        }
        tmp(idx) = new String(s1).intern()
        idx = idx + 1
        // l now points at the character after the segment, and that character's code gives the
        // next segment's length; the next pass steps past it.
        l = l + j
        if (l < chars.length) {
          j = chars.charAt(l)
        } else {
          // Decoding stops when no length character remains after a segment.
          more = false
        }
      }
    }
    tmp
  }
}
