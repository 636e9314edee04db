/*
 * Supplies the two-argument functions handed to context folds, with kind choosing the behaviour.
 * Kind 1 merges an element into a context, kind 0 builds comma-separated text, and the other kinds
 * carry a boolean, context, count or element accumulator. Each branch casts the accumulator to the
 * type its kind expects, so pairing a kind with the wrong initial value fails with a cast error.
 */
package app.context

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlinx.coroutines.ThreadContextElement

/** Fold operations over coroutine context elements, chosen by [kind]. */
public class ContextFolder(private val kind: Int) : (Any?, Any?) -> Any? {
    /** @suppress */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        // Adds an element to a context, keeping the continuation interceptor at the end.
        1 -> {
            @Suppress("NAME_SHADOWING")
            val p1 = p1 as CoroutineContext

            @Suppress("NAME_SHADOWING")
            val p2 = p2 as Element

            // Removing the key first makes an added element replace any older one with the same
            // key.
            var minusKey = p1.minusKey(p2.key)
            minusKey = when {
                // If nothing else remains, the added element stands alone without a node.
                minusKey === EmptyContext -> p2

                else -> {
                    val interceptor = minusKey[ContinuationInterceptor]

                    when {
                        interceptor == null -> CombinedContext(p2, minusKey)

                        else -> {
                            // The interceptor is lifted out and put in the outermost node; e.g.
                            // adding B to node(I, A) gives node(I, node(B, A)).
                            val left = minusKey.minusKey(ContinuationInterceptor)

                            when {
                                left === EmptyContext -> CombinedContext(interceptor, p2)

                                else -> CombinedContext(interceptor, CombinedContext(p2, left))
                            }
                        }
                    }
                }
            }
            minusKey
        }

        0 -> {
            @Suppress("NAME_SHADOWING")
            val p1 = p1 as String

            @Suppress("NAME_SHADOWING")
            val p2 = p2 as Element

            val str = p2.toString()
            when {
                // The first element gives its text alone, so no leading comma appears.
                p1.isEmpty() -> str
                else -> "$p1, $str"
            }
        }

        2 -> {
            @Suppress("NAME_SHADOWING")
            val p1 = p1 as Boolean

            @Suppress("NAME_SHADOWING")
            val p2 = p2 as Element

            // Passes the boolean through unchanged; the element is only cast.
            p1
        }

        3 -> {
            val left = p1 as CoroutineContext

            @Suppress("NAME_SHADOWING")
            val p2 = p2 as Element

            // Adds each folded element onto the accumulated context in turn.
            left.plus(p2)
        }

        4 -> {
            val left = p1 as CoroutineContext

            @Suppress("NAME_SHADOWING")
            val p2 = p2 as Element

            left.plus(p2)
        }

        5 -> {
            val acc = p1 as Int

            @Suppress("NAME_SHADOWING")
            val p2 = p2 as Element

            // Adds one per element, so folding three elements from 0 gives 3.
            acc + 1
        }

        // Counts ThreadContextElement entries; a zero count yields the element itself.
        6 -> {
            // A non-Int accumulator, such as an element stored earlier, counts as 1; e.g. from 0,
            // a first thread element gives that element, and a second then gives 2.
            val acc = p1 as? Int ?: 1

            @Suppress("NAME_SHADOWING")
            val p2 = p2 as Element

            when (p2) {
                is ThreadContextElement<*> -> when (acc) {
                    0 -> p2

                    else -> acc + 1
                }

                else -> p1
            }
        }

        // Keeps the first ThreadContextElement found.
        7 -> {
            var state = p1 as ThreadContextElement<*>?

            @Suppress("NAME_SHADOWING")
            val p2 = p2 as Element

            when (state) {
                // The state is filled only while null, so later thread elements are ignored and
                // other elements leave it null.
                null -> state = p2 as? ThreadContextElement<*>

                else -> Unit
            }
            state
        }

        else -> {
            // Any other kind returns the accumulator unchanged.
            val state = p1

            @Suppress("NAME_SHADOWING")
            val p2 = p2 as Element

            state
        }
    }
}
