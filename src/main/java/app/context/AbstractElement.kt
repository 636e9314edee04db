/*
 * Base for one-element contexts: the element answers lookups only for its own key, folds by
 * applying the operation to itself once, and leaves plus and minusKey to the interface defaults.
 */
package app.context

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key

/** Common base for a single element in a coroutine context. */
public abstract class AbstractElement(
    final override val key: Key<*>
) : Element {

    override operator fun <E : Element> get(key: Key<E>): E? =
        if (this.key == key) {
            // The cast holds because the requested key matched this element's own key.
            @Suppress("UNCHECKED_CAST")
            this as E
        } else {
            null
        }

    final override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(initial, this)

    final override fun plus(context: CoroutineContext): CoroutineContext =
        super.plus(context)

    override fun minusKey(key: Key<*>): CoroutineContext =
        super.minusKey(key)
}
