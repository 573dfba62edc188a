/*
 * Gives an index definition value equality: equals, hashCode and toString all work on one tuple of
 * the five fields. Two specifications therefore match only when every field matches, with the
 * sequences in the same order.
 */
package com.ibm.event.catalog

/**
 * An index on a table: the equality columns, the sort columns and the included columns.
 */
class IndexSpecification(
    val indexName: String,
    val tableSchema: TableSchema,
    val equalColumns: Seq[String],
    val sortColumns: Seq[SortSpecification],
    val includeColumns: Seq[String]) extends Serializable {

  private def fields = (indexName, tableSchema, equalColumns, sortColumns, includeColumns)

  override def equals(other: Any): Boolean = other match {
    case that: IndexSpecification => fields == that.fields
    case _ => false
  }

  override def hashCode: Int = fields.hashCode

  override def toString: String = "IndexSpecification" + fields
}

object IndexSpecification {
  /**
   * Sort and include columns default to empty, so IndexSpecification("i", t, Seq("a")) gets empty
   * sort and include lists.
   */
  def apply(
      indexName: String,
      tableSchema: TableSchema,
      equal: Seq[String],
      sort: Seq[SortSpecification] = Seq.empty,
      include: Seq[String] = Seq.empty): IndexSpecification =
    new IndexSpecification(indexName, tableSchema, equal, sort, include)
}
