/*
 * Example program: stores a name and a count in the preferences of a folder, then reads them back.
 * Usage: <folder> <name> <count>
 */
package unnamed

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

@Suppress("UNCHECKED_CAST")
fun main(args: Array<String>) = runBlocking {
    val context = ContextHolder(File(args[0]))
    val store = DataStoreProvider.getDataStore(context.context).delegate as xd
    val add = xo { prefs -> prefs as Map<String, Any?> + mapOf("name" to args[1], "count" to args[2].toInt()) }
    println("stored: " + UpdateDataLambda(store, Dispatchers.IO, add, 1).invoke())
    val result = ResultHolder()
    StoreOpenLambda("name", context, result, 0).invoke()
    println("name: " + result.value)
    StoreOpenLambda("count", context, result, 3).invoke()
    println("count: " + result.value)
}
