/*
 * Accepts a Hadoop FileStatus only when it is a directory.
 */
package com.ibm.event.rollup

import org.apache.hadoop.fs.FileStatus

final class DirectoryFilter extends (FileStatus => Boolean) with Serializable {
  def apply(status: FileStatus): Boolean = status.isDirectory
}
