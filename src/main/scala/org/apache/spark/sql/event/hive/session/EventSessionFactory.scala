/*
 * Each create call gets or builds a Hive-enabled Spark session on the given context and wraps it
 * for the database.
 */
package org.apache.spark.sql.event.hive.session

import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.ibm.event.EventSession

/**
 * Makes event sessions on a Hive-enabled Spark session.
 */
class EventSessionFactory(sc: SparkContext, databaseName: String) {
  def create: EventSession =
    new EventSession(SparkSession.builder.sparkContext(sc).enableHiveSupport().getOrCreate(), databaseName)
}
