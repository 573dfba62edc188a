package com.ibm.event.rollup

import scala.concurrent.{ExecutionContext, Future}

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

import com.ibm.event.catalog.TableSchema
import com.ibm.event.example.ControllerableDataGenerator

/**
 * Generates the input files of one interval: a file per partition, each from its own generator,
 * with rows that start at the time the interval was made.
 */
final class DataGeneratorTask(
    val generators: Seq[ControllerableDataGenerator],
    val baseKey: Int,
    val table: TableSchema,
    val version: Int,
    val partitionOffset: Long,
    val outputDir: Path,
    val rowsToGenerate: Int,
    val writeSettings: Configuration) extends (Int => Future[Int]) with Serializable {

  /** The start time of the generated rows. */
  val startTime: Long = System.currentTimeMillis

  def apply(partition: Int): Future[Int] = Future(new PartitionGenerateTask(this, partition)())(ExecutionContext.global)
}
