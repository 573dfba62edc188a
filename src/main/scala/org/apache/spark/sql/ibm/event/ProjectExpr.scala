/*
 * Pairs one Catalyst expression with the named expressions it projects.
 */
package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.{Expression, NamedExpression}

case class ProjectExpr(expression: Expression, namedExpressions: Seq[NamedExpression])
