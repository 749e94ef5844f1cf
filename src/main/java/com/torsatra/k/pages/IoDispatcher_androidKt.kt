package com.torsatra.k.pages

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Android actual for the expect declaration, backed by the shared Dispatchers.IO pool.
 */
actual val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
