/*
 * Exception whose message is the label, with origin kept as its cause.
 */
package com.ibm.event.convert

case class ProcessingException(label: String, origin: Throwable)
  extends Exception(label, origin)
