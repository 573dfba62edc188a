/*
 * Checks that the suite's catalog creates a table and its index in one call and stores both
 * unchanged. apply builds a schema of four non-nullable Long columns and an index over it. It
 * calls createTableWithIndex, then reads the table back and compares the stored schema and its
 * single index with what it built.
 */
package com.ibm.event.oltp

import com.ibm.event.catalog.ColumnOrder.DescendingNullsLast
import com.ibm.event.catalog.{IndexSpecification, SortSpecification, TableSchema}
import org.apache.spark.sql.types.{LongType, StructField, StructType}
import org.scalatest.Assertion

private final class CreateTableWithIndexCheck(suite: CatalogTestSuite)
    extends (() => Assertion) {

  import CreateTableWithIndexCheck.{fallbackMessage, strings}

  def apply(): Assertion = {

    val tableSchema = TableSchema(
      strings(14),
      StructType(
        Array(StructField(strings(7), LongType, false),
              StructField(strings(0), LongType, false),
              StructField(strings(15), LongType, false),
              StructField(strings(21), LongType, false))),
      Seq(strings(6)),
      Seq(strings(6), strings(16))
    )

    val indexSpec = IndexSpecification(
      strings(12),
      tableSchema,
      Seq(strings(6)),
      Seq(SortSpecification(strings(16), DescendingNullsLast)),
      Seq(strings(10))
    )

    val result: Option[String] =
      suite.catalog.createTableWithIndex(tableSchema, indexSpec)
    // The call returns None on success and Some(message) on failure; the message, or
    // fallbackMessage when there is none, goes into the failure text.
    suite.assert(result.isEmpty,
                 s"${strings(22)}${result
                   .getOrElse(fallbackMessage)}")

    // The lookup uses strings(8), not the schema's name entry strings(14).
    val table = suite.catalog.getTable(strings(8))
    val storedTableSchema = table.toBaseTableSchema
    suite.assert(
      storedTableSchema == tableSchema,
      s"${strings(23)}$storedTableSchema${strings(18)}$tableSchema"
    )

    val storedIndexSpecs = table.tableIndexes
    // Requiring exactly one index first means head below never runs on an empty sequence.
    suite.assert(storedIndexSpecs.length == 1,
                 s"${strings(19)}${table.tableIndexes.length}")
    val storedIndexSpec =
      table.tableIndexes.head
    suite.assert(
      storedIndexSpec == indexSpec,
      s"${strings(13)}$storedIndexSpec${strings(2)}$indexSpec"
    )
  }
}

private object CreateTableWithIndexCheck {

  /**
   * Seven entries, matching the i % 7 position cycle in EncodedStrings.decode.
   */
  private val mask = Array(13, 33, 62, 41, 19, 110, 111)

  /**
   * The two decoded sequences are concatenated, so indexes run through the first one and then the
   * second.
   */
  private val strings: Seq[String] =
    EncodedStrings.decodeAll("", 2, 18, mask) ++
      EncodedStrings.decodeAll("", 14, 27, mask)

  private val fallbackMessage: String =
    EncodedStrings.decode("", 20, Array(70, 66, 122, 122, 4, 117, 4))
}
