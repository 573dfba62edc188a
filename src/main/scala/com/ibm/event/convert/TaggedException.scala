package com.ibm.event.convert

/**
 * An exception of the loader, tagged with a label.
 */
class TaggedException(val label: String, val origin: Throwable) extends Exception(label, origin)
