/*
 * Holds the two reflected Method handles, pauseAndroid and wakeAndroid, together as one value.
 */
package app.tunnel

import java.lang.reflect.Method

internal data class PatchedMethods(
    val pauseAndroid: Method,
    val wakeAndroid: Method,
)
