package org.apache.spark.sql.source

/**
 * The provider that an event table scan is read through.
 */
class SourceProvider extends Serializable
