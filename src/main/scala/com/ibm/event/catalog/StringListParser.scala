/*
 * Builds a parser that requires a fixed token and then delegates to StringListResult to produce a
 * list of strings. The token is decoded once, when the companion object initializes.
 */
package com.ibm.event.catalog

import ParserCombinators._

final class StringListParser extends (() => Parser[List[String]]) with Serializable {
  def apply(): Parser[List[String]] = {
    literal(StringListParser.listToken) ~> new StringListResult(this).apply()
  }
}

object StringListParser {
  // the token is stored XOR-masked
  private val listToken = {
    val arr = "".toCharArray
    val mask = Array(51, 2, 49, 24, 20, 125, 83)
    var idx: Int = 0
    var j: Int = arr.length
    while(idx < j) {
      // Each character is XORed with 92 ^ mask(idx % 7), cycling the 7-entry mask.
      arr(idx) = (arr(idx) ^ (92 ^ mask(idx % 7))).toChar
      idx += 1
    }
    new String(arr).intern()
  }
}
