package com.ibm.event.coordination

/**
 * The connection kept in a session's path tree.
 */
class NodeStore(session: Session) extends Connection
