/*
 * Declares the compute modes; Default is the only value.
 */
package kd.bos.olapServer2.computingEngine

enum class ComputeMode {
    Default
}
