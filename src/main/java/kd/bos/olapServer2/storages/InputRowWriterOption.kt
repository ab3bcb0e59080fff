package kd.bos.olapServer2.storages

data class InputRowWriterOption(
    val enableLock: Boolean = true,
    val enableLoadOriginalValues: Boolean = false,
    val enableCreatingEvent: Boolean = true,
    val enableObserver: Boolean = true,
    val writeToBase: Boolean = true
) {
    companion object {
        val default = InputRowWriterOption()

        /** For a writer created inside the creating event and never closed: no lock, no event, cache partitions; in a logged transaction it logs what it writes. */
        val cachePartition = InputRowWriterOption(
            enableLock = false,
            enableLoadOriginalValues = false,
            enableCreatingEvent = false,
            enableObserver = true,
            writeToBase = false
        )
    }
}
