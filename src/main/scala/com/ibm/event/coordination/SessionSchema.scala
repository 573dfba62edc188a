package com.ibm.event.coordination

import scala.collection.JavaConversions.asScalaBuffer
import scala.runtime.IntRef

import org.apache.log4j.Logger

object SessionSchema {

  private val messages = ConstantStrings.decode(7, '\u001d', 86, 67, '\u000e', Array(40, 91, 38, 127, 118, 101, 64))
}

class SessionSchema(private val host: String, private val path: String) extends SchemaSource {
  import SessionSchema.messages
  import ConstantStrings.instance.{ getNodesPath, getSeparator, getTransactionPath, getDatabasesPath }
  private val log = Logger.getLogger(getClass.getName)

  private var session: Session = new Session(host)

  private val nodeStore: NodeStore = new NodeStore(getSession)

  private val catalogStore: CatalogStore = new CatalogStore(getSession, getNodeStore)

  def getHost = host

  def getPath = path

  private def getLog = log

  def getSession = session

  private def setSession(_session: Session) = session = _session

  private def getNodeStore = nodeStore

  private def getCatalogStore = catalogStore

  def ensureOpen: Unit = {
    if (getSession == null) { getLog.trace(messages(0)); throw new Exception(messages(6)) }
  }

  def beginTransaction: Unit = {
    ensureOpen

    if (getSession.exists(getTransactionPath)) {
      getSession.startTransaction(getTransactionPath)
    }
  }

  def commit: Unit = {
    ensureOpen

    if (getSession.exists(getTransactionPath)) {
      getSession.commitTransaction(getTransactionPath)
    }
  }

  def getConnection: Connection = { ensureOpen; getNodeStore }

  def getRootNode: NodeInfo = getNodes.filter(new IsRootNodeSession(this)).head

  def getNodes: Array[NodeInfo] = {
    loadNodes.values.toArray
  }

  def getSchemaVersion: Long = 0L

  private def loadNodes = {
    ensureOpen
    val nodes = scala.collection.mutable.Map[String, NodeInfo]()
    val path = getPath + getNodesPath
    val exists = getSession.exists(path)
    if (exists) {
      val children = getSession.getChildren(path)
      asScalaBuffer(children).foreach(new CollectNode(this, nodes, path))
    }

    nodes
  }

  def getCatalog: Catalog = { ensureOpen; getCatalogStore }

  def loadDatabases: Array[DatabaseObject] = {
    ensureOpen
    val path = getPath + getDatabasesPath

    if (getSession.exists(path)) {
      val children = getSession.getChildren(path)
      val databases = new Array[DatabaseObject](children.size)
      val current = IntRef.create(0)
      asScalaBuffer(children).foreach(new CollectDatabase(this, path, databases, current))
      databases
    } else {
      getLog.trace(messages(1))
      new Array[DatabaseObject](0)
    }
  }

  def getDatabase(name: String): DatabaseObject = {
    ensureOpen
    val database = new NameResolver().resolve(getSession, getPath + getDatabasesPath, name).getOrElse(new DefaultName(this).apply())

    val databasePath = getPath + getDatabasesPath + getSeparator + database

    if (getSession.exists(databasePath)) {
      new RemoteDatabase(getSession, getPath, databasePath, name)
    } else {
      getLog.trace(messages(3) + name + messages(2) + database)
      throw new Exception(messages(4) + name + messages(5) + databasePath)
    }
  }

  def close: Unit = {
    if (getSession != null) {
      getSession.close()
      setSession(null)
    }
  }

}
