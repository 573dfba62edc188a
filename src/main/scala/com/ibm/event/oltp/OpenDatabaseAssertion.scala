/*
 * Opens a database when invoked and asserts the result is defined, returning that assertion.
 */
package com.ibm.event.oltp

import org.scalatest.compatible.Assertion

final class OpenDatabaseAssertion(suite: EventSuite) extends (() => Assertion) {

  def apply(): Assertion = {
    val res = EventContext.openDatabase("")
    suite.convertToAnyShouldWrapper(res).shouldBe(suite.defined)
  }

}
