package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.types.DataType

import com.ibm.event.catalog.DataTypeConverter

/**
 * Maps Spark column types to the event store's.
 */
class ColumnContext extends Serializable {
  object typeMapping extends Serializable {
    def columnType(dataType: DataType, nullable: Boolean): String = DataTypeConverter.typeToSqlString(dataType, nullable)
  }
}
