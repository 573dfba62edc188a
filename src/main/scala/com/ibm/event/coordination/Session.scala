package com.ibm.event.coordination

import java.io.{File, RandomAccessFile}
import java.nio.channels.FileLock
import java.nio.file.Files

import scala.collection.JavaConversions.seqAsJavaList
import scala.collection.mutable

import org.apache.commons.io.FileUtils

/**
 * A coordination session over a path tree kept in files under the folder host:
 * a path is a folder, and the data of a path is a file in that folder.
 */
class Session(host: String) {

  private val locks = mutable.Map[String, FileLock]()

  def getHost: String = host

  private def folder(path: String) = new File(host, path)

  def exists(path: String): Boolean = folder(path).isDirectory

  def getChildren(path: String): java.util.List[String] =
    Option(folder(path).listFiles).getOrElse(Array.empty[File]).filter(_.isDirectory).map(_.getName).sorted.toSeq

  /** Creates the path with its data; false when it exists already. */
  def create(path: String, data: Array[Byte]): Boolean = {
    val target = folder(path)
    target.getParentFile.mkdirs()
    target.mkdir() && { Files.write(new File(target, Session.DataFile).toPath, data); true }
  }

  def getData(path: String): Array[Byte] = Files.readAllBytes(new File(folder(path), Session.DataFile).toPath)

  def delete(path: String): Unit = FileUtils.deleteDirectory(folder(path))

  /** Starts the transaction on a path: holds the path's lock until commit. */
  def startTransaction(path: String): Unit = locks.synchronized {
    locks(path) = new RandomAccessFile(new File(folder(path), Session.LockFile), "rw").getChannel.lock()
  }

  def commitTransaction(path: String): Unit = locks.synchronized {
    locks.remove(path).foreach { lock => lock.release(); lock.channel.close() }
  }

  def close(): Unit = locks.keys.toList.foreach(commitTransaction)
}

object Session {
  // hidden from the readers of a table's data files
  val DataFile = "_data"
  val LockFile = "_lock"
}
