/*
 * Wraps a source flow so that every collector is swapped for a KeyedCollector carrying the key and
 * a mode number.
 */
package unnamed

class KeyedFlow(
    private val source: tj,
    private val key: PreferenceKey,
    private val kind: Int,
) : tj {
    override suspend fun t(collector: uj) {
        // Kind 0, 1 and 2 pass their own mode, and every other kind, negative ones included, falls
        // through to mode 3.
        when (kind) {
            0 -> source.t(KeyedCollector(collector, key, 0))
            1 -> source.t(KeyedCollector(collector, key, 1))
            2 -> source.t(KeyedCollector(collector, key, 2))
            else -> source.t(KeyedCollector(collector, key, 3))
        }
    }
}
