/*
 * The file-backed store: xd keeps one value in a file by Java serialization, with a shared version
 * counter and a cache of the last value written, and DataStoreProvider hands out one preference
 * store for each context folder.
 */
package unnamed

import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.atomic.AtomicInteger

/**
 * Reads go straight to the file through j, and g serves the cached value only while its version
 * still matches the shared counter.
 */
class xd(private val file: File, private val default: Any?) : ad {
    /**
     * Each store builds its own counter starting at 0, so two xd objects over the same file do not
     * see each other's versions.
     */
    private val coordinator = VersionCoordinator(SharedCounter(AtomicInteger()))
    /**
     * g casts this holder's value to VersionedValue?, so it may only ever hold null or a
     * VersionedValue.
     */
    val v = ResultHolder()

    fun h() = coordinator

    fun j(): Any? {
        // A missing file is not created here. Stores from DataStoreProvider return the empty map,
        // and the tests' store returns null.
        if (!file.exists()) return default
        try {
            return ObjectInputStream(file.inputStream()).use { it.readObject() }
        } catch (error: Exception) {
            // Any failure, from unreadable bytes to an unknown class, reaches callers as
            // StoreReadException, an IOException that keeps the original cause.
            throw StoreReadException(error)
        }
    }

    suspend fun k(data: Any?, updateCache: Boolean): Int {
        val version = IntHolder()
        VersionIncrementLambda(version, this, data, updateCache).invoke(UpdateScope(file))
        return version.value
    }

    /**
     * A stale or absent cache triggers e with flag true, and that result must be a VersionedValue
     * or the cast throws.
     */
    override fun g() = tj { collector ->
        val cached = v.value as VersionedValue?
        collector.u(if (cached?.version == h().a()) cached.value else (e(this, true) as VersionedValue).value)
    }

    fun dataFlow() = g()

    companion object {
        // If nothing is cached yet, version 0 is passed.
        suspend fun e(store: xd, flag: Boolean) =
            GuardedStoreLambda(store, (store.v.value as VersionedValue?)?.version ?: 0, 1).invoke(flag)
    }
}

class SharedCounter(val p: AtomicInteger)

class VersionCoordinator(val b: SharedCounter) {
    fun a() = b.p.get()
}

class UpdateScope(private val file: File) {
    fun write(value: Any?) {
        // The folder is created before the stream is opened, so the first write into a new context
        // folder succeeds.
        file.absoluteFile.parentFile.mkdirs()
        // Each write replaces the whole file, and the value must be Serializable.
        ObjectOutputStream(file.outputStream()).use { it.writeObject(value) }
    }
}

class StoreReadException(cause: Throwable) : IOException(cause)

class PreferenceStore(val delegate: ad)

object EmptyDefaults {
    val EMPTY = emptyMap<String, Any?>()
}

object DataStoreProvider {
    private val stores = HashMap<File, PreferenceStore>()

    /**
     * The lock makes concurrent callers for one folder share a single store. Keys compare by path,
     * so two spellings of the same folder yield two stores.
     */
    fun getDataStore(context: File) = synchronized(stores) {
        stores.getOrPut(context) { PreferenceStore(xd(File(context, "preferences"), EmptyDefaults.EMPTY)) }
    }
}
