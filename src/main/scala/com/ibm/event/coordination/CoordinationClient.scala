package com.ibm.event.coordination

/**
 * A client of the coordination tree under the storage root, whose catalog lists the databases.
 */
class CoordinationClient(configuration: String) {
  private val session = new Session(configuration)

  val catalog: Catalog = new CatalogStore(session, new NodeStore(session))
}
