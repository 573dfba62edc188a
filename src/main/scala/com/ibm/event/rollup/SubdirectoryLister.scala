package com.ibm.event.rollup

import org.apache.hadoop.fs.FileStatus
import org.apache.spark.SparkContext

/**
 * Lists the paths in a folder and its subfolders, leaving out hidden ones.
 */
final class SubdirectoryLister(sc: SparkContext) extends (FileStatus => Seq[String]) with Serializable {
  def apply(folder: FileStatus): Seq[String] = {
    val files = folder.getPath.getFileSystem(sc.hadoopConfiguration).listStatus(folder.getPath)
    files.map(new StatusToPathMapper).filter(new HiddenPathFilter) ++ files.filter(new DirectoryFilter).flatMap(this)
  }
}
