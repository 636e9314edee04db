package com.fendanex.core.engine.impl

import io.nekohasekai.libbox.StringIterator

import java.util.NoSuchElementException

/**
 * Empty [StringIterator] singleton: a harmless zero-length stand-in wherever
 * libbox expects a [StringIterator].
 */
internal object EmptyStringIterator : StringIterator {
    override fun hasNext(): Boolean = false
    /**
     * Always throws, because hasNext() is always false; callers must check hasNext() first.
     */
    override fun next(): String = throw NoSuchElementException()
    override fun len(): Int = 0
}
