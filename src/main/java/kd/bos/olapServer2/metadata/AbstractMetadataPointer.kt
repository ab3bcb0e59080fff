/*
 * Gives either a fixed value or one derived from a cube pointer. The derived value is cached and
 * recomputed through getValueCore only when no value is cached or the pointer returns a different
 * cube instance.
 */
package kd.bos.olapServer2.metadata

abstract class AbstractMetadataPointer<T : Any> private constructor(
    val directValue: T?,
    val usingDirectValue: Boolean,
    private val cubePointer: IMetadataPointer<Cube>?
) : IMetadataPointer<T?> {

    protected constructor(directValue: T?) : this(directValue, true, null) {

    }

    protected constructor(cubePoint: IMetadataPointer<Cube>) : this(null, false, cubePoint) {

    }

    private var _lastCube: Cube? = null
    private var _lastValue: T? = null

    override val value: T? get() {
        return if (usingDirectValue) {
            directValue
        } else {
            var lastValue = _lastValue
            val cubePoint = cubePointer!!

            // The cube is compared by identity, so an equal but distinct Cube object still
            // triggers recomputation.
            if (lastValue == null || cubePoint.value !== _lastCube) {
                val cube = cubePoint.value
                _lastCube = cube
                lastValue = this.getValueCore(cube)

                _lastValue = lastValue
            }

            lastValue
        }
    }

    abstract fun getValueCore(cube: Cube): T
}
