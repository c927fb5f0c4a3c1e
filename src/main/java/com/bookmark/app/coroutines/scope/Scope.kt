package com.bookmark.app.coroutines.scope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** A scope for background work that outlives a screen: its jobs run on the IO threads. */
fun createScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
