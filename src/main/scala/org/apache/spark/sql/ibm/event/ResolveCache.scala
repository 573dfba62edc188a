package org.apache.spark.sql.ibm.event

import scala.collection.mutable

/**
 * What a table's resolution keeps: the alias of each column by expression id.
 */
class ResolveCache extends Serializable {
  val columnAliases: mutable.Map[Long, (String, String)] = mutable.Map()
}
