/*
 * The flow types the store speaks: a flow (tj), its collector (uj), a store's data flow (ad), and
 * the collectors and transformers that pick one preference out of each emitted map.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

fun interface tj {
    suspend fun t(collector: uj)
}

fun interface uj {
    suspend fun u(value: Any?)
}

interface ad {
    fun g(): tj
}

class PreferenceKey(val name: String)

class KeyedCollector(
    private val collector: uj,
    private val key: PreferenceKey,
    private val mode: Int,
) : uj {
    override suspend fun u(value: Any?) {
        val found = (value as Map<*, *>)[key.name]
        collector.u(
            when (mode) {
                0 -> found as? String
                1 -> found as? Boolean
                2 -> found as? Int
                else -> found as? Long
            },
        )
    }
}

// Only kind 24 is called: the String under the key names a file in the context folder.
class FlowTransformer(
    private val source: tj,
    private val key: PreferenceKey,
    private val holder: ContextHolder,
    kind: Int,
) : tj {
    override suspend fun t(collector: uj) = source.t { prefs ->
        collector.u(((prefs as Map<*, *>)[key.name] as? String)?.let { File(holder.context, it) })
    }
}

object SuspendUtils {
    suspend fun firstValue(source: tj): Any? = flow { source.t { emit(it) } }.first()
}

class ResultHolder(var value: Any? = null) : uj {
    override suspend fun u(value: Any?) {
        this.value = value
    }
}
