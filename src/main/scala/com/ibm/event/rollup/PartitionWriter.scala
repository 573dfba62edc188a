/*
 * Handles one Spark partition's input, a base partition name followed by file names that are each
 * passed to a PartitionWriteTask. When job.writeOutput is set, rows go to a single Parquet file
 * under job.outputDir, named from the file key, base partition, offset task partition and baseId.
 * That name is recorded in resultRegistry only after the writer is closed. A file system on
 * job.sourceDir is opened for the tasks and closed once every file has been handled.
 */
package com.ibm.event.rollup

import org.apache.spark.TaskContext

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

import com.ibm.event.catalog._

final class PartitionWriter(job: RollupContext, columnMap: java.util.HashMap[String, Integer], baseId: Long, outputSink: PathRegistry, resultRegistry: PathRegistry, pathRegistry: PathRegistry, schema: TableSchema) extends Function1[Seq[String], Unit] with Serializable {

  // Writes the rows of one partition; the first element names the base partition.

  def getJob(): RollupContext = job

  def writePartition(data: Seq[String]): Unit = {
    // data.head throws on an empty sequence, so callers must supply at least the base partition
    // name.
    val basePartition: String = data.head
    val partitionFiles: Seq[String] = data.tail
    // TaskContext.get() is only available inside a running Spark task; the id is shifted by
    // job.partitionOffset when the file name is formed.
    val taskPartition: Int = TaskContext.get().partitionId()
    val configuration = new Configuration()
    val rowTransform = new RowTransformer(
      job.table.schema, job.timeLevel, job.sumIndex, job.countIndex)
    val keyBuilder = new PartitionKeyBuilder(job.table.partitionColumns)
    // outputPath and outputRows stay null when output is off; the close and registry steps below
    // check the same flag.
    val outputPath =
      if (job.writeOutput) new Path(job.outputDir,
        new StringContext("", PartitionWriter.fileSuffix).s(
          keyBuilder.fileName(job.fileKey, basePartition, job.partitionOffset + taskPartition, baseId)))
              else null
    val outputRows =
      if (job.writeOutput) new org.apache.spark.sql.ibm.event.ParquetRowWriter(outputPath, job.table.schema, configuration)
             else null
    val registryPath = new Path(job.sourceDir)
    val registryFile = FileSystem.newInstance(registryPath.toUri, configuration)
    // Every PartitionWriteTask shares this writer, configuration, transformer, key builder and
    // file system.
    partitionFiles.foreach(new PartitionWriteTask(this, configuration, rowTransform, keyBuilder, outputRows, registryPath, registryFile))
    // Closed only after foreach has run the task for every file.
    registryFile.close()
    if (job.writeOutput) {
      outputRows.close()
      resultRegistry.add(List(outputPath.getName.substring(1))) // drop the first character of the file name
    }
  }

  def apply(v1: Seq[String]): Unit = writePartition(v1)
}

object PartitionWriter {

  // decoded once from an obfuscated literal
  final private val fileSuffix: String = {
    // The suffix is produced once when the object loads by XOR-ing each character with a key
    // chosen by position mod 7.
    val chars = "".toCharArray
    var i = 0
    while (i < chars.length) {
      val key = (i % 7) match {
        case 0 => 118
        case 1 => 70
        case 2 => 35
        case 3 => 94
        case 4 => 18
        case 5 => 86
        case _ => 54
      }
      chars(i) = (chars(i) ^ (38 ^ key)).toChar
      i += 1
    }
    new String(chars).intern()
  }
}
