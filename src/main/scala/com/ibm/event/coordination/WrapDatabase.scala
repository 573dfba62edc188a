/*
 * Wraps a database entry together with the cluster schema's nodes and parent, both read at each
 * call.
 */
package com.ibm.event.coordination

import com.ibm.event.api.model.DatabaseEntry

final class WrapDatabase(schema: ClusterSchema) extends (DatabaseEntry => DatabaseObject) with Serializable {
  def apply(database: DatabaseEntry): DatabaseObject = new DatabaseWrapper(database, schema.getNodes, schema.getParent)
}
