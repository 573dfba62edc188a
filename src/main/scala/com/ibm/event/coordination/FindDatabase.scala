/*
 * Matches an entry whose name equals the given name exactly, case included.
 */
package com.ibm.event.coordination

import com.ibm.event.api.model.DatabaseEntry

final class FindDatabase(schema: ClusterSchema, name: String) extends (DatabaseEntry => Boolean) with Serializable {
  def apply(database: DatabaseEntry): Boolean = database.name == name
}
