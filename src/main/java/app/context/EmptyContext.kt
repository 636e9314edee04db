package app.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key

/** The empty coroutine context. */
public object EmptyContext: CoroutineContext, Serializable {
    /** Always returns null. */
    override fun <E : Element> get(key: Key<E>): E? = null

    /** Returns [initial] unchanged. */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R = initial

    /** Returns [context] itself. */
    override fun plus(context: CoroutineContext): CoroutineContext = context

    /** Always returns this. */
    override fun minusKey(key: Key<*>): CoroutineContext = this

    /**
     * Zero keeps this neutral in the summed hashes of CombinedContext.
     */
    override fun hashCode(): Int = 0

    /**
     * The text is fixed because there are no elements to list.
     */
    public override fun toString(): String = "EmptyCoroutineContext"
}
