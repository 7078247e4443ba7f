/*
 * Kind 0 reloads the data and its version into holders owned by the caller. Other kinds apply a
 * transform to the current value and write back a result only if it differs.
 */
package unnamed

class UpdateDataLambda(
    private val store: xd,
    private val refOrContext: Any,
    private val refOrTransform: Any,
    private val kind: Int,
) {
    suspend fun invoke(): Any? = when (kind) {
        0 -> {
            val versionRef = refOrTransform as IntHolder
            val dataRef = refOrContext as ResultHolder
            try {
                dataRef.value = store.j()
                versionRef.value = store.h().a()
            } catch (e: StoreReadException) {
                // rewrite the current value and keep the version the write reports
                versionRef.value = store.k(dataRef.value, true)
            }
            Unit
        }
        else -> {
            val current = xd.e(store, true) as VersionedValue
            val result = ContextSwitcher.runIn(refOrContext as ContextElement, UpdateLambdaAdapter(refOrTransform as xo, current, null, 4))
            // The hash must still match the one recorded at read time, because a mismatch means
            // the transform changed the read object in place.
            if ((current.value?.hashCode() ?: 0) == current.valueHash) {
                // An equal result skips the write, but it is still returned.
                if (current.value != result) store.k(result, true)
                result
            } else Errors.fail("Data in DataStore was mutated but DataStore is only compatible with Immutable types.")
        }
    }
}
