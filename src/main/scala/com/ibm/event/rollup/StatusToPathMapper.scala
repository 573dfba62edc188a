/*
 * Turns a Hadoop FileStatus into its path's string form.
 */
package com.ibm.event.rollup

import org.apache.hadoop.fs.FileStatus

final class StatusToPathMapper extends (FileStatus => String) with Serializable {
  def apply(status: FileStatus): String = status.getPath.toString
}
