/*
 * Builds a description of a session by placing the session's toString between the first two
 * entries of a decoded strings table.
 */
package com.ibm.event.oltp

import com.ibm.event.api.Session

private final class SessionDescription(session: Session)
    extends (() => String) {

  import SessionDescription.strings

  def apply(): String = s"${strings(0)}$session${strings(1)}"
}

private object SessionDescription {

  private val strings: Seq[String] =
    EncodedStrings.decodeAll("", 17, 110, Array(3, 60, 108, 67, 41, 58, 78))
}
