/*
 * Thin entry point for rollup planning that hands every argument, in the same order, to
 * RollupPlanImpl.plan and returns its seven-element tuple unchanged.
 */
package com.ibm.event.rollup

import java.io.IOException

import com.ibm.event.catalog.TableSchema
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.Row
import org.apache.spark.sql.ibm.event.ParquetRowWriter

object RollupPlanner {

  /**
   * IOException and RollupException are declared so Java callers see them. What the returned
   * writers, paths and strings are is decided entirely by RollupPlanImpl.
   */
  @throws[IOException]
  @throws[RollupException]
  def planRollup(conf: Configuration,
                 correctFolder: String,
                 ignoreFolder: String,
                 incorrectFolder: String,
                 table: TableSchema,
                 timeLevel: Long,
                 version: Long,
                 delay: Int,
                 baseFileSize: Long,
                 row: Row,
                 noSorting: Boolean,
                 monitoring: Boolean,
                 monitoringFolder: String): (String, ParquetRowWriter, Path, Path, ParquetRowWriter, Path, String) = {
    RollupPlanImpl.plan(conf, correctFolder, ignoreFolder,
                      incorrectFolder, table, 
                      timeLevel, version, delay, 
                      baseFileSize, row, noSorting, monitoring, monitoringFolder)
  }
  
}
