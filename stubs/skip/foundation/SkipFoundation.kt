// Stand-in for Skip's Foundation runtime (skip.foundation), which no registry serves: only the
// members that this project's files call.
package skip.foundation

import android.content.Context
import android.util.Log
import kotlin.reflect.KClass

/** Logs through android.util.Log, tagged with the category. */
class SkipLogger(val subsystem: String, val category: String) {
    fun info(message: String) {
        Log.i(category, message)
    }
}

/** The process's information; launch keeps the application context for the Swift side. */
object ProcessInfo {
    var androidContext: Context? = null
        private set

    fun launch(context: Context) {
        androidContext = context
    }
}

/** A module's resource bundle, located by a class of that module. */
class Bundle(val locator: KClass<*>) {
    companion object
}
