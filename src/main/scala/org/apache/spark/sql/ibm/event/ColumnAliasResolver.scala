/*
 * Builds an alias string for a named Catalyst expression from its qualified name and expression
 * id. The first time an id is seen, it records that alias in the shared cache. It then joins the
 * alias, a column type from the type mapper, a fixed infix and the table name into one string.
 */
package org.apache.spark.sql.ibm.event

import com.ibm.event.catalog.ResolvedTableSchema
import org.apache.spark.sql.catalyst.expressions.NamedExpression

private class ColumnAliasResolver(
    typeMapper: ColumnContext,
    schema: ResolvedTableSchema,
    cache: ResolveCache) extends (NamedExpression => String) with Serializable {

  def apply(f: NamedExpression): String = {
    val id: Long = f.exprId.id
    // The id is appended directly to the name, and every dot becomes an underscore: qualifiedName
    // "t.a" with id 7 gives "t.a7", then "t_a7".
    val qualifiedAlias = {
      (f.qualifiedName + "" + id).replace('.', '_')
    }

    // Only the first alias for an id is stored, paired with an empty first element; later calls
    // with the same id leave the cached entry untouched.
    if (!(cache.columnAliases contains id)) {
      cache.columnAliases update(id, ("", qualifiedAlias))
    }

    val aliasType = typeMapper.typeMapping.columnType(f.dataType, f.nullable)
    // Result order is alias, then column type, then infix, then table name, with nothing between
    // the first two.
    StringContext("", "", ColumnAliasResolver.infix, "").s(qualifiedAlias, aliasType, schema.tableName)
  }
}

private object ColumnAliasResolver {
  /**
   * Computed once per JVM by XOR-ing each char with key XOR a mask that cycles through seven
   * values.
   */
  private val infix: String = {
    val cs = "".toCharArray; val key = 25
    val masks = Array(112, 123, 17, 37, 27, 45, 55)
    var i = 0; while (i < cs.length) { cs(i) = (cs(i) ^ (key ^ masks(i % 7))).toChar; i = i + 1 }
    new String(cs).intern()
  }
}
