package com.ibm.event.oltp

import scala.collection.mutable.ArrayBuffer

/** Decodes string constants that are stored in encoded form. */
private object EncodedStrings {

  /** XORs every character with the key and a mask entry picked by its position. */
  def decode(chunk: String, key: Int, mask: Array[Int]): String = {
    val chars = chunk.toCharArray
    for (i <- chars.indices)
      chars(i) = (chars(i) ^ (key ^ mask(i % 7))).toChar
    new String(chars).intern()
  }

  /** Decodes a blob of length-prefixed chunks; the first chunk's length is given separately. */
  def decodeAll(blob: String, firstLength: Int, key: Int, mask: Array[Int]): Seq[String] = {
    val result = ArrayBuffer[String]()
    var pos = 0
    var length = firstLength
    var more = true
    while (more) {
      result += decode(blob.substring(pos, pos + length), key, mask)
      pos += length
      if (pos < blob.length) {
        length = blob.charAt(pos)
        pos += 1
      } else {
        more = false
      }
    }
    result
  }
}
