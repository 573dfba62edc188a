package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Literal

/**
 * A literal paired with a boolean flag.
 *
 * @param getLiteral literal
 * @param getFlag boolean flag
 */
case class LiteralWithFlag(getLiteral: Literal, getFlag: Boolean) extends HasLiteralFlag
