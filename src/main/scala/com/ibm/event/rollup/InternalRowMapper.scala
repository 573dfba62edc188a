package com.ibm.event.rollup

/**
 * Brings an internal row's timestamp, its first field, down to its bucket.
 */
final class InternalRowMapper(transformer: RowTransformer, timestamp: Long, fields: Seq[Any]) extends (Int => Any) with Serializable {
  def apply(i: Int): Any = if (i == 0) timestamp else fields(i)
}
