package com.ibm.event

import java.io.File

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.ibm.event.ParquetRowWriter
import org.apache.spark.sql.types.StructType

import com.ibm.event.oltp.EventContext

/** What the tests read back from the store, and their Spark session. */
object TestStore {

  def folder(database: String, table: String): File = new EventContext(database).tableFolder(table)

  /** The rows of the data files of a folder (the names that do not start with _ or .). */
  def rows(folder: File, schema: StructType): Seq[Row] =
    Option(folder.listFiles).getOrElse(Array.empty[File]).toSeq
      .filter(f => f.isFile && !f.getName.startsWith("_") && !f.getName.startsWith("."))
      .flatMap(f => ParquetRowWriter.read(new Path(f.getPath), schema, new Configuration))

  lazy val spark: SparkSession = SparkSession.builder.master("local[2]").appName("tests").getOrCreate()
}
