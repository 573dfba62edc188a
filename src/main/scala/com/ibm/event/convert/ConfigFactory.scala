/*
 * Builds ConnectionSettings from twelve arguments with defaults and extracts them back as a tuple,
 * so the object works as a function value and as a pattern. Its display name and default schema
 * folder come from a string table decoded once, when the object is initialised.
 */
package com.ibm.event.convert

object ConfigFactory
  extends ((String, String, String, Int, Int, String, String, String, String, Char, Boolean, Boolean) => ConnectionSettings)
  with Serializable {

  // strings are stored encoded; the length of each following
  // string is kept in the character in front of it
  private val messages: Array[String] = {
    val result = new Array[String](3)
    val data = ""
    var count = 0
    var length = 13
    // Starting at -1 lets the increment at the top of each pass step over the length character, so
    // the first string starts at 0.
    var pos = -1
    var more = true
    while (more) {
      pos += 1
      val chars = data.substring(pos, pos + length).toCharArray
      var index = 0
      while (index < chars.length) {
        // Each character is XORed with 115 ^ mask(index); for index 9, mask gives 35 and the key
        // is 115 ^ 35 = 80.
        chars(index) = (chars(index) ^ (115 ^ mask(index))).toChar
        index += 1
      }
      result(count) = new String(chars).intern()
      count += 1
      pos += length
      // The character after a string holds the next string's length, and reaching the end of the
      // data ends the loop.
      if (pos < data.length) length = data.charAt(pos)
      else more = false
    }
    result
  }

  private final def mask(index: Int): Int = {
    (index % 7) match {
      case 0 => 17
      case 1 => 92
      case 2 => 35
      case 3 => 74
      case 4 => 5
      case 5 => 43
      case 6 => 38
    }
  }

  final override def toString = messages(0)

  def apply(
    hostname: String = null,
    user: String = null,
    password: String = null,
    maxConcurrentInserts: Int = 1,
    insertBatchSize: Int = 10000,
    schema: String = null,
    inputDataFolder: String = null,
    schemaFolder: String = messages(1),
    stagingDataFolder: String = null,
    separator: Char = ',',
    convertOnly: Boolean = false,
    citibike: Boolean = false): ConnectionSettings =
    new ConnectionSettings(
      hostname,
      user,
      password,
      maxConcurrentInserts,
      insertBatchSize,
      schema,
      inputDataFolder,
      schemaFolder,
      stagingDataFolder,
      separator,
      convertOnly,
      citibike)

  def unapply(settings: ConnectionSettings)
    : Option[(String, String, String, Int, Int, String, String, String, String, Char, Boolean, Boolean)] =
    // A null settings value yields None instead of failing on field access.
    if (settings eq null) None
    else Some((
      settings.hostname,
      settings.user,
      settings.password,
      settings.maxConcurrentInserts,
      settings.insertBatchSize,
      settings.schema,
      settings.inputDataFolder,
      settings.schemaFolder,
      settings.stagingDataFolder,
      settings.separator,
      settings.convertOnly,
      settings.citibike))
}
