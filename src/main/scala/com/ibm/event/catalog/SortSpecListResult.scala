package com.ibm.event.catalog

import ParserCombinators._

/**
 * A parenthesised, comma-separated list of sort specifications.
 */
final class SortSpecListResult(parent: SortSpecListParser) extends (() => Parser[List[SortSpecification]]) with Serializable {
  def apply(): Parser[List[SortSpecification]] = "(" ~> repsep(new SortSpecClauseParser().apply(), ",") <~ ")"
}
