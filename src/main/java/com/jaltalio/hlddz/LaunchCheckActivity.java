/*
 * Entry activity: with no live MainActivity instance it starts one carrying this launch intent's
 * extras, otherwise it passes the intent to the running instance; either way it finishes itself at
 * once.
 */
package com.jaltalio.hlddz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class LaunchCheckActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if(MainActivity.mInstance == null) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtras(intent);
            startActivity(mainIntent);
        }
        else {
            MainActivity.mInstance.NotifyNewIntentEvent(intent);
        }

        Log.i("LaunchCheckActivity", "onCreate called");

        finish();
    }
}
