/*
 * Returns the Android context it was built with, unchanged, on each call to get.
 */
package inject

import android.content.Context

class ContextProvider(private val context: Context) {
    fun get(): Context = context
}
