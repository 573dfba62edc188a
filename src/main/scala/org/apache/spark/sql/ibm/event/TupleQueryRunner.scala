package org.apache.spark.sql.ibm.event

/**
 * Runs a query in an event session and checks that it finds rows exactly when its flag says so.
 */
final class TupleQueryRunner(session: EventSession) extends (((String, Boolean)) => Unit) with Serializable {
  def apply(queryAndFlag: (String, Boolean)): Unit = {
    val (query, expectRows) = queryAndFlag
    val result = session.sql(query)
    result.show()
    val found = result.count() > 0
    println(s"$query: ${if (found == expectRows) "as expected" else "NOT as expected"} (rows found: $found)")
  }
}
