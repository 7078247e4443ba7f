/*
 * Reads one preference named by fileName: it gets the data store for the holder's context, builds
 * a flow filtered by key, and puts the first emitted value into resultHolder.
 */
package unnamed

class StoreOpenLambda(
    private val fileName: String,
    private val holder: ContextHolder,
    private val resultHolder: ResultHolder,
    private val kind: Int,
) {
    suspend fun invoke() {
        val key = PreferenceKey(fileName)
        val flow = DataStoreProvider.getDataStore(holder.context).delegate.g()
        // Kinds 0 and 2 map to KeyedFlow modes 0 and 1, and any other kind maps to mode 2. Kind 1
        // uses FlowTransformer, which also gets the holder.
        when (kind) {
            0 -> {
                resultHolder.value = SuspendUtils.firstValue(KeyedFlow(flow, key, 0))
            }
            1 -> {
                resultHolder.value = SuspendUtils.firstValue(FlowTransformer(flow, key, holder, 24))
            }
            2 -> {
                resultHolder.value = SuspendUtils.firstValue(KeyedFlow(flow, key, 1))
            }
            else -> {
                resultHolder.value = SuspendUtils.firstValue(KeyedFlow(flow, key, 2))
            }
        }
    }
}
