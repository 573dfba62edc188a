/*
 * Returns a fixed prefix followed by the constructor's suffix through a serializable zero-argument
 * function; the prefix is computed once by XOR-ing each char with key and cycling masks.
 */
package org.apache.spark.sql.ibm.event

private class PrefixedLabel(suffix: String) extends (() => String) with Serializable {
  def apply(): String = PrefixedLabel.prefix + suffix
}

private object PrefixedLabel {
  private val prefix: String = {
    val cs = "".toCharArray; val key = 117
    val masks = Array(29, 56, 38, 30, 50, 46, 10)
    var i = 0; while (i < cs.length) { cs(i) = (cs(i) ^ (key ^ masks(i % 7))).toChar; i = i + 1 }
    new String(cs).intern()
  }
}
