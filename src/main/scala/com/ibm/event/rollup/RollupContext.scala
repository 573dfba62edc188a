package com.ibm.event.rollup

import scala.collection.JavaConversions.asScalaBuffer
import scala.runtime.IntRef

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.SparkSession

import com.ibm.event.catalog.TableSchema

/**
 * A rollup of the Parquet files of the source folder: rows are brought down to the bucket of their
 * timestamp and summed per bucket and sharding key into the correct folder; rows later than delay buckets go
 * to the ignore folder and rows that cannot be rolled up to the incorrect folder. The files rolled
 * up are removed from the source folder.
 */
class RollupContext(
    @transient private val spark: SparkSession,
    databaseName: String,
    val table: TableSchema,
    val version: Int,
    val sourceDir: String,
    val outputDir: String,
    val ignoreDir: String,
    val incorrectDir: String,
    val delay: Int,
    parallelism: Int,
    overwrite: Boolean,
    val noSorting: Boolean,
    val monitoring: Boolean,
    val monitoringFolder: String,
    val rollupColumn: String) extends Serializable {

  import RollupColumns.{countColumn, sumColumn}

  /** The time level, the length of a bucket in milliseconds. */
  val timeLevel: Int = RollupColumns.timeLevel

  /** The index of the sum column. */
  val sumIndex: Int = table.schema.fieldIndex(sumColumn)

  /** The index of the count column. */
  val countIndex: Int = table.schema.fieldIndex(countColumn)

  val writeOutput: Boolean = outputDir != null

  val fileKey: Long = version

  val partitionOffset: Int = 0

  def numPartitions: Int = parallelism

  /** The numbers of files read and written by the last rollup. */
  @volatile var partitionStats: (Long, Long) = (0L, 0L)

  def rollup: Unit = {
    val sc = spark.sparkContext
    val fs = new Path(sourceDir).getFileSystem(sc.hadoopConfiguration)
    val files = new SubdirectoryLister(sc)(fs.getFileStatus(new Path(sourceDir))).filter(file => fs.isFile(new Path(file)))
    val partitions = files.groupBy(new RoundRobinPartitioner(this, IntRef.create(0))).toSeq.map {
      case (partition, partitionFiles) => partition.toString +: partitionFiles
    }
    val written = sc.collectionAccumulator[List[String]]
    sc.parallelize(partitions, math.max(partitions.size, 1)).foreach(new PartitionWriter(this,
      new java.util.HashMap[String, Integer], System.currentTimeMillis, sc.collectionAccumulator[List[String]],
      written, sc.collectionAccumulator[List[String]], table))
    val outputFs = new Path(outputDir).getFileSystem(sc.hadoopConfiguration)
    for (name <- written.value.flatten) outputFs.rename(new Path(outputDir, "_" + name), new Path(outputDir, name))
    files.foreach(file => fs.delete(new Path(file), false))
    partitionStats = (files.size.toLong, written.value.size.toLong)
  }
}
