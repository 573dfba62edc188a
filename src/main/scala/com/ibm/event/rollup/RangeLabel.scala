package com.ibm.event.rollup

final class RangeLabel(context: RollupContext, start: Long, end: Long) extends Function0[String] with Serializable {
  def apply(): String = {
    new StringContext(RangeLabel.labels(1), RangeLabel.labels(0)).s(end - start)
  }
}

object RangeLabel {

  // decoded once from an obfuscated, length-prefixed literal
  final private val labels: Array[String] = {
    val result = new Array[String](2)
    val packed = ""
    var count = 0
    var segment: Int = '\u000f'
    var pos = 0
    var more = true
    while (more) {
      val chars = packed.substring(pos, pos + segment).toCharArray
      var i = 0
      while (i < chars.length) {
        val key = (i % 7) match {
          case 0 => 71
          case 1 => 105
          case 2 => 68
          case 3 => 104
          case 4 => 58
          case 5 => 98
          case _ => 29
        }
        chars(i) = (chars(i) ^ (88 ^ key)).toChar
        i += 1
      }
      result(count) = new String(chars).intern()
      count += 1
      pos += segment
      if (pos < packed.length) {
        segment = packed.charAt(pos)
        pos += 1
      } else more = false
    }
    result
  }
}
