package com.ibm.event

package object oltp {
  /** The helper that ScalaTest's assert macros expand to, for the suites' bodies that call suite.assert. */
  val assertionsHelper = org.scalatest.Assertions.assertionsHelper
}
