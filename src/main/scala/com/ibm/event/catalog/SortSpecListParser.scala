/*
 * Builds a parser that consumes a fixed leading token and then hands off to the SortSpecListResult
 * parser built from this instance, which produces the list of SortSpecification values.
 */
package com.ibm.event.catalog

import ParserCombinators._

final class SortSpecListParser(parent: SortSpecClauseParser)
    extends (() => Parser[List[SortSpecification]])
    with Serializable {

  def apply(): Parser[List[SortSpecification]] = {
    literal(SortSpecListParser.sortToken) ~> new SortSpecListResult(this).apply()
  }

}

object SortSpecListParser {

  // the token is stored XOR-masked
  private val sortToken = {
    val arr = "".toCharArray
    val mask = Array(25, 1, 47, 47, 87, 12, 69)
    var idx: Int = 0
    var j: Int = arr.length
    while(idx < j) {
      // Each character is XORed with 15 ^ mask(idx % 7), and the mask repeats every 7 characters.
      arr(idx) = (arr(idx) ^ (15 ^ mask(idx % 7))).toChar
      idx += 1
    }
    new String(arr).intern()
  }

}
