/*
 * Map helpers: mapOf builds an insertion-ordered, mutable LinkedHashMap sized for its pairs, which
 * lets response classes add keys later.
 */
package app.maps

fun <K, V> mapOf(vararg pairs: Pair<K, V>): kotlin.collections.MutableMap<K, V> =
    LinkedHashMap<K, V>(mapCapacity(pairs.size)).apply { putAllPairs(this, pairs) }

@Suppress("UNCHECKED_CAST")
fun <K, V> emptyMap(): kotlin.collections.Map<K, V> = kotlin.collections.emptyMap<K, V>()

fun <K, V> putAllPairs(map: kotlin.collections.MutableMap<in K, in V>, pairs: Array<out Pair<K, V>>) {
    for ((first, second) in pairs) {
        map.put(first, second)
    }
}

/**
 * Sizes the table so the pairs fit under the 0.75 load factor, e.g. 6 pairs give 6/0.75+1 = 9.
 */
private fun mapCapacity(expectedSize: Int): Int = when {
    expectedSize < 3 -> expectedSize + 1
    expectedSize < (1 shl 30) -> (expectedSize / 0.75F + 1.0F).toInt()
    else -> Int.MAX_VALUE
}
