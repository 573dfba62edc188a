package com.ibm.event.catalog

import ParserCombinators._

/**
 * A single-quoted string literal; a quote inside it is written twice.
 */
final class StringLiteralResult(parent: StringLiteralParser) extends (() => Parser[String]) with Serializable {
  def apply(): Parser[String] = "'" ~> """([^']|'')*""".r <~ "'" ^^ (_.replace("''", "'"))
}
