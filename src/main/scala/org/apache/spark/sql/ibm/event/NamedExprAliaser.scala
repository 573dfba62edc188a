/*
 * Pairs each expression with a named form of itself. A named expression is returned unchanged on
 * both sides. Any other expression is wrapped in an Alias carrying one fixed name that is decoded
 * once.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions._

private class NamedExprAliaser extends (Expression => (Expression, NamedExpression)) with Serializable {
  def apply(f: Expression): (Expression, NamedExpression) = f match {
    case ex: NamedExpression => (ex, ex)
    // The empty second argument list leaves exprId and the other Alias fields at Catalyst's
    // defaults.
    case ex => (ex, Alias(ex, NamedExprAliaser.aliasName)())
  }
}

private object NamedExprAliaser {
  private val aliasName: String = {
    val cs = "".toCharArray; val key = 29
    val masks = Array(96, 90, 11, 59, 42, 102, 61)
    var i = 0; while (i < cs.length) { cs(i) = (cs(i) ^ (key ^ masks(i % 7))).toChar; i = i + 1 }
    new String(cs).intern()
  }
}
