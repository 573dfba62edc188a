package com.ibm.event.coordination

/**
 * The connection of a schema source to the nodes of the store.
 */
trait Connection
