package com.ibm.event.coordination

/**
 * The database name used when a name resolves to no entry.
 */
final class DefaultName(schema: SessionSchema) extends (() => String) with Serializable {
  def apply(): String = "default"
}
