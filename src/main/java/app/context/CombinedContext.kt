/*
 * Stores a coroutine context as a left-leaning chain of nodes, each holding one element with the
 * rest of the context on its left and a plain element at the far end. Lookup and minusKey walk
 * leftwards, and plus folds the added context into this one through ContextFolder kind 1. Equality
 * compares sizes and then membership, so element order does not matter.
 */
package app.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key

/** Combined-context linked list node backing a coroutine context. */
public class CombinedContext(
    /**
     * The element held by this node.
     */
    private val element: Element,
    /**
     * The rest of the context in a chain, pointing to either another [CombinedContext] or a single [Element].
     */
    private val left: CoroutineContext,
) : CoroutineContext, Serializable {

    /**
     * Walks the chain in a loop rather than by recursion, and the first node whose element matches
     * the key wins.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
    
            val next = cur.left
    
            if (next is CombinedContext) {
                cur = next
            } else {
                // The last left is not a node, so it is asked directly and its answer ends the
                // walk.
                return next[key]
            }
        }
    }

    /** @suppress */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    /**
     * Adding the empty context returns this unchanged; otherwise each added element is folded in
     * one at a time, starting from this chain.
     */
    override fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyContext) this else context.fold<Any?>(this, ContextFolder(1)) as CoroutineContext

    override fun minusKey(key: Key<*>): CoroutineContext {
        return when {
            // When this node holds the key, its left part is the result and is not searched
            // further.
            element[key] != null -> left
            else -> {
                val newLeft = left.minusKey(key)
    
                when {
                    // If nothing was removed further left, this node is reused rather than
                    // rebuilt; if only this element remains, it is returned without a node.
                    newLeft === left -> this
                    newLeft === EmptyContext -> element
                    else -> CombinedContext(element, newLeft)
                }
            }
        }
    }

    /* Number of elements in this chain. */
    private fun size(): Int {
        var cur = this
        // Starts at 2 because this node and the final non-node left each count once; e.g. C over
        // node(B, A) walks one step and returns 3.
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    /**
     * An element is present when looking up its key yields an equal element.
     */
    private fun contains(element: Element): Boolean = this[element.key] == element

    /* Whether every element of [context] is also in this context. */
    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                // The final left of the chain is treated as an element and checked like the
                // others.
                return contains(next as Element)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is CombinedContext) {
            return false
        }

        // Equal sizes, plus every element of this being found in other, means both hold the same
        // elements in any order.
        val otherSize = other.size()
        val thisSize = this.size()
        if (otherSize != thisSize) {
            return false
        }

        return other.containsAll(this)
    }

    /**
     * Sums the element hashes down the chain, so the hash ignores order just as equals does.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    /**
     * Fold visits the far left first, so B over A prints [A, B].
     */
    override fun toString(): String =
        "[" + (fold<Any?>("", ContextFolder(0)) as String) + "]"
}
