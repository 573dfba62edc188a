package com.ibm.event.oltp

import scala.collection.mutable.{ Map, Queue, Set }

import com.ibm.event.api._
import com.ibm.event.common.Logging

/**
 * Connection pool implementation for EventContext handles
 *
 * Note here 'Handle' in the class name stands for connection
 */

class ConnectionPool extends HandlePool with Logging {

  /**
   * Handle info holds the mapping relationship of a specific handle to its attributions: (database, partition number)
   */
  private val handleInfo: Map[Handle, (String, Int)] = Map()

  /**
   * 'Idle' handles are those available for next time acquiring
   * */
  val idleHandles: Map[(String, Int), Queue[Handle]] = Map()

  /**
   * 'Active' handles are those being acquired but not yet released
   * */
  private val activeHandles: Set[Handle] = Set()

  /**
   * @param db the database name
   * @param rangeID the partition number
   * @return the handle for event context by acquiring from the pool with specific database and partition number,
   *         new an event context if there is no available
   */
  def acquire(db: String, rangeID: Int): Handle = {
    this.synchronized {
      val idleQueue = idleHandles.getOrElse((db, rangeID), {
        // register an empty idle queue for this database and partition
        val queue = new Queue[Handle]
        idleHandles.put((db, rangeID), queue)
        queue
      })

      val handle: Handle = try {
        if (idleQueue.nonEmpty) idleQueue.dequeue()
        else {
          val handle = Handle.create(new HandleConfig(db, rangeID))
          handleInfo.put(handle, (db, rangeID))
          handle
        }
      } catch {
        case e: IllegalStateException =>
          throw e
      }

      if (!handle.isOpen) {
        try {
          handle.open
        } catch {
          case e: Throwable =>
            // release the handle's resources when it could not be opened
            handle.close
            handleInfo.remove(handle)
            throw e
        }
      }

      activeHandles += handle
      handle
    }
  }

  def tryAcquire(db: String, rangeID: Int): Option[Handle] = Some(acquire(db, rangeID))

  /**
   * @param handle the handle to give back to the pool
   */
  def release(handle: Handle): Unit = {
    this.synchronized {
      if (!activeHandles.contains(handle)) {
        throw new IllegalStateException("")
      }
      // remove from activehandles if release was called
      activeHandles -= handle

      handleInfo.get(handle) match {
        // enqueue the current available handle when release
        case Some(idx) => idleHandles(idx).enqueue(handle)
        case _ => logDebug(s":  ConnectionPool.release - $handle doesn't belong to the pool, closing it")
          handle.close
      }
    }
  }

  /**
   * @return total size of the pool, i.e. number of (active + idle) handles
   */
  def size: Int = handleInfo.size

  /**
   * clear the connection pool if needed
   */
  def clear: Unit = {
    this.synchronized {
      handleInfo.foreach(i => {
        val (h, (_, _)) = i
        h.close
      })
      handleInfo.clear()
      idleHandles.clear()
    }
  }

  /**
   * print and check the status of connection pool in terms of the activity of each handle.
   * It will print how many handles are being active and which handle is up or down.
   */
  override def toString: String = this.synchronized {
    s"${size} handles, ${activeHandles.size} active\n" +
      idleHandles.map(i => {

        val ((db, part), idleQueue) = i

        var idleStr = s"  ${db}, partition ${part}: ${idleQueue.size} inactive [ "

        idleStr = idleStr.concat(
          idleQueue.map("the handle" + _ + "is up and running.").mkString(", ")
        )

        idleStr = idleStr.concat(" ]")

        idleStr
      }).mkString("\n")
  }
}
