package org.apache.spark.sql.ibm.event

import org.apache.spark.sql.catalyst.expressions.Literal

/**
 * A literal with a flag.
 */
trait HasLiteralFlag {
  def getLiteral: Literal

  def getFlag: Boolean
}
