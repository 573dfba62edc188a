/*
 * Supplies one fixed string through a serializable zero-argument function; the companion computes
 * the text once using a per-char XOR of key and cycling masks.
 */
package org.apache.spark.sql.ibm.event

private class PresetLabel extends (() => String) with Serializable {
  def apply(): String = PresetLabel.text
}

private object PresetLabel {
  private val text: String = {
    val cs = "".toCharArray; val key = 80
    val masks = Array(64, 26, 21, 46, 54, 77, 120)
    var i = 0; while (i < cs.length) { cs(i) = (cs(i) ^ (key ^ masks(i % 7))).toChar; i = i + 1 }
    new String(cs).intern()
  }
}
