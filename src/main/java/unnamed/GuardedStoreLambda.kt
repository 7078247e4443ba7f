/*
 * Reads from the store and wraps the result: kind 0 returns a ResultPair of the outcome and the
 * flag, and other kinds return a VersionedValue. The version comes from the store only when the
 * flag is set, and otherwise count is used.
 */
package unnamed

class GuardedStoreLambda(
    private val store: xd,
    private val count: Int,
    private val kind: Int,
) {
    suspend fun invoke(flag: Boolean): Any {
        when (kind) {
            0 -> {
                var version = count
                try {
                    return ResultPair(xd.e(store, flag), flag)
                } catch (error: Throwable) {
                    // An error thrown by the read becomes a StoreFailure value and is returned
                    // instead of being thrown.
                    if (flag) version = store.h().a()
                    return ResultPair(StoreFailure(error, version), flag)
                }
            }
            else -> {
                var version = count
                val data = store.j()
                if (flag) version = store.h().a()
                return VersionedValue(data, data?.hashCode() ?: 0, version)
            }
        }
    }
}
