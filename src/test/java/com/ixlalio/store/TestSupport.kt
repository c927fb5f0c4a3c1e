/*
 * Helpers shared by the tests in this package. waitUntil drives Robolectric's paused main looper
 * while polling a condition. started captures the intent that a start function fires from a
 * throwaway activity. stubServer starts a StubServer and writes its address into the server_url
 * preference.
 */
package com.ixlalio.store

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until cond holds: background work posts its results there. */
fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idle() runs every task already posted to the main looper, so results posted from other
        // threads are delivered before cond is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        // Throws IllegalStateException once timeoutMs has passed (15 s by default), failing the
        // calling test.
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}

/** The intent that start starts from an activity. */
fun started(start: (android.app.Activity) -> Unit): android.content.Intent {
    val host = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
    start(host)
    // Taken from both of Robolectric's lists, so that later looks see only what comes after.
    shadowOf(host).nextStartedActivityForResult
    return shadowOf(host).nextStartedActivity
}

/** Starts the stub server on port (0: a free one) and points the app at it. */
fun stubServer(port: Int = 0): server.StubServer =
    server.StubServer(port, java.nio.file.Paths.get("stubs/pages").toAbsolutePath()).also {
        com.ixlalio.flutterbookmarkplugin.utils.Preference("server_url", "").set("http://localhost:${it.port()}/")
    }
