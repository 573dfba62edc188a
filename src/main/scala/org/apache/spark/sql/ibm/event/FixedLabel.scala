/*
 * Supplies one fixed string through a serializable zero-argument function; the companion computes
 * the text once using a per-char XOR of key and cycling masks.
 */
package org.apache.spark.sql.ibm.event

private class FixedLabel extends (() => String) with Serializable {
  def apply(): String = FixedLabel.text
}

private object FixedLabel {
  private val text: String = {
    val cs = "".toCharArray; val key = 99
    val masks = Array(4, 99, 29, 86, 72, 100, 26)
    var i = 0; while (i < cs.length) { cs(i) = (cs(i) ^ (key ^ masks(i % 7))).toChar; i = i + 1 }
    new String(cs).intern()
  }
}
