package com.ibm.event.convert

import java.util.logging.{Level, Logger}

/**
 * The settings of a load of CSV files: where the store is, who loads, how the inserts run,
 * and where the data is. schema names the database; each CSV file loads into the table of its name.
 */
class ConnectionSettings(
    val hostname: String,
    val user: String,
    val password: String,
    val maxConcurrentInserts: Int,
    val insertBatchSize: Int,
    val schema: String,
    val inputDataFolder: String,
    val schemaFolder: String,
    val stagingDataFolder: String,
    val separator: Char,
    val convertOnly: Boolean,
    val citibike: Boolean) extends Serializable {

  def logger(): Logger = Logger.getLogger(classOf[ConnectionSettings].getName)

  def logLevel(): Level = Level.WARNING
}
