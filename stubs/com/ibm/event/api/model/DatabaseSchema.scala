// Stand-in for the engine's cluster schema message: the databases and nodes that a cluster lists.
package com.ibm.event.api.model

class DatabaseEntry(val name: String, val path: String)

class NodeEntry(val name: String, val host: String, val port: Int, val root: Boolean)

class DatabaseSchema(databases: java.util.List[DatabaseEntry], nodes: java.util.List[NodeEntry], version: Long) {
  def getDatabasesList(): java.util.List[DatabaseEntry] = databases
  def getNodesList: java.util.List[NodeEntry] = nodes
  def getSchemaVersion: Long = version
}
