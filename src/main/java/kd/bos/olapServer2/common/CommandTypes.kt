package kd.bos.olapServer2.common

/**
 * The action of a metadata command.
 */
enum class CommandTypes {
    create,
    alter,
    drop,
    repair
}
