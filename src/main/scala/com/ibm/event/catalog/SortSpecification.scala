package com.ibm.event.catalog

/**
 * A sort column of an index with its order.
 */
case class SortSpecification(columnName: String, order: ColumnOrder = ColumnOrder.AscendingNullsLast)

sealed abstract class ColumnOrder

object ColumnOrder {
  case object AscendingNullsFirst extends ColumnOrder
  case object AscendingNullsLast extends ColumnOrder
  case object DescendingNullsFirst extends ColumnOrder
  case object DescendingNullsLast extends ColumnOrder
}
