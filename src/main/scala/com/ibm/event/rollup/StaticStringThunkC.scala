/*
 * Returns one fixed string on every call; the companion object derives it once, at first load, by
 * XOR-ing each literal character with a position-dependent key.
 */
package com.ibm.event.rollup

final class StaticStringThunkC(job: RollupContext) extends Function0[String] with Serializable {
  def apply(): String = {
    StaticStringThunkC.text
  }
}

object StaticStringThunkC {

  // decoded once from an obfuscated literal
  final private val text: String = {
    val chars = "".toCharArray
    var i = 0
    while (i < chars.length) {
      // The key cycles every 7 positions; for example, index 10 takes the case for 10 % 7 = 3.
      val key = (i % 7) match {
        case 0 => 45
        case 1 => 62
        case 2 => 8
        case 3 => 117
        case 4 => 67
        case 5 => 77
        case _ => 108
      }
      chars(i) = (chars(i) ^ (30 ^ key)).toChar
      i += 1
    }
    // Interning gives every caller the same canonical string.
    new String(chars).intern()
  }

}
