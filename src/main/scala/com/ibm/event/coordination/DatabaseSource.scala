package com.ibm.event.coordination

import com.ibm.event.api.model.{DatabaseEntry, DatabaseSchema}

/**
 * The parent of a cluster schema, handed in by its caller: the schema it shares and the databases it can fetch.
 */
trait DatabaseSource {
  def getSchema: DatabaseSchema

  def fetchDatabase(name: String): Option[DatabaseEntry]
}
