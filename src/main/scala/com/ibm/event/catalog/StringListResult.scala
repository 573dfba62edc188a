package com.ibm.event.catalog

import ParserCombinators._

/**
 * A parenthesised, comma-separated list of string literals.
 */
final class StringListResult(parent: StringListParser) extends (() => Parser[List[String]]) with Serializable {
  def apply(): Parser[List[String]] = "(" ~> repsep(new StringLiteralParser().apply(), ",") <~ ")"
}
