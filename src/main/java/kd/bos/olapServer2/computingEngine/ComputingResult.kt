package kd.bos.olapServer2.computingEngine

/**
 * One computed value of a target cell. targetKeyIndexAtMainCube: >= 0 an existing main-cube row,
 * -2 unknown (look up or insert), -1 none.
 */
class ComputingResult(var measureValue: Any?, var targetKeyIndexAtMainCube: Long = -1L)
