package com.ibm.event.coordination

import scala.collection.mutable

/**
 * Reads a node entry (its data is host:port:root) into the map of nodes.
 */
final class CollectNode(schema: SessionSchema, nodes: mutable.Map[String, NodeInfo], path: String)
    extends (String => Unit) with Serializable {
  def apply(child: String): Unit = {
    val Array(host, port, root) = new String(schema.getSession.getData(path + "/" + child), "UTF-8").trim.split(":")
    nodes(child) = NodeInfo(child, host, port.toInt, root.toBoolean)
  }
}
