/*
 * Handles a notification-click launch: it copies each intent extra into a JSON object keyed by the
 * extra's name, passes the JSON text to YDConverter.transmitNotificationClick, and then closes
 * itself.
 */
package com.youdao.ydpush.oppo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.youdao.ydpush.pushcore.converter.YDConverter;

import java.util.Set;

import org.json.JSONObject;

public class OppoLoadActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        dealClick(bundle);
    }


    protected void dealClick(Bundle extras) {
        try {
            if (extras == null) {
                finish();
                return;
            }
            Set<String> keys = extras.keySet();
            JSONObject jsonObject = new JSONObject();
            if (keys != null) {
                for (String key : keys) {
                    // getString returns null for extras that are not strings, and JSONObject.put
                    // with a null value removes the key, so such extras are left out of the JSON.
                    jsonObject.put(key, extras.getString(key));
                }
            }
            YDConverter.transmitNotificationClick(this, -1, null, jsonObject.toString(), null, null);
            finish();
        } catch (Exception e) {
            finish();
        }

    }

}
