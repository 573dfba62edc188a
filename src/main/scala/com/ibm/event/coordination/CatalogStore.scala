/*
 * Keeps each table's resolved schema, Java-serialized, as the data of a top-level path in the
 * session. Creating, reading, dropping and listing tables map directly onto the session's path
 * operations.
 */
package com.ibm.event.coordination

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream}

import scala.collection.JavaConversions.asScalaBuffer

import com.ibm.event.catalog.{IndexSpecification, ResolvedTableSchema, TableSchema}

/**
 * The catalog kept in a session's path tree: an entry per child path, holding its table definition.
 */
class CatalogStore(session: Session, nodeStore: NodeStore) extends Catalog {

  def createTable(tableSchema: TableSchema): Option[String] = store(ResolvedTableSchema(tableSchema))

  def createTableWithIndex(tableSchema: TableSchema, indexSpecification: IndexSpecification): Option[String] =
    store(ResolvedTableSchema(tableSchema, Seq(indexSpecification)))

  /**
   * Session.create fails when the path exists, so a second create of the same name keeps the first
   * definition and answers an error.
   */
  private def store(table: ResolvedTableSchema): Option[String] = {
    val bytes = new ByteArrayOutputStream
    val out = new ObjectOutputStream(bytes)
    out.writeObject(table)
    out.close()
    if (session.create("/" + table.tableName, bytes.toByteArray)) None
    else Some(s"table ${table.tableName} exists already")
  }

  /**
   * Throws rather than answering an error; the bytes read back are cast to ResolvedTableSchema.
   */
  def getTable(tableName: String): ResolvedTableSchema = {
    if (!holds(tableName)) throw new NoSuchElementException(s"table $tableName does not exist")
    val in = new ObjectInputStream(new ByteArrayInputStream(session.getData("/" + tableName)))
    try in.readObject.asInstanceOf[ResolvedTableSchema] finally in.close()
  }

  def dropTable(tableName: String): Option[String] =
    if (holds(tableName)) { session.delete("/" + tableName); None }
    else Some(s"table $tableName does not exist")

  /** A table has a name: the empty one is the catalog's own path. */
  private def holds(tableName: String) = tableName.nonEmpty && session.exists("/" + tableName)

  /**
   * The session answers child folder names sorted, so the list is in name order.
   */
  def listTables: Seq[String] = session.getChildren("/")

  def database(name: String): DatabaseObject = new RemoteDatabase(session, "", "/" + name, name)
}
