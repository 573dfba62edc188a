/*
 * Serves schema data from an in-memory DatabaseSchema, with an optional DatabaseSource parent that
 * is asked for databases not held locally. The database list is copied once into a mutable buffer,
 * and getDatabase appends to it from the parent, so a later lookup of that name hits the local
 * copy. Transaction, catalog and connection calls always throw, and close does nothing.
 */
package com.ibm.event.coordination

import scala.collection.JavaConversions.asScalaBuffer
import scala.collection.mutable.ArrayBuffer

import com.ibm.event.api.model.DatabaseSchema

object ClusterSchema {
  private val messages = ConstantStrings.decode(5, '?', 51, 37, '@', Array(33, 104, 21, 64, 49, 8, 104))
}

class ClusterSchema(private val schema: DatabaseSchema, private val parent: Option[DatabaseSource]) extends SchemaSource {
  import ClusterSchema.messages

  def this(_shared: DatabaseSource) = this(_shared.getSchema, Some(_shared))

  private val databases = schema.getDatabasesList.to[ArrayBuffer]

  def getSchema = schema

  def getParent = parent

  def getDatabases = databases

  def getNodes: Array[NodeInfo] = getSchema.getNodesList.map(new WrapNode(this)).toArray

  def getSchemaVersion: Long = getSchema.getSchemaVersion

  def getRootNode: NodeInfo = getNodes.filter(new IsRootNode(this)).head
  
  def loadDatabases: Array[DatabaseObject] = {
    // The parent is read only while the local buffer is empty; once it holds any entry, this
    // branch is skipped.
    if (databases.length == 0 && parent.isDefined) {
      parent.get.getSchema.getDatabasesList().foreach(new AddDatabase(this)) 
    } 
    databases.map(new WrapDatabase(this)).toArray
  }

  private def findDatabase(name: String, throwException: Boolean): Option[DatabaseObject] = {
    val result = databases.find(new FindDatabase(this, name))

    if (result.isDefined) {
      Some(new DatabaseWrapper(result.get, getNodes, getParent))
    } else if (throwException) {
      throw new Exception(messages(2) + name);
    } else {
      None
    }
  }

  def getDatabase(name: String): DatabaseObject = {
    // With no parent, a miss throws at once; with a parent, a miss returns None so the parent can
    // be asked next.
    val result = findDatabase(name, parent.isEmpty)
    if (result.isDefined) {
      result.get
    } else {
      // we have a parent so try to load the database through it
      val database = parent.get.fetchDatabase(name)
      if (database.isDefined) {
        databases += database.get
      }

      // This second lookup throws if the parent had nothing, so callers get either a database or
      // an exception, never None.
      findDatabase(name, true).get
    }
  }

  def beginTransaction: Unit = throw new Exception(messages(1))

  def commit: Unit = throw new Exception(messages(4))

  def getCatalog: Catalog = throw new Exception(messages(0))

  def getConnection: Connection = throw new Exception(messages(3))

  def close: Unit = {}
}
