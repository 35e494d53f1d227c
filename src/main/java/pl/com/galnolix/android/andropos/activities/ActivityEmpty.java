/*
 * Finishes inside onCreate, so it closes at once without showing anything.
 */
package pl.com.galnolix.android.andropos.activities;

import android.app.Activity;
import android.os.Bundle;

public class ActivityEmpty extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
