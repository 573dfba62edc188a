package com.ibm.event.coordination

import com.ibm.event.api.model.DatabaseEntry

/**
 * A database that a cluster schema lists, with the cluster's nodes.
 */
class DatabaseWrapper(database: DatabaseEntry, nodes: Array[NodeInfo], parent: Option[DatabaseSource])
    extends DatabaseObject {
  def name: String = database.name

  def path: String = database.path
}
