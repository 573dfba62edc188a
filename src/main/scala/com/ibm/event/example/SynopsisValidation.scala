package com.ibm.event.example

import java.io.File

import scala.collection.JavaConversions.asScalaBuffer

import org.apache.hadoop.fs.Path
import org.apache.parquet.hadoop.ParquetFileReader
import org.apache.spark.SparkContext
import org.apache.spark.sql.functions.{max, min}
import org.apache.spark.sql.ibm.event.EventSession
import org.apache.spark.sql.types.NumericType

/**
 * Checks a table's synopsis, the minimum and maximum that each Parquet file of the table records
 * per numeric column in its footer, against the values that the file holds.
 */
class SynopsisValidation {

  /** Answers 0 when every file's synopsis matches its data, -1 when one does not. */
  def synopsisValidationMain(sc: SparkContext, session: EventSession, dbName: String, tableName: String,
      dbPrefixPath: String, debug: Boolean): Int = {
    val folder = new File(new File(dbPrefixPath, dbName), tableName)
    val files = Option(folder.listFiles).getOrElse(Array.empty[File]).filter(_.getName.endsWith(".parquet"))
    val mismatches = for {
      file <- files.toSeq
      blocks = ParquetFileReader.readFooter(sc.hadoopConfiguration, new Path(file.getPath)).getBlocks
      data = session.read.parquet(file.getPath)
      column <- blocks.headOption.toSeq.flatMap(_.getColumns.map(_.getPath.toDotString))
      if data.schema(column).dataType.isInstanceOf[NumericType]
      stats = blocks.map(_.getColumns.find(_.getPath.toDotString == column).get.getStatistics)
      if stats.forall(s => !s.isEmpty && s.genericGetMin.isInstanceOf[Number])
      recordedMin = stats.map(_.genericGetMin.asInstanceOf[Number].doubleValue).min
      recordedMax = stats.map(_.genericGetMax.asInstanceOf[Number].doubleValue).max
      actual = data.agg(min(column), max(column)).head
      matches = recordedMin == actual.getAs[Number](0).doubleValue && recordedMax == actual.getAs[Number](1).doubleValue
      _ = if (debug) println(s"${file.getName} $column: synopsis [$recordedMin, $recordedMax], data [${actual(0)}, ${actual(1)}]")
      if !matches
    } yield column
    if (mismatches.isEmpty) 0 else -1
  }
}
