package app.entropy

import threads.ThreadLocalHolder
import java.util.Random

/**
 * Hands out one [Random] per thread.
 */
class ThreadLocalRandomSource : RandomSourceBase() {
    val perThreadRandom = ThreadLocalHolder(6)
    /**
     * The cast assumes the holder only ever yields Random instances.
     */
    override fun getRandom(): Random = perThreadRandom.get() as Random
}
