/*
 * Serves one fixed, interned message string, built once in the companion, through a serializable
 * no-argument function.
 */
package com.ibm.event.oltp

final class CreateTableErrorMessage(test: CreateTableTest) extends Function0[String] with Serializable {
  override def apply(): String = CreateTableErrorMessage.message
}

object CreateTableErrorMessage {
  private val Keys = Array(25, 38, 77, 57, 88, 97, 117)

  private val message: String = {
    val chars = "".toCharArray
    // Each character is XOR-ed with 21 and with Keys(i % 7), so the seven keys repeat every seven
    // characters.
    for (i <- chars.indices) chars(i) = (chars(i) ^ 21 ^ Keys(i % 7)).toChar
    new String(chars).intern()
  }
}
