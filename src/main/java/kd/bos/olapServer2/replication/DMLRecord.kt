package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

/**
 * Reads a version 1 DML record: the V2 layout, except that an INSERT holds every dimension of the
 * cube, so getRow is called with the cube's full dimension count.
 */
class DMLRecord(head: RedoRecordHead, body: ByteBuffer) : IDMLRecord by DMLRecordV2(head, body)
