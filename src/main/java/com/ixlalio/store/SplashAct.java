/*
 * Opening screen that forwards to MainActivity and then finishes itself. When it is not the task
 * root and was started by a launcher MAIN intent, it only finishes, so the task that already
 * exists is shown instead.
 */
package com.ixlalio.store;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class SplashAct extends AppCompatActivity {
    public final void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int relaunchedFromLauncher;
        // When the launcher starts the app again while a task already exists, just close this splash.
        if (!this.isTaskRoot()) {
            Intent intent = this.getIntent();
            String action = intent.getAction();
            relaunchedFromLauncher = intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action) ? 1 : 0;
            if (relaunchedFromLauncher != 0) {
                this.finish();
                return;
            }
        }

        this.openMainActivity();
    }
}
