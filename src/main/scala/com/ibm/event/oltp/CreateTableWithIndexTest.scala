/*
 * Runs one catalog check as a serializable no-argument function. It creates a table of four
 * non-nullable long columns together with an index on one column. It then reads the table back and
 * asserts three things: the base schema matches, exactly one index exists and that index equals
 * the one sent. Names and failure texts come from the companion's string table, which is decoded
 * once.
 */
package com.ibm.event.oltp

import com.ibm.event.catalog.{IndexSpecification, TableSchema}
import org.apache.spark.sql.types.{LongType, StructField, StructType}
import org.scalatest.Assertion

final class CreateTableWithIndexTest(suite: CatalogTestSuite) extends Function0[Assertion] with Serializable {

  import suite._
  import CreateTableWithIndexTest.strings

  override def apply(): Assertion = {
    val refSchema = TableSchema(strings(18),
      StructType(Seq(StructField(strings(14), LongType, nullable = false),
        StructField(strings(20), LongType, nullable = false),
        StructField(strings(15), LongType, nullable = false),
        StructField(strings(21), LongType, nullable = false)
      )),
      Seq(strings(16)),
      Seq(strings(16)))

    // The index refers to the same schema object and key column, so the equality check at the end
    // compares against exactly what was sent.
    val refIndexSpec = IndexSpecification(strings(10), refSchema, Seq(strings(16)))

    val result = context.createTableWithIndex(refSchema, refIndexSpec)
    assert(result.isEmpty, s"${strings(7)}${result.getOrElse(new CreateTableWithIndexErrorMessage(this)())}")

    val table = context.getTable(strings(12))

    val stmt = table.toBaseTableSchema
    assert(stmt == refSchema, s"${strings(17)}$stmt${strings(6)}$refSchema")

    // Checks the index count first, so that head below cannot fail on an empty list.
    assert(table.tableIndexes.length == 1, s"${strings(2)}${table.tableIndexes.length}")

    val stmt2 = table.tableIndexes.head
    assert(stmt2 == refIndexSpec, s"${strings(3)}$stmt2${strings(1)}$refIndexSpec")
  }
}

object CreateTableWithIndexTest {
  private val Keys = Array(95, 91, 27, 80, 36, 9, 95)

  // String table stored in two segments of length-prefixed chunks
  private val strings: Array[String] = {
    val table = new Array[String](22)
    val count = decodeSegment("", 7, 111, table, 0)
    decodeSegment("", 2, 126, table, count)
    table
  }

  /**
   * Fills table from index start and returns the next free index, which is where the second
   * segment begins. Each chunk after the first takes its length from the code of the single
   * character in front of it.
   */
  private def decodeSegment(source: String, firstLength: Int, seed: Int, table: Array[String], start: Int): Int = {
    var count = start
    var pos = 0
    var length = firstLength
    var more = true
    while (more) {
      table(count) = decode(source.substring(pos, pos + length), seed)
      count += 1
      pos += length
      if (pos < source.length) {
        length = source.charAt(pos)
        pos += 1
      } else {
        more = false
      }
    }
    count
  }

  /**
   * XORs each character with seed and with Keys(i % 7), then interns the result.
   */
  private def decode(chunk: String, seed: Int): String = {
    val chars = chunk.toCharArray
    for (i <- chars.indices) chars(i) = (chars(i) ^ seed ^ Keys(i % 7)).toChar
    new String(chars).intern()
  }
}
