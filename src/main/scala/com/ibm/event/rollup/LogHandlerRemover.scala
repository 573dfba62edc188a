/*
 * Detaches each given handler from the logger it was built with.
 */
package com.ibm.event.rollup

import java.util.logging.{Handler, Logger}

final class LogHandlerRemover(logger: Logger) extends (Handler => Unit) with Serializable {
  def apply(handler: Handler): Unit = logger.removeHandler(handler)
}
