/*
 * Builds a parser that requires a fixed token and then delegates to StringLiteralResult to produce
 * a single string. The token is decoded once, when the companion object initializes.
 */
package com.ibm.event.catalog

import ParserCombinators._

final class StringLiteralParser extends (() => Parser[String]) with Serializable {
  def apply(): Parser[String] = {
    literal(StringLiteralParser.literalToken) ~> new StringLiteralResult(this).apply()
  }
}

object StringLiteralParser {
  // the token is stored XOR-masked
  private val literalToken = {
    val arr = "".toCharArray
    val mask = Array(20, 26, 50, 37, 23, 85, 76)
    var idx: Int = 0
    var j: Int = arr.length
    while(idx < j) {
      // Each character is XORed with 109 ^ mask(idx % 7), cycling the 7-entry mask.
      arr(idx) = (arr(idx) ^ (109 ^ mask(idx % 7))).toChar
      idx += 1
    }
    new String(arr).intern()
  }
}
