/*
 * Appends the entry to the collection that the schema's getDatabases answers.
 */
package com.ibm.event.coordination

import com.ibm.event.api.model.DatabaseEntry

final class AddDatabase(schema: ClusterSchema) extends (DatabaseEntry => Unit) with Serializable {
  def apply(database: DatabaseEntry): Unit = schema.getDatabases += database
}
