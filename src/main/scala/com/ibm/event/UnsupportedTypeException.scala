package com.ibm.event

/**
 * Thrown when a data type has no counterpart in the event store.
 */
class UnsupportedTypeException(s: String) extends Exception(s)
