/*
 * Builds a label for one partition by placing the row count and partition number after two fixed
 * text pieces. The pieces come from a single packed literal in the companion object, split into
 * length-prefixed segments, with each segment XOR-transformed once at first load.
 */
package com.ibm.event.rollup

final class PartitionLabel(table: TableContext, partition: Int, count: Long) extends Function0[String] with Serializable {
  def apply(): String = {
    // count follows labels(0) and partition follows labels(1) in the result.
    new StringContext(PartitionLabel.labels(0), PartitionLabel.labels(1), "").s(count, partition)
  }
}

object PartitionLabel {

  // decoded once from an obfuscated, length-prefixed literal
  final private val labels: Array[String] = {
    val result = new Array[String](2)
    val packed = ""
    var count = 0
    // Only the first segment's length is written here; each later length is read from the
    // character just after the previous segment.
    var segment: Int = '\u0019'
    var pos = 0
    var more = true
    while (more) {
      val chars = packed.substring(pos, pos + segment).toCharArray
      var i = 0
      while (i < chars.length) {
        val key = (i % 7) match {
          case 0 => 111
          case 1 => 52
          case 2 => 107
          case 3 => 109
          case 4 => 40
          case 5 => 46
          case _ => 8
        }
        // As in the other label objects, the key repeats every 7 characters, so position 7 reuses
        // the case-0 key.
        chars(i) = (chars(i) ^ (50 ^ key)).toChar
        i += 1
      }
      result(count) = new String(chars).intern()
      count += 1
      pos += segment
      // When characters remain, the next one is a length prefix rather than data, so pos steps
      // past it.
      if (pos < packed.length) {
        segment = packed.charAt(pos)
        pos += 1
      } else more = false
    }
    result
  }

}
