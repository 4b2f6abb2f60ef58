// Stand-in for Firebase Remote Config (not served): with no config server here, nothing is ever
// fetched, so the values are the in-app defaults set from an XML defaults map.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** The app's instance; like the real one it finds the application by itself. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            try {
                Context app = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                instance = new FirebaseRemoteConfig(app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no application", e);
            }
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are dropped and the task succeeds at once, while the real client stores
        // them for its later fetches.
        return Tasks.forResult(null);
    }

    /** Reads a defaults map: entry elements each holding a key and a value element. */
    public void setDefaults(int xmlResId) {
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            // The real parser logs a broken defaults file and keeps the entries it read so far;
            // this stub throws.
            throw new IllegalArgumentException("bad defaults xml", e);
        }
    }

    /** Succeeds with false: there is no server, so no newly fetched values were activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public String getString(String key) {
        String value = defaults.get(key);
        return value != null ? value : "";
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(String key) {
        String value = getString(key).trim().toLowerCase();
        // Firebase also reads "t" and "y" as true; here they give false.
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("on");
    }
}
