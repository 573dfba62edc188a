/*
 * Parses one sort item into a SortSpecification: a bare or quoted column name, then optional
 * case-insensitive direction and nulls keywords.
 */
package com.ibm.event.catalog

import ParserCombinators._

/**
 * One sort specification: a column, then ASC or DESC and NULLS FIRST or NULLS LAST, each optional.
 */
final class SortSpecClauseParser extends (() => Parser[SortSpecification]) with Serializable {
  def apply(): Parser[SortSpecification] =
    (identifier | new StringLiteralParser().apply()) ~ opt(keyword("ASC") | keyword("DESC")) ~
      opt(keyword("NULLS") ~> (keyword("FIRST") | keyword("LAST"))) ^^ {
        case column ~ direction ~ nulls =>
          val descending = direction.exists(_.equalsIgnoreCase("DESC"))
          // Without a NULLS clause, nulls follow the direction: "c DESC" gives
          // DescendingNullsFirst, and a bare "c" gives AscendingNullsLast.
          val nullsFirst = nulls.map(_.equalsIgnoreCase("FIRST")).getOrElse(descending)
          SortSpecification(column, (descending, nullsFirst) match {
            case (false, true) => ColumnOrder.AscendingNullsFirst
            case (false, false) => ColumnOrder.AscendingNullsLast
            case (true, true) => ColumnOrder.DescendingNullsFirst
            case (true, false) => ColumnOrder.DescendingNullsLast
          })
      }
}
