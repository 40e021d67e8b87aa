/*
 * Single shared reader for the default Google sign-in account stored in one SharedPreferences
 * file. getInstance creates that instance lazily under a static lock, using the application
 * context. getDefaultAccount reads the default account's id, reads the JSON stored under the id's
 * prefixed key, and parses it. A missing id, a missing value or unparsable JSON all give null.
 * Each preference read holds an instance lock.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public final class GoogleSignInAccountStore {

    private static GoogleSignInAccountStore instance;

    private static final Lock instanceLock = new ReentrantLock();

    private final Lock prefsLock = new ReentrantLock();

    private final SharedPreferences prefs;

    private GoogleSignInAccountStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static GoogleSignInAccountStore getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                // The application context is kept so that the long-lived instance does not hold on
                // to an Activity.
                instance = new GoogleSignInAccountStore(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    private static String buildKey(String str, String str2) {
        // String.valueOf makes a null part print as "null" instead of throwing. For example,
        // ("googleSignInAccount", "abc") gives "googleSignInAccount:abc".
        StringBuilder sb = new StringBuilder(String.valueOf(str).length() + 1 + String.valueOf(str2).length());
        sb.append(str);
        sb.append(":");
        sb.append(str2);
        return sb.toString();
    }

    private final GoogleSignInAccount readAccount(String str) {
        // Returns null for a null or empty id without reading preferences.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String readPref2 = readPref(buildKey("googleSignInAccount", str));
        if (readPref2 != null) {
            try {
                return GoogleSignInAccount.zab(readPref2);
            } catch (JSONException e) {
                // A parse failure becomes null, so callers never see the JSONException.
                return null;
            }
        }
        return null;
    }

    public final GoogleSignInAccount getDefaultAccount() {
        return readAccount(readPref("defaultGoogleSignInAccount"));
    }

    protected final String readPref(String str) {
        this.prefsLock.lock();
        try {
            // Returns null when the key is absent.
            return this.prefs.getString(str, null);
        } finally {
            this.prefsLock.unlock();
        }
    }
}
