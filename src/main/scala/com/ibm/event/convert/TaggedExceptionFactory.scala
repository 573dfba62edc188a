/*
 * Factory and extractor for TaggedException, usable as a two-argument function; its toString
 * returns a name decoded once from an XOR-encoded string.
 */
package com.ibm.event.convert

object TaggedExceptionFactory extends ((String, Throwable) => TaggedException) with Serializable {

  // the name is stored encoded
  private val name: String = {
    val chars = "".toCharArray
    var index = 0
    while (index < chars.length) {
      // The key per character is 13 ^ mask(index), and it repeats every seven characters.
      chars(index) = (chars(index) ^ (13 ^ mask(index))).toChar
      index += 1
    }
    new String(chars).intern()
  }

  private final def mask(index: Int): Int = {
    (index % 7) match {
      case 0 => 123
      case 1 => 108
      case 2 => 59
      case 3 => 20
      case 4 => 83
      case 5 => 4
      case 6 => 51
    }
  }

  final override def toString = name

  /**
   * Both arguments have defaults: an empty label and, through None.orNull, a null origin.
   */
  def apply(
    label: String = "",
    origin: Throwable = None.orNull): TaggedException =
    new TaggedException(label, origin)

  def unapply(a: TaggedException): Option[(String, Throwable)] = {
    if (a eq null) scala.None
    else scala.Some((a.label, a.origin))
  }
}
