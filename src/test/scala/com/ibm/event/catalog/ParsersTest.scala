/*
 * Checks the catalog's parsers through parseAll, which must consume the whole input. The string
 * parser undoes a doubled quote, and lists need parentheses with comma separators. A sort item
 * without an explicit null order takes one from its direction.
 */
package com.ibm.event.catalog

import org.junit.runner.RunWith
import org.scalatest.{FunSuite, Matchers}
import org.scalatest.junit.JUnitRunner

import ParserCombinators.parseAll

@RunWith(classOf[JUnitRunner])
class ParsersTest extends FunSuite with Matchers {

  test("a string literal, with a doubled quote inside") {
    parseAll(new StringLiteralParser().apply(), "'it''s here'").get shouldBe "it's here"
    parseAll(new StringLiteralParser().apply(), "'open").successful shouldBe false
  }

  test("a parenthesised list of string literals") {
    parseAll(new StringListParser().apply(), "( 'a', 'b c' )").get shouldBe List("a", "b c")
    parseAll(new StringListParser().apply(), "()").get shouldBe Nil
    // A trailing comma, or items with no comma between them, fail the whole list.
    parseAll(new StringListParser().apply(), "('a', )").successful shouldBe false
    parseAll(new StringListParser().apply(), "('a' 'b')").successful shouldBe false
  }

  test("a list of sort specifications, each column with its order") {
    val parser = new SortSpecListParser(new SortSpecClauseParser).apply()
    // Ascending defaults to nulls last and descending to nulls first. Keywords match in any case,
    // and a quoted column name may hold spaces.
    parseAll(parser, "(c1, c2 desc, c3 ASC NULLS FIRST, 'c 4' DESC NULLS LAST, c5 nulls last)").get shouldBe List(
      SortSpecification("c1", ColumnOrder.AscendingNullsLast),
      SortSpecification("c2", ColumnOrder.DescendingNullsFirst),
      SortSpecification("c3", ColumnOrder.AscendingNullsFirst),
      SortSpecification("c 4", ColumnOrder.DescendingNullsLast),
      SortSpecification("c5", ColumnOrder.AscendingNullsLast))
    // An unknown order word fails, and so does NULLS without FIRST or LAST.
    parseAll(parser, "(c1 SIDEWAYS)").successful shouldBe false
    parseAll(parser, "(c1 NULLS)").successful shouldBe false
    // A sort list without parentheses is rejected.
    parseAll(parser, "c1 ASC").successful shouldBe false
  }
}
