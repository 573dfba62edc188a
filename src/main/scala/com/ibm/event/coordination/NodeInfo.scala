package com.ibm.event.coordination

/**
 * A node of the store.
 */
case class NodeInfo(name: String, host: String, port: Int, root: Boolean)
