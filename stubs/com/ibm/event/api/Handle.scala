// Stand-in for the event store engine's connection handle: the engine is a server these machines lack.
// A handle opens only for a database that exists, as a named folder under the storage root.
package com.ibm.event.api

import java.io.File

import com.ibm.event.common.ConfigurationReader

class HandleConfig(val database: String, val rangeID: Int)

class Handle private (val config: HandleConfig) {
  private var opened = false

  private def databaseExists = config.database.nonEmpty && new File(ConfigurationReader.getStorageRoot, config.database).isDirectory

  /** Open while its database exists. */
  def isOpen: Boolean = opened && databaseExists

  def open: Unit = {
    if (!databaseExists)
      throw new IllegalStateException(s"database ${config.database} does not exist")
    opened = true
  }

  def close: Unit = opened = false
}

object Handle {
  def create(config: HandleConfig): Handle = new Handle(config)
}

/** A pool that hands out handles per database and shard. */
trait HandlePool {
  def acquire(db: String, rangeID: Int): Handle
  def release(handle: Handle): Unit
}

/** Stand-in for an engine session. */
trait Session
