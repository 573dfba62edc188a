/*
 * Tests the schema holders of the coordination layer. A ClusterSchema is built over a fixed
 * DatabaseSchema and also over a parent DatabaseSource that supplies databases it lacks. A
 * SessionSchema on a temporary folder must keep tables across instances and clear its session when
 * closed.
 */
package com.ibm.event.coordination

import java.nio.file.Files

import scala.collection.JavaConversions.{asScalaBuffer, seqAsJavaList}

import org.apache.spark.sql.types.{LongType, StructField, StructType}
import org.junit.runner.RunWith
import org.scalatest.{FunSuite, Matchers}
import org.scalatest.junit.JUnitRunner

import com.ibm.event.api.model.{DatabaseEntry, DatabaseSchema, NodeEntry}
import com.ibm.event.catalog.TableSchema

@RunWith(classOf[JUnitRunner])
class SchemaSourceTest extends FunSuite with Matchers {

  private val sales = new DatabaseEntry("sales", "/data/sales")
  private val stock = new DatabaseEntry("stock", "/data/stock")
  /**
   * Only n2 has its last flag set, which makes it the node expected as root.
   */
  private val nodes = Seq(new NodeEntry("n1", "localhost", 1001, false), new NodeEntry("n2", "localhost", 1002, true))

  /**
   * getSchema lists only the given entries, while fetchDatabase finds both sales and stock. A
   * lookup can therefore reach a database that was not listed.
   */
  private class Parent(listed: Seq[DatabaseEntry]) extends DatabaseSource {
    def getSchema: DatabaseSchema = new DatabaseSchema(listed, nodes, 7L)
    def fetchDatabase(name: String): Option[DatabaseEntry] = Seq(sales, stock).find(_.name == name)
  }

  test("a cluster schema lists its databases and nodes, finds the root node and a database by name") {
    val schema = new ClusterSchema(new DatabaseSchema(Seq(sales), nodes, 3L), None)
    schema.loadDatabases.map(d => (d.name, d.path)) shouldBe Array(("sales", "/data/sales"))
    schema.getNodes.map(_.name) shouldBe Array("n1", "n2")
    schema.getRootNode shouldBe NodeInfo("n2", "localhost", 1002, true)
    schema.getSchemaVersion shouldBe 3L
    schema.getDatabase("sales").path shouldBe "/data/sales"
    // With no parent, a name missing from the schema makes the lookup throw.
    a[Throwable] should be thrownBy schema.getDatabase("stock")
  }

  test("a cluster schema loads what it lacks through its parent, and fails on a name that neither holds") {
    val schema = new ClusterSchema(new Parent(Seq(sales)))
    // stock is fetched through the parent, and afterwards it appears after sales in the database
    // list.
    schema.getDatabase("stock").path shouldBe "/data/stock"
    schema.getDatabases.map(_.name) shouldBe Seq("sales", "stock")
    // An empty schema with a parent loads the parent's listed databases.
    val empty = new ClusterSchema(new DatabaseSchema(Seq[DatabaseEntry](), nodes, 1L), Some(new Parent(Seq(sales))))
    empty.loadDatabases.map(_.name) shouldBe Array("sales")
    a[Throwable] should be thrownBy empty.getDatabase("missing")
  }

  test("a session schema on a folder gives its catalog and connection, and closes") {
    val folder = Files.createTempDirectory("session").toString
    val schema = new SessionSchema(folder, "")
    val table = TableSchema("t", StructType(Seq(StructField("k", LongType, false))), Seq("k"), Seq("k"))
    // The first create returns None; creating the same name again returns an error.
    schema.getCatalog.createTable(table) shouldBe None
    schema.getCatalog.createTable(table) shouldBe defined
    // A second SessionSchema on the same folder reads the table back unchanged.
    new SessionSchema(folder, "").getCatalog.getTable("t").toBaseTableSchema shouldBe table
    // The created table shows up as a child of the session's root.
    asScalaBuffer(schema.getSession.getChildren("/")) shouldBe Seq("t")
    schema.getConnection shouldBe a[NodeStore]
    schema.getSchemaVersion shouldBe 0L
    schema.close
    // After close the session is gone, so getSession returns null.
    schema.getSession shouldBe null
  }
}
