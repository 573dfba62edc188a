package com.ibm.event.convert

import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue

import scala.concurrent.{ExecutionContext, Future}
import scala.io.Source
import scala.runtime.IntRef

import org.apache.spark.sql.Row

import com.ibm.event.catalog.ResolvedTableSchema
import com.ibm.event.oltp.{EventContext, InsertResult}

/**
 * Inserts rows into a table in batches of insertBatchSize, with at most maxConcurrentInserts
 * batches pending at a time.
 */
class BatchInserter(connectionSettings: ConnectionSettings) {

  def settings(): ConnectionSettings = connectionSettings

  /** Inserts the rows; answers the numbers of rows inserted and of rows in failed batches. */
  def insert(context: EventContext, table: ResolvedTableSchema, rows: Iterator[Row]): (Int, Int) = {
    implicit val executor: ExecutionContext = ExecutionContext.global
    val futures = new Array[Future[InsertResult]](settings().maxConcurrentInserts)
    val freeSlots = new ConcurrentLinkedQueue[Int]()
    futures.indices.foreach(freeSlots.offer)
    val (successCount, failureCount) = (IntRef.create(0), IntRef.create(0))
    val (pendingBatches, completedBatches) = (IntRef.create(0), IntRef.create(0))
    for (batch <- rows.grouped(settings().insertBatchSize).map(_.toIndexedSeq)) {
      while (freeSlots.isEmpty) Thread.sleep(1)
      val slot = freeSlots.poll()
      BatchInserter.synchronized(pendingBatches.elem += 1)
      val future = context.batchInsertAsync(table, batch).map { result =>
        if (result.failed()) throw TaggedExceptionFactory(result.error.get.errStr) else result
      }
      futures(slot) = future
      future.onComplete(new InsertCallback(false, successCount, failureCount, futures, freeSlots,
        pendingBatches, completedBatches, slot, batch))
    }
    while (BatchInserter.synchronized(pendingBatches.elem) > 0) Thread.sleep(1)
    (successCount.elem, failureCount.elem)
  }

  /** Loads a CSV file into the table; lines that do not convert are left out. */
  def load(context: EventContext, table: ResolvedTableSchema, file: File): (Int, Int) = {
    val conversion = new ConversionContext(this, table.schema)
    val source = Source.fromFile(file, "UTF-8")
    try insert(context, table, source.getLines.filter(_.nonEmpty).map(conversion.convert).filter(_ => conversion.isValid))
    finally source.close()
  }
}

object BatchInserter {

  /** Loads the CSV files of a folder (second argument) into the tables of a database (first argument). */
  def main(args: Array[String]): Unit = {
    val settings = ConfigFactory(schema = args(0), inputDataFolder = args(1))
    val context = EventContext.getEventContext(settings.schema)
    for (file <- new File(settings.inputDataFolder).listFiles if file.getName.endsWith(".csv")) {
      val (inserted, failed) = new BatchInserter(settings).load(context, context.getTable(file.getName.stripSuffix(".csv")), file)
      println(s"${file.getName}: $inserted rows inserted, $failed failed")
    }
    EventContext.cleanUp()
  }
}
