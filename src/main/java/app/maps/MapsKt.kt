package app.maps

/**
 * Pairs keep their order, and a later pair with a duplicate key overwrites the earlier value.
 */
fun <K, V> mapOf(vararg pairs: a8.Pair<K, V>): kotlin.collections.MutableMap<K, V> =
    LinkedHashMap<K, V>(mapCapacity(pairs.size)).apply { putAllPairs(this, pairs) }

@Suppress("UNCHECKED_CAST")
fun <K, V> emptyMap(): kotlin.collections.Map<K, V> = EmptyMap as kotlin.collections.Map<K, V>

fun <K, V> putAllPairs(map: kotlin.collections.MutableMap<in K, in V>, pairs: Array<out a8.Pair<K, V>>) {
    for ((first, second) in pairs) {
        map.put(first, second)
    }
}
