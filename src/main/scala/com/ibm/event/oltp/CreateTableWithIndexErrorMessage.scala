/*
 * Serves one fixed, interned message string, built once in the companion, through a serializable
 * no-argument function.
 */
package com.ibm.event.oltp

final class CreateTableWithIndexErrorMessage(test: CreateTableWithIndexTest) extends Function0[String] with Serializable {
  override def apply(): String = CreateTableWithIndexErrorMessage.message
}

object CreateTableWithIndexErrorMessage {
  private val Keys = Array(116, 63, 21, 14, 99, 96, 32)

  private val message: String = {
    val chars = "".toCharArray
    // Each character is XOR-ed with 73 and with Keys(i % 7), so the seven keys repeat every seven
    // characters.
    for (i <- chars.indices) chars(i) = (chars(i) ^ 73 ^ Keys(i % 7)).toChar
    new String(chars).intern()
  }
}
