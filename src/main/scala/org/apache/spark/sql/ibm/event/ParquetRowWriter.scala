/*
 * Writes Spark rows to a single Parquet file and reads them back, for a fixed set of flat
 * primitive column types. messageType turns the Spark schema into a Parquet message type, and
 * RowWriteSupport sends each non-null field to the record consumer. read rebuilds schema-aware
 * rows field by field, matching fields by name. The companion also lowers Parquet's own logger to
 * warnings when it is first used.
 */
package org.apache.spark.sql.ibm.event

import java.util.logging.{Level, Logger}

import scala.collection.JavaConversions.mapAsJavaMap
import scala.collection.mutable.ArrayBuffer

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.Log
import org.apache.parquet.example.data.Group
import org.apache.parquet.hadoop.{ParquetReader, ParquetWriter}
import org.apache.parquet.hadoop.api.WriteSupport
import org.apache.parquet.hadoop.example.GroupReadSupport
import org.apache.parquet.io.api.{Binary, RecordConsumer}
import org.apache.parquet.schema.{MessageType, OriginalType, Type, Types}
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName
import org.apache.spark.sql.Row
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema
import org.apache.spark.sql.types._

/**
 * Writes rows of a schema into one Parquet file.
 */
class ParquetRowWriter(path: Path, schema: StructType, conf: Configuration) {

  /**
   * The ParquetWriter and its file are created as soon as this object is built. close must be
   * called to finish the file.
   */
  private val writer = new ParquetWriter[Row](path, conf, new ParquetRowWriter.RowWriteSupport(schema))

  def write(row: Row): Unit = writer.write(row)

  def close(): Unit = writer.close()
}

object ParquetRowWriter {

  // Parquet logs each file it writes to the console: keep only its warnings
  Class.forName(classOf[Log].getName)
  private val parquetLogger = Logger.getLogger(classOf[Log].getPackage.getName)
  parquetLogger.setLevel(Level.WARNING)

  /** The Parquet message type of a schema. */
  def messageType(schema: StructType): MessageType = {
    // Nullable fields become OPTIONAL and the rest REQUIRED. For example, a non-null LongType "id"
    // becomes a required int64 named id.
    val fields = schema.fields.map { field =>
      val repetition = if (field.nullable) Type.Repetition.OPTIONAL else Type.Repetition.REQUIRED
      val builder = field.dataType match {
        case BooleanType => Types.primitive(PrimitiveTypeName.BOOLEAN, repetition)
        // Byte and short values are stored as INT32 annotated INT_8 or INT_16, and read back
        // narrowed with toByte or toShort.
        case ByteType => Types.primitive(PrimitiveTypeName.INT32, repetition).as(OriginalType.INT_8)
        case ShortType => Types.primitive(PrimitiveTypeName.INT32, repetition).as(OriginalType.INT_16)
        case IntegerType => Types.primitive(PrimitiveTypeName.INT32, repetition)
        // Dates are stored as INT32 counts of days since the epoch.
        case DateType => Types.primitive(PrimitiveTypeName.INT32, repetition).as(OriginalType.DATE)
        case LongType => Types.primitive(PrimitiveTypeName.INT64, repetition)
        case FloatType => Types.primitive(PrimitiveTypeName.FLOAT, repetition)
        case DoubleType => Types.primitive(PrimitiveTypeName.DOUBLE, repetition)
        case StringType => Types.primitive(PrimitiveTypeName.BINARY, repetition).as(OriginalType.UTF8)
        // Decimal, timestamp, binary and nested types are not supported. Any of them fails with
        // the field's name.
        case other => throw new IllegalArgumentException(s"unsupported type $other of ${field.name}")
      }
      builder.named(field.name): Type
    }
    new MessageType("spark_schema", fields: _*)
  }

  private class RowWriteSupport(schema: StructType) extends WriteSupport[Row] {
    private var consumer: RecordConsumer = _

    override def init(configuration: Configuration): WriteSupport.WriteContext =
      // Besides the Parquet schema, the Spark schema JSON goes into the file metadata under the
      // key Spark's Parquet reader looks for.
      new WriteSupport.WriteContext(messageType(schema),
        Map("org.apache.spark.sql.parquet.row.metadata" -> schema.json))

    /**
     * Parquet hands over the consumer before the first write; write depends on it being set.
     */
    override def prepareForWrite(recordConsumer: RecordConsumer): Unit = consumer = recordConsumer

    override def write(row: Row): Unit = {
      consumer.startMessage()
      // A null field is left out of the record entirely, which is how an OPTIONAL column stores
      // null. The index i is the field's position, matching the order in messageType.
      for ((field, i) <- schema.fields.zipWithIndex if !row.isNullAt(i)) {
        consumer.startField(field.name, i)
        field.dataType match {
          case BooleanType => consumer.addBoolean(row.getBoolean(i))
          case ByteType => consumer.addInteger(row.getByte(i))
          case ShortType => consumer.addInteger(row.getShort(i))
          case IntegerType => consumer.addInteger(row.getInt(i))
          // Milliseconds are divided down to whole days. For example, a getTime of 3 × 86400000 +
          // 5 stores 3.
          case DateType => consumer.addInteger((row.getDate(i).getTime / 86400000L).toInt)
          case LongType => consumer.addLong(row.getLong(i))
          case FloatType => consumer.addFloat(row.getFloat(i))
          case DoubleType => consumer.addDouble(row.getDouble(i))
          // messageType already rejects other types when the writer is built, so this match needs
          // no further case.
          case StringType => consumer.addBinary(Binary.fromString(row.getString(i)))
        }
        consumer.endField(field.name, i)
      }
      consumer.endMessage()
    }
  }

  /** Reads the rows of a Parquet file in the given schema; each row knows its schema. */
  def read(path: Path, schema: StructType, conf: Configuration): Seq[Row] = {
    // Records are read as generic Parquet groups and converted one at a time. The reader is closed
    // even if a conversion fails.
    val reader = ParquetReader.builder(new GroupReadSupport, path).withConf(conf).build()
    val rows = ArrayBuffer[Row]()
    try {
      var group = reader.read()
      while (group != null) {
        // Each value is looked up by field name in schema order, so the file's column order does
        // not matter.
        rows += new GenericRowWithSchema(schema.fields.map(field => value(group, field)), schema)
        group = reader.read()
      }
    } finally reader.close()
    // Every row of the file is held in memory before it is returned.
    rows
  }

  private def value(group: Group, field: StructField): Any =
    // A field with no values in the record is read as null.
    if (group.getFieldRepetitionCount(field.name) == 0) null
    else field.dataType match {
      case BooleanType => group.getBoolean(field.name, 0)
      case ByteType => group.getInteger(field.name, 0).toByte
      case ShortType => group.getInteger(field.name, 0).toShort
      case IntegerType => group.getInteger(field.name, 0)
      // Multiplying by a Long literal keeps the millisecond value from overflowing Int. For
      // example, 3 days gives 259200000.
      case DateType => new java.sql.Date(group.getInteger(field.name, 0) * 86400000L)
      case LongType => group.getLong(field.name, 0)
      case FloatType => group.getFloat(field.name, 0)
      case DoubleType => group.getDouble(field.name, 0)
      case StringType => group.getString(field.name, 0)
    }
}
