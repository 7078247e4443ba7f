/*
 * The values and holders the jobs pass around, the update transform (xo) and the context it runs in.
 */
package unnamed

import java.io.File
import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

data class VersionedValue(val value: Any?, val valueHash: Int, val version: Int)

data class ResultPair(val outcome: Any, val flag: Boolean)

data class StoreFailure(val error: Throwable, val version: Int)

class OptionalValue(private val value: Any?) : Serializable {
    fun value() = value
}

object Errors {
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}

class IntHolder(var value: Int = 0)

class ContextHolder(val context: File)

fun interface Loader {
    suspend fun load(): Any?
}

class SuspendableHolder(val loader: Loader)

class DataStoreOwner(val store: xd)

typealias ContextElement = CoroutineContext

fun interface xo {
    suspend fun transform(data: Any?): Any?
}

// The continuation and kind are passed by the caller but not needed here.
class UpdateLambdaAdapter(
    private val transform: xo,
    private val current: VersionedValue,
    continuation: Any?,
    kind: Int,
) {
    suspend fun invoke() = transform.transform(current.value)
}

object ContextSwitcher {
    suspend fun runIn(context: ContextElement, block: UpdateLambdaAdapter): Any? =
        withContext(context) { block.invoke() }
}
