package kd.bos.olapServer2.query.match

/**
 * Full: every member or bit. StoredFull: every stored member plus the explicit bits. Match: only the
 * explicit bits. Empty: nothing.
 */
enum class MatchBitmapType {
    Full,
    StoredFull,
    Match,
    Empty
}
