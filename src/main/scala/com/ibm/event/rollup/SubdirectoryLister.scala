package com.ibm.event.rollup

import org.apache.hadoop.fs.FileStatus
import org.apache.spark.SparkContext

final class SubdirectoryLister(sc: SparkContext) extends (FileStatus => Seq[String]) with Serializable {
  def apply(status: FileStatus): Seq[String] = RollupJob.listInputPaths(sc, status.getPath.toString)
}
