package com.ibm.event.oltp

/**
 * An error that the event store answers with.
 */
case class EventError(errStr: String)
