package com.ibm.event.rollup

/**
 * Helper class to prepend a prefix and a dot to a string.
 */
@SerialVersionUID(0L)
private[rollup] final class PrefixedNameJoiner(prefix: String) extends Function1[String, String] with Serializable {

  override final def apply(s: String): String = prefix + "." + s

}
