/*
 * Drops a database when invoked, returning the call's optional error.
 */
package com.ibm.event.oltp

final class DropDatabaseAction(suite: CatalogTestSuite) extends (() => Option[EventError]) {

  def apply(): Option[EventError] = {
    EventContext.dropDatabase("")
  }

}
