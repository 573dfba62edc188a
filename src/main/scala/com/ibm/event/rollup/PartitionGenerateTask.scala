package com.ibm.event.rollup

import org.apache.hadoop.fs.Path

final class PartitionGenerateTask(job: DataGeneratorTask, partition: Int) extends Function0[Int] with Serializable {
  def apply(): Int = {
    val keyBuilder = new PartitionKeyBuilder(job.table.partitionColumns)
    val outputPath = new Path(job.outputDir,
      new StringContext("", PartitionGenerateTask.parts(0), PartitionGenerateTask.parts(1)).s(
        keyBuilder.keyFor(job.baseKey),
        keyBuilder.keyFor(job.partitionOffset + partition)))
    RollupJob.writeRows(
      job.table, job.generators(partition).generateRows(job.rowsToGenerate)(job.startTime),
      outputPath, job.writeSettings)
    partition
  }
}

object PartitionGenerateTask {

  // decoded once from an obfuscated, length-prefixed literal
  final private val parts: Array[String] = {
    val result = new Array[String](2)
    val packed = ""
    var count = 0
    var segment: Int = '\u0002'
    var pos = 0
    var more = true
    while (more) {
      val chars = packed.substring(pos, pos + segment).toCharArray
      var i = 0
      while (i < chars.length) {
        val key = (i % 7) match {
          case 0 => 73
          case 1 => 43
          case 2 => 109
          case 3 => 71
          case 4 => 90
          case 5 => 4
          case _ => 104
        }
        chars(i) = (chars(i) ^ (53 ^ key)).toChar
        i += 1
      }
      result(count) = new String(chars).intern()
      count += 1
      pos += segment
      if (pos < packed.length) {
        segment = packed.charAt(pos)
        pos += 1
      } else more = false
    }
    result
  }

}
