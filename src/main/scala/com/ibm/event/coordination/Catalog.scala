package com.ibm.event.coordination

import com.ibm.event.catalog.{IndexSpecification, ResolvedTableSchema, TableSchema}

/**
 * The table catalog of a schema source; the methods answer an error message, None on success.
 */
trait Catalog {
  def createTable(tableSchema: TableSchema): Option[String]

  def createTableWithIndex(tableSchema: TableSchema, indexSpecification: IndexSpecification): Option[String]

  def getTable(tableName: String): ResolvedTableSchema

  def dropTable(tableName: String): Option[String]

  def listTables: Seq[String]

  def database(name: String): DatabaseObject
}
