/*
 * Creates a database named by the companion's decoded dbName, running EventContext.createDatabase
 * through the suite.
 */
package com.ibm.event.oltp

private final class DatabaseSetup(suite: CatalogTestSuite) extends (() => Unit) {

  def apply(): Unit = {
    suite.run(EventContext.createDatabase(DatabaseSetup.dbName))
  }
}

private object DatabaseSetup {

  val dbName: String = EncodedStrings.decode("", 52, Array(93, 75, 81, 14, 48, 100, 4))
}
