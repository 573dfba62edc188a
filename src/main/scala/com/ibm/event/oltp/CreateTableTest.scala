/*
 * Runs one catalog check as a serializable no-argument function. It builds a table schema of four
 * non-nullable long columns and asks the suite's context to create it. It then reads the table
 * back and asserts that the stored base schema equals the one it sent. Every name and failure text
 * comes from the companion's string table, which is decoded once.
 */
package com.ibm.event.oltp

import com.ibm.event.catalog.TableSchema
import org.apache.spark.sql.types.{LongType, StructField, StructType}
import org.scalatest.Assertion

final class CreateTableTest(suite: CatalogTestSuite) extends Function0[Assertion] with Serializable {

  import suite._
  import CreateTableTest.strings

  override def apply(): Assertion = {
    val refSchema = TableSchema(strings(9),
      StructType(Seq(StructField(strings(10), LongType, nullable = false),
        StructField(strings(8), LongType, nullable = false),
        StructField(strings(2), LongType, nullable = false),
        StructField(strings(3), LongType, nullable = false)
      )),
      Seq(strings(5)),
      Seq(strings(5)))

    val result = context.createTable(refSchema)
    // An empty result from createTable means success; any value it holds is appended to the
    // failure text.
    assert(result.isEmpty, s"${strings(6)}${result.getOrElse(new CreateTableErrorMessage(this)())}")

    // Looks the table up by name and reduces it to its base schema before comparing it with
    // refSchema.
    val stmt = context.getTable(strings(13)).toBaseTableSchema
    assert(stmt == refSchema, s"${strings(12)}$stmt${strings(0)}$refSchema")
  }
}

object CreateTableTest {
  private val Keys = Array(65, 97, 82, 42, 46, 50, 18)

  // String table stored in two segments of length-prefixed chunks
  private val strings: Array[String] = {
    val table = new Array[String](16)
    val count = decodeSegment("", 12, 49, table, 0)
    decodeSegment("", 21, 11, table, count)
    table
  }

  /**
   * Fills table from index start and returns the next free index. For example, with firstLength 12
   * the first chunk covers positions 0 to 11. If the character at 12 has code 5, the next chunk
   * covers 13 to 17.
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
