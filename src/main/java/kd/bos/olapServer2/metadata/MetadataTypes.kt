/*
 * Kinds of metadata object a command can target, used to pick its handler.
 */
package kd.bos.olapServer2.metadata

enum class MetadataTypes {
    Unknown, Cube, Dimension, Hierarchy, Level, Measure, Member, Enums, EnumMember, Partition, AggFactor,
    AggShieldRule, ValidDataRule, Sandbox, PiecewiseExpression, CubeDataScope
}
