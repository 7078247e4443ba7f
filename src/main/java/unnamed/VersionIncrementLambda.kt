/*
 * Increments the store's shared atomic version counter and writes key through the scope. When
 * shouldEmit is set, it also publishes a VersionedValue with the new version and the key's hash,
 * where a null key hashes to 0.
 */
package unnamed

class VersionIncrementLambda(
    private val versionHolder: IntHolder,
    private val store: xd,
    private val key: Any?,
    private val shouldEmit: Boolean,
) {
    suspend fun invoke(scope: UpdateScope) {
        versionHolder.value = store.h().b.p.incrementAndGet()
        scope.write(key)
        if (shouldEmit) {
            store.v.u(VersionedValue(key, key?.hashCode() ?: 0, versionHolder.value))
        }
    }
}
