package com.torsatra.k.pages

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Android IO dispatcher, backed by the shared Dispatchers.IO pool.
 */
val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
