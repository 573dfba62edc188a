/*
 * Builds an equality such as t.id=s.id for table "t", column "s" and name "id".
 */
package com.ibm.event.rollup

final class QualifiedEqualityFormatter(job: RollupContext, table: String, column: String) extends Function1[String, String] with Serializable {
  def apply(name: String): String = {
    s"${table}.${name}=${column}.${name}"
  }
}
