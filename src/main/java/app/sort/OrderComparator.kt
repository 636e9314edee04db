package app.sort

import java.util.Comparator

/**
 * OrderComparator compares `Comparable` values in natural (type 0) or reversed order.
 */
public class OrderComparator(private val type: Int) : Comparator<Comparable<*>> {
    /** @suppress */
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Comparable<*>, b: Comparable<*>): Int = when (type) {
        // Type 0 keeps natural order; any other value swaps the arguments, which reverses the
        // order.
        0 -> (a as Comparable<Any>).compareTo(b as Any)
        else -> (b as Comparable<Any>).compareTo(a as Any)
    }

    /** @suppress */
    override fun reversed(): Comparator<Comparable<*>> = when (type) {
        // Returns the opposite shared instance, so reversing twice gives the original order back.
        0 -> OrderComparator.REVERSE_ORDER
        else -> OrderComparator.NATURAL_ORDER
    }

    /** The order comparator. */
    public companion object {
        /** The natural order comparator. */
        public val NATURAL_ORDER: Comparator<Comparable<*>> = OrderComparator(0)

        /** The reversed order comparator. */
        public val REVERSE_ORDER: Comparator<Comparable<*>> = OrderComparator(1)
    }
}
