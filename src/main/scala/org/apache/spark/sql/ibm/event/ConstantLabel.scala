/*
 * Supplies one fixed string through a serializable zero-argument function; the companion builds
 * the text once, with the same per-char XOR of key and cycling masks.
 */
package org.apache.spark.sql.ibm.event

private class ConstantLabel extends (() => String) with Serializable {
  def apply(): String = ConstantLabel.text
}

private object ConstantLabel {
  private val text: String = {
    val cs = "".toCharArray; val key = 49
    val masks = Array(98, 95, 120, 7, 23, 56, 7)
    var i = 0; while (i < cs.length) { cs(i) = (cs(i) ^ (key ^ masks(i % 7))).toChar; i = i + 1 }
    new String(cs).intern()
  }
}
