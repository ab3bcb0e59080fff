package kd.bos.olapServer2.dataEntities

/**
 * Packs one dimension's member position into the fewest bits; a fixed member needs 0 bits.
 */
class ZipIntSerializer(val minValue: Int, val maxValue: Int) {
    val bitCount: Int = if (maxValue <= minValue) 0 else 32 - Integer.numberOfLeadingZeros(maxValue - minValue)
}
