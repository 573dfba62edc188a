/*
 * Returns a string computed once in the companion object, passed through the s interpolator with
 * no arguments, so any standard escape sequences in it are processed.
 */
package com.ibm.event.rollup

final class StaticStringThunkD extends Function0[String] with Serializable {
  def apply(): String = {
    new StringContext(StaticStringThunkD.text).s()
  }
}

object StaticStringThunkD {

  // decoded once from an obfuscated literal
  final private val text: String = {
    val chars = "".toCharArray
    var i = 0
    while (i < chars.length) {
      // Keys repeat every 7 characters; index 12 uses the case for 12 % 7 = 5.
      val key = (i % 7) match {
        case 0 => 98
        case 1 => 50
        case 2 => 126
        case 3 => 22
        case 4 => 124
        case 5 => 90
        case _ => 42
      }
      chars(i) = (chars(i) ^ (12 ^ key)).toChar
      i += 1
    }
    // Interned once so later calls reuse one instance.
    new String(chars).intern()
  }

}
