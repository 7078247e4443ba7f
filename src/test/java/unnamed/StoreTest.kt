/*
 * Tests of the six jobs, each on a store over a fresh temporary file.
 */
package unnamed

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class StoreTest {
    /**
     * The name is unique, and deleting the file leaves the store on its missing-file path.
     */
    private val file = File.createTempFile("store", null).apply { delete() }
    private val store = xd(file, null)

    @Test
    fun guardedReads() = runBlocking<Unit> {
        store.k("a", false)
        // Kind 0 with flag true reports the counter's version 1, not the 5 passed in, and the
        // value's hashCode.
        assertEquals(ResultPair(VersionedValue("a", "a".hashCode(), 1), true), GuardedStoreLambda(store, 5, 0).invoke(true))
        // Kind 1 with flag false keeps the version passed in.
        assertEquals(5, (GuardedStoreLambda(store, 5, 1).invoke(false) as VersionedValue).version)
        // These two bytes are not a serialization stream, so j throws. Kind 0 returns that error
        // as a StoreFailure instead of throwing.
        file.writeBytes(byteArrayOf(1, 2))
        val failure = (GuardedStoreLambda(store, 5, 0).invoke(true) as ResultPair).outcome as StoreFailure
        assertEquals(1, failure.version)
        assertIs<StoreReadException>(failure.error)
    }

    @Test
    fun keyedModes() = runBlocking<Unit> {
        store.k(mapOf("s" to "x", "b" to true, "i" to 2, "l" to 3L), false)
        // The index doubles as the mode: 0 String, 1 Boolean, 2 Int, 3 Long.
        val got = listOf("s", "b", "i", "l").mapIndexed { mode, key -> SuspendUtils.firstValue(KeyedFlow(store.g(), PreferenceKey(key), mode)) }
        assertEquals(listOf("x", true, 2, 3L), got)
        // A type that does not match the mode yields null rather than an exception.
        assertNull(SuspendUtils.firstValue(KeyedFlow(store.g(), PreferenceKey("s"), 2)))
    }

    @Test
    fun storeOpen() = runBlocking<Unit> {
        // This folder does not exist yet, so the write below relies on UpdateScope creating it.
        val dir = File(file.path + "d")
        (DataStoreProvider.getDataStore(dir).delegate as xd).k(mapOf("f" to "n", "on" to true, "i" to 4), true)
        val result = ResultHolder()
        // Kind 1 expects a File named by the stored string, so "n" becomes dir/n. One ResultHolder
        // is reused and read right after each call.
        val got = listOf("f" to 0, "f" to 1, "on" to 2, "i" to 3).map { (key, kind) ->
            StoreOpenLambda(key, ContextHolder(dir), result, kind).invoke()
            result.value
        }
        assertEquals(listOf("n", File(dir, "n"), true, 4), got)
    }

    @Test
    fun updates() = runBlocking<Unit> {
        // A null value from the missing file counts as an empty list.
        val add = xo { (it as List<*>?).orEmpty() + 1 }
        assertEquals(listOf(1), UpdateDataLambda(store, Dispatchers.IO, add, 1).invoke())
        assertEquals(listOf(1), store.j())
        UpdateDataLambda(store, Dispatchers.IO, xo { it }, 1).invoke()
        // The counter still reads 1 after a transform that returned its input unchanged.
        assertEquals(1, store.h().a())
        store.k(mutableListOf(1), false)
        val mutate = xo { (it as MutableList<Int>).add(2); it }
        // Changing the input in place instead of returning a new value is rejected.
        val error = assertFailsWith<IllegalStateException> { UpdateDataLambda(store, Dispatchers.IO, mutate, 1).invoke() }
        assertContains(error.message!!, "was mutated")

        val data = ResultHolder()
        val version = IntHolder()
        UpdateDataLambda(store, data, version, 0).invoke()
        // Version 2 comes from the k call above.
        assertEquals(listOf(1) to 2, data.value to version.value)
        file.writeBytes(byteArrayOf(1, 2))
        UpdateDataLambda(store, data, version, 0).invoke()
        // After the corrupt bytes, the list is readable again and the version is 3.
        assertEquals(listOf(1) to 3, store.j() to version.value)
    }

    @Test
    fun fetches() = runBlocking<Unit> {
        val owner = DataStoreOwner(store)
        // With no file, the empty map is expected even though this store's default is null.
        assertEquals(EmptyDefaults.EMPTY, ValueFetchLambda(owner, 0).invoke())
        store.k(OptionalValue("v"), false)
        // The stored OptionalValue is unwrapped.
        assertEquals("v", ValueFetchLambda(owner, 0).invoke())
        assertEquals("l", ValueFetchLambda(SuspendableHolder { "l" }, 1).invoke())
    }

    @Test
    fun versionIncrements() = runBlocking<Unit> {
        val version = IntHolder()
        VersionIncrementLambda(version, store, "a", false).invoke(UpdateScope(file))
        assertEquals("a" to 1, store.j() to version.value)
        // With updateCache false, the file and version change but the cache stays empty.
        assertNull(store.v.value)
        VersionIncrementLambda(version, store, "b", true).invoke(UpdateScope(file))
        assertEquals(VersionedValue("b", "b".hashCode(), 2), store.v.value)
    }
}
