package com.ibm.event.rollup

import java.util.UUID

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.Row
import org.apache.spark.sql.ibm.event.ParquetRowWriter

import com.ibm.event.catalog.TableSchema

/**
 * Plans the outputs of one input file of a rollup, named after it: the file that late rows go to
 * in the ignore folder and the file that rows which cannot be rolled up go to in the incorrect folder,
 * both in the partition of the file's first row.
 */
object RollupPlanImpl {

  /** Answers (name, ignore writer, ignore path, incorrect path, incorrect writer, monitoring path, partition path). */
  def plan(conf: Configuration, correctFolder: String, ignoreFolder: String, incorrectFolder: String,
      table: TableSchema, timeLevel: Long, version: Long, delay: Int, baseFileSize: Long, row: Row,
      noSorting: Boolean, monitoring: Boolean, monitoringFolder: String): (String, ParquetRowWriter, Path, Path, ParquetRowWriter, Path, String) = {
    if (timeLevel <= 0) throw new RollupException(s"time level $timeLevel is not positive")
    val partition = new PartitionKeyBuilder(table.partitionColumns).partitionPath(row)
    val name = s"$version-${row.getAs[Long](RollupColumns.timestampColumn)}-${UUID.randomUUID}"
    def path(folder: String) = new Path(if (partition.isEmpty) new Path(folder) else new Path(folder, partition), name)
    val (ignorePath, incorrectPath) = (path(ignoreFolder), path(incorrectFolder))
    (name, new ParquetRowWriter(ignorePath, table.schema, conf), ignorePath, incorrectPath, new ParquetRowWriter(incorrectPath, table.schema, conf),
      if (monitoring) path(monitoringFolder) else null, partition)
  }
}
