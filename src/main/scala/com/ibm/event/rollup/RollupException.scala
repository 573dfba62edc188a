package com.ibm.event.rollup

/**
 * An exception from the rollup program.
 */
class RollupException(s: String) extends Exception(s)
