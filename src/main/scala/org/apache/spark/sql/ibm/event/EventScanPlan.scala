/*
 * Defines a leaf logical plan for a scan of a named table through a source provider. Its output
 * columns and statistics come straight from the wrapped child plan. Its printed form joins the
 * provider class name, output and child with text pieces decoded once in a helper object.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.plans.logical.{LeafNode, LogicalPlan, Statistics}
import org.apache.spark.sql.source.SourceProvider

case class EventScanPlan(
    provider: SourceProvider,
    tableName: String,
    tableInfo: ResolveCache,
    child: LogicalPlan,
    partitions: Seq[Array[Byte]]) extends LeafNode {

  override def output: Seq[Attribute] = child.output

  /**
   * Pieces are used in the order 1, 0, 3, so the array must hold at least four entries.
   */
  override def toString: String =
    EventScanPlanText.texts(1) + provider.getClass.getName + EventScanPlanText.texts(0) +
      output + EventScanPlanText.texts(3) + child + ""

  override def simpleString: String = toString

  override def statistics: Statistics = child.statistics
}

private object EventScanPlanText {
  private val masks = Array(74, 39, 99, 57, 45, 92, 19)

  // Each packed piece after the first is preceded by its length as a single char.
  private def unpack(packed: String, firstLength: Int, key: Int): Seq[String] = {
    val pieces = scala.collection.mutable.ArrayBuffer[String]()
    var start = 0
    var length = firstLength
    var more = true
    // After each piece, the char that follows gives the next piece's length: firstLength 3 reads
    // indices 0–2, and a char with code 5 at index 3 makes the next piece cover indices 4–8.
    while (more) {
      val cs = packed.substring(start, start + length).toCharArray
      var i = 0; while (i < cs.length) { cs(i) = (cs(i) ^ (key ^ masks(i % 7))).toChar; i = i + 1 }
      pieces += new String(cs).intern()
      start += length
      if (start < packed.length) { length = packed.charAt(start); start += 1 } else more = false
    }
    pieces
  }

  /**
   * Concatenates the pieces of two packed strings, each XOR-ed with its own key, so indices
   * continue across both.
   */
  val texts: Array[String] = (unpack("", 30, 21) ++ unpack("", 14, 61)).toArray
}
