package com.ibm.event.common

import scala.collection.mutable.ArrayBuffer

import org.apache.log4j.LogManager
import org.apache.log4j.PropertyConfigurator
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.slf4j.impl.StaticLoggerBinder

/**
 * Utility trait for classes that want to log data.
 */
trait Logging {

  def logName = getClass.getName.stripSuffix("")

  private var log_ : Logger = null

  def log : Logger = {
    if (log_ == null) {
      initializeLogIfNecessary()
      log_ = LoggerFactory.getLogger(logName)
    }
    log_
  }

  def logInfo(msg: => String) {
    if (log.isInfoEnabled) log.info(msg)
  }
  def logDebug(msg: => String) {
    if (log.isDebugEnabled) log.debug(msg)
  }
  def logTrace(msg: => String) {
    if (log.isTraceEnabled) log.trace(msg)
  }
  def logWarning(msg: => String) {
    if (log.isWarnEnabled) log.warn(msg)
  }
  def logError(msg: => String) {
    if (log.isErrorEnabled) log.error(msg)
  }

  def logInfo(msg: => String, e: Throwable) {
    if (log.isInfoEnabled) log.info(msg, e)
  }
  def logDebug(msg: => String, e: Throwable) {
    if (log.isDebugEnabled) log.debug(msg, e)
  }
  def logTrace(msg: => String, e: Throwable) {
    if (log.isTraceEnabled) log.trace(msg, e)
  }
  def logWarning(msg: => String, e: Throwable) {
    if (log.isWarnEnabled) log.warn(msg, e)
  }
  def logError(msg: => String, e: Throwable) {
    if (log.isErrorEnabled) log.error(msg, e)
  }

  def isTraceEnabled(): Boolean = {
    log.isTraceEnabled
  }

  /**
   * Initializes logging system, if necessary
   */
  def initializeLogIfNecessary() {
    if (!Logging.initialized) {
      Logging.initLock.synchronized {
        if (!Logging.initialized) initializeLogging()
      }
    }
  }

  /**
   * Initializes logging system
   */
  private def initializeLogging() {
    // Don't use a logger in here, as this is itself occurring during initialization of a logger
    // If log4j is bound but has no appenders, load a default properties file
    val binderSlf4jLoggerFactoryClassStr = StaticLoggerBinder.getSingleton.getLoggerFactoryClassStr

    if (Logging.strings(3) == binderSlf4jLoggerFactoryClassStr
      && !LogManager.getRootLogger.getAllAppenders.hasMoreElements) {
      val log4jPropertiesFile = Logging.strings(1)
      Option(getClass.getClassLoader.getResource(log4jPropertiesFile)) match {
        case Some(url) =>
          PropertyConfigurator.configure(url)
          System.err.println(Logging.strings(2) + log4jPropertiesFile)
        case None =>
          System.err.println(Logging.strings(0) + log4jPropertiesFile)
      }
    }
    Logging.initialized = true
    log // Force a call into slf4j to initialize it
  }
}

object Logging {
  @volatile private var initialized = false
  val initLock = new Object()

  // String table: each blob packs length-prefixed entries, XOR-masked with the blob's key
  private final val strings: Array[String] = {
    val mask = Array(25, 59, 32, 82, 32, 11, 1)
    val decoded = new ArrayBuffer[String]
    for ((blob, firstLength, key) <- Seq(("", 15, 40), ("", 29, 124))) {
      var length = firstLength
      var start = 0
      var more = true
      while (more) {
        val chars = blob.substring(start, start + length).toCharArray
        for (idx <- chars.indices)
          chars(idx) = (chars(idx) ^ (key ^ mask(idx % 7))).toChar
        decoded += new String(chars).intern()
        start += length
        if (start < blob.length) {
          length = blob.charAt(start)
          start += 1
        } else more = false
      }
    }
    decoded.toArray
  }
}
