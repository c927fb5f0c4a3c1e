package com.bookmark.app.base

import android.content.Context

/** The application context, set by the Application class when the app starts. */
lateinit var appContext: Context
