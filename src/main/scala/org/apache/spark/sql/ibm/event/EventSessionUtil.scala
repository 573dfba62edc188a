package org.apache.spark.sql.ibm.event

import com.ibm.event.common.ConfigurationReader
import com.ibm.event.coordination.SessionSchema

/**
 * Helpers of event sessions.
 */
object EventSessionUtil {

  /** The schema version of the store's coordination tree. */
  def getSchemaVersion: Long = {
    val schema = new SessionSchema(ConfigurationReader.getStorageRoot, "")
    try schema.getSchemaVersion finally schema.close
  }
}
