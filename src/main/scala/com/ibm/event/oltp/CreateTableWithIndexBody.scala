/*
 * Runs one catalog check: it builds a schema of four non-nullable long columns and an index
 * specification on that same schema, and asks the suite's catalog to create both in one call. It
 * then reads the table back and asserts that the base schema matches, that there is exactly one
 * index, and that this index equals the one submitted. All names and assertion messages come from
 * the companion's string table through str, which is filled once when the companion object is
 * first used.
 */
package com.ibm.event.oltp

import org.apache.spark.sql.types.{LongType, StructField, StructType}
import org.scalatest.Assertion

import com.ibm.event.catalog.{ColumnOrder, IndexSpecification, SortSpecification, TableSchema}

/**
 * As a serializable () => Assertion, the body can be stored and invoked as a value, and each call
 * reruns the whole check against the catalog's current state.
 */
final class CreateTableWithIndexBody(suite: CatalogTestSuite) extends (() => Assertion) with Serializable {
  override def apply(): Assertion = {
    // the assertions report through the suite's own assertion helper
    import suite._

    // The last Seq repeats the entry of the one before it and adds str(1), the same entry the
    // index sorts on.
    val tableSchema = TableSchema(
      str(15),
      StructType(
        Seq(
          StructField(str(20), LongType, nullable = false),
          StructField(str(8), LongType, nullable = false),
          StructField(str(18), LongType, nullable = false),
          StructField(str(19), LongType, nullable = false))),
      Seq(str(2)),
      Seq(str(2), str(1)))

    // The index embeds the very schema object passed to createTableWithIndex, so the later
    // equality check also compares schemas.
    val indexSpec = IndexSpecification(
      str(7),
      tableSchema,
      Seq(str(2)),
      Seq(SortSpecification(str(1), ColumnOrder.AscendingNullsFirst)))

    val errorMessage = suite.catalog.createTableWithIndex(tableSchema, indexSpec)
    // The DefaultMessage text is used only when createTableWithIndex returned None, which is
    // exactly when this assertion passes.
    assert(errorMessage.isEmpty, StringContext(str(11), "").s(errorMessage.getOrElse(new DefaultMessage(this)())))

    // get table
    val table = suite.catalog.getTable(str(6))
    // Only the base-schema view of the stored table has to equal the submitted schema.
    val actualTableSchema = table.toBaseTableSchema
    assert(actualTableSchema == tableSchema,
      StringContext(str(0), str(22), "").s(actualTableSchema, tableSchema))

    // check index
    assert(table.tableIndexes.length == 1,
      StringContext(str(16), "").s(table.tableIndexes.length))

    // head is reached only after the previous assertion confirmed exactly one index; with none it
    // would throw.
    val actualIndexSpec = table.tableIndexes.head
    assert(actualIndexSpec == indexSpec,
      StringContext(str(5), str(17), "").s(actualIndexSpec, indexSpec))
  }

  /**
   * i must be in 0 to 22, the table's size; any other value throws ArrayIndexOutOfBoundsException.
   */
  @inline private[this] final def str(i: Int): String = CreateTableWithIndexBody.strings(i)
}

object CreateTableWithIndexBody {
  // Decodes the obfuscated string table: each entry is a length-prefixed block
  // XOR-ed with a rotating key, read first from one source string, then from a second.
  private final val strings: Array[String] = {
    // One slot per block read; j counts the filled slots.
    val decoded = new Array[String](23)
    var j: Int = 0
    var s: String = ""
    var sLen: Int = s.length
    var blockLen: Int = 29
    var k: Int = -1
    var i: Int = 95
    k += 1
    var block: String = s.substring(k, k + blockLen)
    var hash: Int = -1
    var running: Boolean = true
    while (running) {
      // hash is -1 while the first source is read and 0 after switching to the second; l fixes
      // which source this block came from.
      val l: Int = hash
      val chars: Array[Char] = block.toCharArray
      val m: Int = i
      var n: Int = 0
      while ( {
        n < chars.length
      }) {
        // Each char is XORed with m and a constant chosen by n % 7; at n = 9 with m = 95, 9 % 7 =
        // 2 gives the mask 95 ^ 63 = 96.
        chars(n) = (chars(n) ^ (m ^ (n % 7 match {
          case 0 =>
            103
          case 1 =>
            48
          case 2 =>
            63
          case 3 =>
            117
          case 4 =>
            8
          case 5 =>
            11
          case _ =>
            106
        }))).asInstanceOf[Char]

        {
          n += 1
          n
        }
      }
      val value: String = new String(chars).intern
      l match {
        // Blocks from the second source: reaching its end stops the loop.
        case 0 =>
          decoded(j) = value
          j += 1
          if ( {
            k += blockLen
            k
          } < sLen) {
            // The char after a block holds the next block's length as its code point.
            blockLen = s(k).asInstanceOf[Int]
            k += 1
            block = s.substring(k, k + blockLen)
          } else {
            running = false
          }
        case _ =>
          decoded(j) = value
          j += 1
          if ( {
            k += blockLen
            k
          } < sLen) {
            blockLen = s(k).asInstanceOf[Int]
            i = 95
            k += 1
            block = s.substring(k, k + blockLen)
          } else {
            // End of the first source: restart on the second with key 91 and a first block of
            // length 2, and set hash to 0 so later blocks take the case 0 branch.
            s = ""
            sLen = s.length
            blockLen = 2
            k = -1
            i = 91
            hash = 0
            k += 1
            block = s.substring(k, k + blockLen)
          }
      }
    }
    decoded
  }
}
