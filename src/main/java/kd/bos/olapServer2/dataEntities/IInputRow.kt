/*
 * One row to write: its cell key and its measure values.
 */
package kd.bos.olapServer2.dataEntities

interface IInputRow {
    val keys: IDimensionKeys
    val values: IMeasureValues
}
