/*
 * Exception that passes its label and origin to Exception as message and cause.
 */
package com.ibm.event.convert

case class ValidationException(label: String, origin: Throwable)
  extends Exception(label, origin)
