/*
 * Copies a collection's elements into a new or caller-supplied array, treating the reported size
 * only as a first guess. Both functions fill a preallocated array from the iterator. If the
 * iterator yields more than size said, the array grows by about half; if it yields fewer, the
 * array is trimmed or its end is marked, so the result matches exactly what was iterated.
 */
package app.collections

/**
 * A shared zero-length array, so every empty result from toObjectArray is this same instance.
 */
private val EMPTY_ARRAY = arrayOfNulls<Any>(0)

fun toObjectArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0)
        return EMPTY_ARRAY
    val iterator = collection.iterator()
    // A nonzero size with an already exhausted iterator, e.g. after a concurrent removal, still
    // gives the empty array.
    if (!iterator.hasNext())
        return EMPTY_ARRAY
    var result = arrayOfNulls<Any>(size)
    var index = 0
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext())
                return result
            // Grows by about 1.5 times as (index*3+1) ushr 1, e.g. index 4 gives 13 ushr 1 = 6.
            var newSize = index * 3 + 1 ushr 1
            // Once index*3+1 overflows, the new size no longer exceeds index, so it is capped at
            // Int.MAX_VALUE - 2.
            if (newSize <= index) {
                // overflow - terminate or choose some max size
                if (index >= Int.MAX_VALUE - 2)
                    throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // Fewer elements arrived than size promised, so the array is trimmed to the count
            // actually stored.
            return result.copyOf(index)
        }
    }
}

fun toTypedArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null)
        throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        if (array.isNotEmpty())
            array[0] = null
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty())
            array[0] = null
        return array
    }
    // A too-small array is replaced by a new one of the same runtime component type, e.g. 5
    // elements and a 3-slot String array give a 5-slot String array.
    var result = if (size <= array.size) array else {
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    var index = 0
    while (true) {
        result[index++] = iterator.next()
        if (index >= result.size) {
            if (!iterator.hasNext())
                return result
            var newSize = index * 3 + 1 ushr 1
            if (newSize <= index) {
                if (index >= Int.MAX_VALUE - 2)
                    throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            // If the caller's array still holds everything, the slot after the last element is
            // nulled as an end marker; a grown or new array is trimmed instead.
            return if (result == array) {
                array[index] = null
                array
            } else result.copyOf(index)
        }
    }
}
