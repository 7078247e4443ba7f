/*
 * Gets a value on demand: kind 0 takes the first item from the owner's store flow, and other kinds
 * ask the holder's loader.
 */
package unnamed

class ValueFetchLambda(
    private val source: Any,
    private val kind: Int,
) {
    suspend fun invoke(): Any? = when (kind) {
        0 -> {
            val owner = source as DataStoreOwner
            // A null first item gives EmptyDefaults.EMPTY.
            val found = SuspendUtils.firstValue(owner.store.dataFlow()) as OptionalValue?
            if (found != null) found.value() else EmptyDefaults.EMPTY
        }
        else -> (source as SuspendableHolder).loader.load()
    }
}
