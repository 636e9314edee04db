package com.fendanex.core.engine.impl

/** Bookkeeping time budget in milliseconds. */
private const val WARM_BOOKKEEPING_BUDGET_MS = 500L
