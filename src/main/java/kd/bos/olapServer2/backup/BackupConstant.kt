package kd.bos.olapServer2.backup

object BackupConstant {
    /**
     * The magic string at the start of a cube backup stream, format version 5.
     */
    const val backupFileHeader_v5 = "KDOLAP-BACKUP-V5"
}
