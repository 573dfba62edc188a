package com.ibm.event.coordination

import scala.collection.JavaConversions.asScalaBuffer

import com.ibm.event.common.ConfigurationReader

/**
 * Resolves a database name to the entry that holds it, ignoring case.
 */
class NameResolver {
  def configuration: String = ConfigurationReader.getStorageRoot

  def resolve(session: Session, path: String, name: String): Option[String] =
    if (session.exists(path)) session.getChildren(path).find(_.equalsIgnoreCase(name)) else None
}
