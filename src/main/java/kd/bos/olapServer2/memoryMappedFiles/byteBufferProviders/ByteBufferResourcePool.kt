package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * A pool of temporary byte buffers for sandbox and computing data.
 */
class ByteBufferResourcePool
