/*
 * Supplies one fixed string through a serializable zero-argument function; the companion computes
 * the text once using a per-char XOR of key and cycling masks.
 */
package org.apache.spark.sql.ibm.event

private class StoredLabel extends (() => String) with Serializable {
  def apply(): String = StoredLabel.text
}

private object StoredLabel {
  private val text: String = {
    val cs = "".toCharArray; val key = 5
    val masks = Array(99, 19, 14, 9, 77, 95, 119)
    var i = 0; while (i < cs.length) { cs(i) = (cs(i) ^ (key ^ masks(i % 7))).toChar; i = i + 1 }
    new String(cs).intern()
  }
}
