package com.ibm.event.coordination

/**
 * A database of a schema source, with the folder that holds it.
 */
trait DatabaseObject {
  def name: String

  def path: String
}
