/*
 * Returns one fixed string on every call; the string is computed once, when the companion object
 * initialises, from a literal transformed character by character.
 */
package com.ibm.event.rollup

final class StaticStringThunkB(job: RollupContext) extends Function0[String] with Serializable {
  def apply(): String = {
    StaticStringThunkB.text
  }
}

object StaticStringThunkB {

  // decoded once from an obfuscated literal
  final private val text: String = {
    val chars = "".toCharArray
    var i = 0
    while (i < chars.length) {
      // Each character's key depends on its position mod 7, so the eighth character, at index 7,
      // reuses the case-0 key.
      val key = (i % 7) match {
        case 0 => 105
        case 1 => 86
        case 2 => 95
        case 3 => 76
        case 4 => 58
        case 5 => 117
        case _ => 93
      }
      chars(i) = (chars(i) ^ (55 ^ key)).toChar
      i += 1
    }
    // Interned so all callers share the same instance.
    new String(chars).intern()
  }

}
