package kd.bos.olapServer2.security

/**
 * The user privilege level that gates who sees an alert; None means visible to everyone.
 */
enum class PrivilegeType(val code: Int) {
    None(0)
}
