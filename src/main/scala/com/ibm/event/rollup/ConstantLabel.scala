/*
 * Returns the same string on every call; the string is built once, when the companion object first
 * loads, by XOR-ing each character of a literal.
 */
package com.ibm.event.rollup

final class ConstantLabel(context: RollupContext) extends Function0[String] with Serializable {
  def apply(): String = {
    ConstantLabel.text
  }
}

object ConstantLabel {

  // decoded once from an obfuscated literal
  final private val text: String = {
    val chars = "".toCharArray
    var i = 0
    while (i < chars.length) {
      // The key cycles with period 7 over character positions, so index 9 uses the case for 9 % 7
      // = 2.
      val key = (i % 7) match {
        case 0 => 27
        case 1 => 86
        case 2 => 10
        case 3 => 68
        case 4 => 88
        case 5 => 3
        case _ => 93
      }
      chars(i) = (chars(i) ^ (62 ^ key)).toChar
      i += 1
    }
    // Interning lets every caller share one canonical instance.
    new String(chars).intern()
  }

}
