/*
 * Rolls up the rows of one input file. It reads the rows in the table schema and asks
 * RollupPlanner for the ignore and incorrect writers and paths. Each row is sent to one of three
 * places: the incorrect writer, the ignore writer, or an in-memory sum keyed by bucket and
 * sharding values. After both side writers are closed, any side file left empty is deleted. The
 * sums go to outputRows, sorted by bucket unless noSorting is set, and a monitoring line is
 * written when the plan gives a path.
 */
package com.ibm.event.rollup

import scala.collection.mutable

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.Row
import org.apache.spark.sql.ibm.event.ParquetRowWriter

/**
 * Rolls up the rows of one input file: sums them per bucket and sharding key into the output,
 * and writes late rows and rows that cannot be rolled up to the files that the planner gives.
 */
final class PartitionWriteTask(writer: PartitionWriter, configuration: Configuration, rowTransform: RowTransformer,
    keyBuilder: PartitionKeyBuilder, outputRows: ParquetRowWriter, registryPath: Path, registryFile: FileSystem)
    extends (String => Unit) with Serializable {

  def apply(file: String): Unit = {
    val job = writer.getJob()
    val schema = job.table.schema
    val inputPath = new Path(registryPath, file)
    val rows = ParquetRowWriter.read(inputPath, schema, configuration)
    // An empty file returns before planning, so it gets no ignore, incorrect or monitoring file.
    if (rows.isEmpty) return
    val (_, ignoreRows, ignorePath, incorrectPath, incorrectRows, monitoringPath, _) = RollupPlanner.planRollup(
      configuration, job.outputDir, job.ignoreDir, job.incorrectDir, job.table, job.timeLevel, job.version,
      job.delay, registryFile.getFileStatus(inputPath).getLen, rows.head, job.noSorting, job.monitoring,
      job.monitoringFolder)
    val timeLevel = job.timeLevel
    val now = System.currentTimeMillis
    // Example: timeLevel 1000, now 12345 and delay 2 give 12000 - 2000 = 10000, so a row at 9999
    // (bucket 9000) is ignored.
    val oldestBucket = now - now % timeLevel - job.delay.toLong * timeLevel
    val (valueIndex, sumIndex, countIndex) = (schema.fieldIndex(job.rollupColumn), job.sumIndex, job.countIndex)
    // The key is the timestamp column followed by the sharding columns; its head is what the sort
    // below uses.
    val keyIndexes = (RollupColumns.timestampColumn +: job.table.shardingColumns).map(schema.fieldIndex)
    // Insertion order is kept, so with noSorting the output follows the order in which keys first
    // appear.
    val buckets = mutable.LinkedHashMap[String, (Row, Long, Long)]()
    var (ignored, incorrect) = (0, 0)
    for (row <- rows) {
      val timestamp = rowTransform.getTimestamp(row)
      val bucket = timestamp - timestamp % timeLevel
      // Negative timestamps are tested first, so they count as incorrect rather than late.
      if (timestamp < 0) {
        incorrectRows.write(row)
        incorrect += 1
      } else if (bucket < oldestBucket) {
        ignoreRows.write(row)
        ignored += 1
      } else {
        val rolled = rowTransform.rollupRow(row, bucket)
        val key = keyBuilder.rowKey(rolled, keyIndexes)
        // A stored row is replaced by the latest rolled row of its key, so non-key fields come
        // from the last row seen.
        val (_, sum, count) = buckets.getOrElse(key, (rolled, 0L, 0L))
        // A row with no sum adds its value column, and one with no count adds 1. Already rolled-up
        // rows add their stored sum and count.
        buckets(key) = (rolled,
          sum + (if (row.isNullAt(sumIndex)) row.getAs[Number](valueIndex).longValue else row.getLong(sumIndex)),
          count + (if (row.isNullAt(countIndex)) 1L else row.getLong(countIndex)))
      }
    }
    // The writers are closed before the deletes, so an empty side file exists to be removed.
    ignoreRows.close()
    incorrectRows.close()
    if (ignored == 0) registryFile.delete(ignorePath, false)
    if (incorrect == 0) registryFile.delete(incorrectPath, false)
    // sortBy is stable, so keys in the same bucket keep their first-seen order.
    val rolledUp = if (job.noSorting) buckets.values.toSeq else buckets.values.toSeq.sortBy(_._1.getLong(keyIndexes.head))
    if (job.writeOutput) for ((row, sum, count) <- rolledUp) {
      outputRows.write(Row.fromSeq(row.toSeq.updated(sumIndex, sum).updated(countIndex, count)))
    }
    if (monitoringPath != null) {
      val out = registryFile.create(monitoringPath)
      // CSV line: file name, input rows, output rows, ignored, incorrect.
      try out.write(s"$file,${rows.size},${rolledUp.size},$ignored,$incorrect\n".getBytes("UTF-8")) finally out.close()
    }
  }
}
