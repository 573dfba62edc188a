/*
 * Prints the partition number a future yields. This runs on the global execution context and only
 * if the future succeeds.
 */
package com.ibm.event.rollup

import scala.concurrent.{ExecutionContext, Future}

final class TaskLogger extends (Future[Int] => Unit) with Serializable {
  def apply(task: Future[Int]): Unit =
    task.foreach(partition => println(s"partition $partition generated"))(ExecutionContext.global)
}
