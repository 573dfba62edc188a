package com.ibm.event.rollup

import org.apache.hadoop.fs.Path

/**
 * Leaves out the paths whose names start with _ or . (files being written, metadata).
 */
final class HiddenPathFilter extends (String => Boolean) with Serializable {
  def apply(path: String): Boolean = {
    val name = new Path(path).getName
    !name.startsWith("_") && !name.startsWith(".")
  }
}
