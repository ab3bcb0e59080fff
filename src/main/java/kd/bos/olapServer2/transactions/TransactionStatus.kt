package kd.bos.olapServer2.transactions

/**
 * While a transaction rolls back it is Aborted, so its row changes are logged as compensation.
 */
enum class TransactionStatus {
    Active,
    Committed,
    Aborted
}
