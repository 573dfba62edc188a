/*
 * Holds a string table built once by the companion object and maps fixed table indices to named
 * fields. The table must hold at least thirteen entries, because indices 0 to 12 are read at
 * construction. Other classes call decode directly for their own message tables. getDefault
 * returns the same value as getTransactionPath.
 */
package com.ibm.event.coordination

// Shared string constants, decoded once when the object is loaded
final class ConstantStrings private (strings: Array[String]) {

  private val bufferSize = 4000

  private val transactionPath = strings(7)
  private val nodesPath = strings(9)
  private val entry5 = strings(5)
  private val entry6 = strings(6)
  private val databasesPath = strings(12)
  private val entry2 = strings(2)
  private val entry3 = strings(3)
  private val separator = ""
  private val entry10 = strings(10)
  private val entry8 = strings(8)
  private val entry1 = strings(1)
  private val entry11 = strings(11)
  private val entry0 = strings(0)
  private val entry4 = strings(4)

  private def getBufferSize = bufferSize
  def getTransactionPath = transactionPath
  def getNodesPath = nodesPath
  def getEntry5 = entry5
  def getEntry6 = entry6

  def getDatabasesPath = databasesPath
  def getEntry2 = entry2
  def getEntry3 = entry3
  def getSeparator = separator

  def getEntry10 = entry10
  def getEntry8 = entry8
  def getEntry1 = entry1
  def getEntry11 = entry11

  def getEntry0 = entry0
  def getEntry4 = entry4

  def getDefault = getTransactionPath

}

object ConstantStrings {

  private val strings = decode(13, 18, 92, 58, 12, Array(22, 28, 61, 72, 69, 11, 127))
  val instance = new ConstantStrings(strings)

  // Decodes a packed table of XOR-encoded strings
  private[coordination] def decode(size: Int, init: Char, first: Int, next: Int, reset: Char, keys: Array[Int]): Array[String] = {
    val result = new Array[String](size)
    var count = 0
    var source = ""
    var length = source.length
    var segmentLength = init
    var position = -1
    var key = 0
    var segment: String = null
    var mode = 0
    var currentMode = 0
    var chars: Array[Char] = null
    var charKey = 0
    var index = 0
    var decoded: String = null
    var done = false
    var break = false
    while (!done) {
      // Each outer pass decodes its first segment with key first, and each later segment uses
      // next.
      key = first
      position += 1
      // The first segment's length comes from init. Each later length is the char just past the
      // previous segment, so every segment is preceded by its own length char.
      segment = source.substring(position, position + segmentLength)
      mode = -1
      break = false
      while (!break && !done) {
        currentMode = mode
        chars = segment.toCharArray
        charKey = key
        index = 0
        var break2 = false
        while (!break2) {
          if (chars.length <= index) {
            // Interning lets equal decoded strings share one instance.
            decoded = new String(chars).intern()
            if (currentMode == 0) {
              result(count) = decoded
              count += 1
              position += segmentLength
              if (position < length) segmentLength = source.charAt(position)
              else done = true
            } else {
              result(count) = decoded
              count += 1
              position += segmentLength
              if (position < length) { segmentLength = source.charAt(position); break = true }
              else {
                // If a first-of-pass segment ends the source, decoding restarts at position 0 with
                // reset as the next segment length.
                source = ""
                length = source.length
                segmentLength = reset
                position = -1
              }
            }
            if (!done && !break) {
              key = next
              position += 1
              segment = source.substring(position, position + segmentLength)
              mode = 0
            }
            break2 = true
          } else {
            // The segment key is combined with a rotating entry of keys. With seven keys, index 8
            // uses keys(1).
            chars(index) = (chars(index) ^ (charKey ^ keys(index % keys.length))).toChar
            index += 1
          }
        }
      }
    }
    result
  }
}
