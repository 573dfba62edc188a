/*
 * The same root-node predicate, held for a session schema instead.
 */
package com.ibm.event.coordination

final class IsRootNodeSession(schema: SessionSchema) extends (NodeInfo => Boolean) with Serializable {
  def apply(node: NodeInfo): Boolean = node.root
}
