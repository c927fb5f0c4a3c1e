package com.ixlalio.store;

import android.content.Intent;
import android.os.Bundle;

import e.b.k.c;

import g.g.a.n.a.a_2;
import g.g.a.n.a.b;

import j.a0.d.l_2;

public final class SplashAct extends c {
    public final void openMainActivity() {
        b builder = new b(MainActivity.class);
        builder.a(a_2.opaque);
        startActivity(builder.b(this));
        // Finishing removes the splash from the back stack, so Back from the main activity does
        // not return here.
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int relaunchedFromLauncher;
        // When the launcher starts the app again while a task already exists, just close this splash.
        if (!this.isTaskRoot()) {
            Intent intent = this.getIntent();
            l_2.b(intent, "intent");
            String action = intent.getAction();
            // Only an intent that is both MAIN and LAUNCHER counts as a relaunch. Any other intent
            // reaching a non-root splash still opens the main activity.
            relaunchedFromLauncher = intent.hasCategory("android.intent.category.LAUNCHER") && l_2.a("android.intent.action.MAIN", action) ? 1 : 0;
            if (relaunchedFromLauncher != 0) {
                this.finish();
                return;
            }
        }

        // Reached when this activity is the task root or the intent was not a launcher relaunch.
        this.openMainActivity();
    }
}
