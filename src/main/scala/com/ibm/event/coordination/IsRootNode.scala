/*
 * Tells whether a node is the root, as a serializable predicate.
 */
package com.ibm.event.coordination

final class IsRootNode(schema: ClusterSchema) extends (NodeInfo => Boolean) with Serializable {
  def apply(node: NodeInfo): Boolean = node.root
}
