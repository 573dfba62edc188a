package com.ibm.event.oltp

/**
 * The outcome of an insert: the number of rows written, or the error that stopped it.
 */
case class InsertResult(count: Int, error: Option[EventError] = None) {
  def failed(): Boolean = error.isDefined
}
