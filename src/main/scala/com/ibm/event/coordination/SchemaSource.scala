package com.ibm.event.coordination

/**
 * Where the store's databases, nodes and catalog are read from.
 */
trait SchemaSource {
  def beginTransaction: Unit

  def commit: Unit

  def getConnection: Connection

  def getCatalog: Catalog

  def getRootNode: NodeInfo

  def getNodes: Array[NodeInfo]

  def getSchemaVersion: Long

  def loadDatabases: Array[DatabaseObject]

  def getDatabase(name: String): DatabaseObject

  def close: Unit
}
