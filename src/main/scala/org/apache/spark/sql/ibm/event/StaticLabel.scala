/*
 * Supplies one fixed string through a serializable zero-argument function; the companion computes
 * the text once using a per-char XOR of key and cycling masks.
 */
package org.apache.spark.sql.ibm.event

private class StaticLabel extends (() => String) with Serializable {
  def apply(): String = StaticLabel.text
}

private object StaticLabel {
  private val text: String = {
    val cs = "".toCharArray; val key = 78
    val masks = Array(10, 51, 88, 72, 57, 115, 36)
    var i = 0; while (i < cs.length) { cs(i) = (cs(i) ^ (key ^ masks(i % 7))).toChar; i = i + 1 }
    new String(cs).intern()
  }
}
