package com.ibm.event.common

import java.io.File

/**
 * The client's settings: the user, password and endpoints of the event store, and the storage
 * root under which the store keeps its databases (system property event.storage.root).
 */
object ConfigurationReader {

  private var eventUser: String = null
  private var eventPassword: String = null
  private var connectionEndpoints: String = null

  def setEventUser(user: String): Unit = eventUser = user

  def setEventPassword(password: String): Unit = eventPassword = password

  def setConnectionEndpoints(endpoints: String): Unit = connectionEndpoints = endpoints

  def getStorageRoot: String = System.getProperty("event.storage.root",
    new File(System.getProperty("java.io.tmpdir"), "eventstore").getPath)
}
