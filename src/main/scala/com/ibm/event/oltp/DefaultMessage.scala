/*
 * Yields one fixed fallback text, computed once by XORing each char of a stored string with a
 * position-dependent mask, and returned by every DefaultMessage's apply.
 */
package com.ibm.event.oltp

final class DefaultMessage(owner: CreateTableWithIndexBody) extends (() => String) with Serializable {
  override def apply(): String = DefaultMessage.message
}

object DefaultMessage {
  // Decodes the obfuscated message text with a rotating XOR key.
  private final val message: String = {
    val value: String = ""
    val chars: Array[Char] = value.toCharArray
    val key: Int = 37
    var j: Int = 0
    while ( {
      j < chars.length
    }) {
      // The mask is 37 XOR a constant chosen by j % 7; for j = 0 that is 37 ^ 21 = 48.
      chars(j) = (chars(j) ^ (key ^ (j % 7 match {
        case 0 =>
          21
        case 1 =>
          59
        case 2 =>
          54
        case 3 =>
          79
        case 4 =>
          112
        case 5 =>
          118
        case _ =>
          86
      }))).asInstanceOf[Char]

      {
        j += 1
        j
      }
    }
    new String(chars).intern
  }
}
