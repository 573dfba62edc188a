package com.ibm.event.convert

import scala.runtime.IntRef
import scala.util.{Failure, Success, Try}

import java.util.concurrent.ConcurrentLinkedQueue

import com.ibm.event.oltp.InsertResult

/**
 * callback object provided for the Future of an insert batch task,
 * to update and report success/failure and batch counts, and to
 * hand the index of the completed future back to the main task
 */
final class InsertCallback(

  /** flag indicating whether to print progress information */
  verbose: Boolean,

  /** counts successfully inserted records */
  successCount: IntRef,

  /** counts records in failed insert batches */
  failureCount: IntRef,

  /** array of pending insert tasks */
  futures: Array[concurrent.Future[InsertResult]],

  /** queue to which the index of a completed future is posted */
  completedQueue: ConcurrentLinkedQueue[Int],

  /** number of currently pending batches */
  pendingBatches: IntRef,

  /** total number of batches completed */
  completedBatches: IntRef,

  /** index in futures of the future this callback belongs to */
  batchIndex: Int,

  /** insert batch processed by future */
  batch: IndexedSeq[AnyRef]) extends ((Try[InsertResult]) => Unit) with Serializable {

  import InsertCallback._

  def apply(t: Try[InsertResult]): Unit = t match {
    case Success(_) =>
      BatchInserter.synchronized {
        successCount.elem += batch.size
        pendingBatches.elem -= 1
        completedBatches.elem += 1
        if (verbose) {
          println(s"${messages(2)}${pendingBatches.elem}${messages(4)}${completedBatches.elem}")
        }
      }
      completedQueue.offer(batchIndex)
      futures(batchIndex) = null
    case Failure(e) => {
      println(s"${messages(0)}${e}")
      BatchInserter.synchronized {
        failureCount.elem += batch.size
        pendingBatches.elem -= 1
        completedBatches.elem += 1
        if (verbose) {
          println(s"${messages(1)}${pendingBatches.elem}${messages(3)}${completedBatches.elem}")
        }
      }
      completedQueue.offer(batchIndex)
      futures(batchIndex) = null
    }
  }
}

object InsertCallback {

  // strings are stored encoded in two blocks; the length of each
  // following string is kept in the character in front of it
  private val messages: Array[String] = {
    val result = new Array[String](5)
    var count = 0
    def decodeBlock(data: String, firstLength: Int, key: Int): Unit = {
      var length = firstLength
      var pos = -1
      var more = true
      while (more) {
        pos += 1
        result(count) = decode(data.substring(pos, pos + length), key)
        count += 1
        pos += length
        if (pos < data.length) length = data.charAt(pos)
        else more = false
      }
    }
    decodeBlock("", 21, 109)
    decodeBlock("", 31, 67)
    result
  }

  private def decode(text: String, key: Int): String = {
    val chars = text.toCharArray
    var index = 0
    while (index < chars.length) {
      chars(index) = (chars(index) ^ (key ^ mask(index))).toChar
      index += 1
    }
    new String(chars).intern()
  }

  private final def mask(index: Int): Int = {
    (index % 7) match {
      case 0 => 121
      case 1 => 120
      case 2 => 22
      case 3 => 2
      case 4 => 103
      case 5 => 52
      case 6 => 96
    }
  }
}
