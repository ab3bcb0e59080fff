/*
 * Base type for the named rules that a ValidDataRuleCollection holds.
 */
package kd.bos.olapServer2.metadata

abstract class ValidDataRule(xId: Int, name: String) : NamedMetadata(xId, name)
