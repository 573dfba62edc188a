/*
 * Stores a RemoteDatabase per child at slot current, then advances it; the array needs room for
 * every child.
 */
package com.ibm.event.coordination

import scala.runtime.IntRef

final class CollectDatabase(schema: SessionSchema, path: String, databases: Array[DatabaseObject], current: IntRef)
    extends (String => Unit) with Serializable {
  def apply(child: String): Unit = {
    databases(current.elem) = new RemoteDatabase(schema.getSession, schema.getPath, path + "/" + child, child)
    current.elem += 1
  }
}
