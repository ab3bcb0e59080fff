/*
 * Holds a value that is assigned after construction; reading it before any assignment throws
 * UninitializedPropertyAccessException.
 */
package kd.bos.olapServer2.metadata

import kotlin.UninitializedPropertyAccessException

class LazyInitializedValue<T>{
    /**
     * A private sentinel object, not null, marks the unset state, so null stays a valid stored
     * value when T is nullable.
     */
    private var _value:Any? = UninitializedValue

    private object UninitializedValue
    /**
     * Throws [UninitializedPropertyAccessException] if this value was not
     * initialized yet.
     */
    var value: T
        @Suppress("UNCHECKED_CAST")
        get() {
            if (_value === UninitializedValue)
                throwUninitializedPropertyAccessException()
            return _value as T
        }
        set(value) {
            _value = value
        }

    private fun throwUninitializedPropertyAccessException() {
        throw UninitializedPropertyAccessException("lazy init field has not been initialized")
    }
}
