package com.ibm.event.catalog

import scala.util.parsing.combinator.RegexParsers

/**
 * The parser combinators that the catalog's clause parsers are built from.
 */
object ParserCombinators extends RegexParsers {

  val identifier: Parser[String] = """[A-Za-z_][A-Za-z0-9_]*""".r

  def keyword(word: String): Parser[String] = ("(?i)" + word + "\\b").r
}
