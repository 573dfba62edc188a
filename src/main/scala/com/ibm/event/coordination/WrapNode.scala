/*
 * Copies a node entry's name, host, port and root flag into a NodeInfo.
 */
package com.ibm.event.coordination

import com.ibm.event.api.model.NodeEntry

final class WrapNode(schema: ClusterSchema) extends (NodeEntry => NodeInfo) with Serializable {
  def apply(node: NodeEntry): NodeInfo = NodeInfo(node.name, node.host, node.port, node.root)
}
