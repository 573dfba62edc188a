package com.ibm.event.coordination

import java.io.File

/**
 * A database kept in a session's path tree.
 */
class RemoteDatabase(session: Session, basePath: String, databasePath: String, val name: String)
    extends DatabaseObject {
  def path: String = new File(session.getHost, databasePath).getPath
}
