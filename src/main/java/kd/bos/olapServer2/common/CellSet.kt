package kd.bos.olapServer2.common

/**
 * The result set of a command.
 */
class CellSet
