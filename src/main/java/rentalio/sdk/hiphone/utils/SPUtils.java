/*
 * Stores and reads SDK settings in one private preferences file, turning every value into its
 * string form. As a result, get returns a String or null whatever type the default had.
 */
package rentalio.sdk.hiphone.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared preferences, values kept as strings.
 */
public class SPUtils {
    private static final String FILE = "rentalio_sdk";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static Object get(Context context, String key, Object defaultValue) {
        // An Integer default of 5 comes back as the String "5".
        return prefs(context).getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    public static void put(Context context, String key, Object value) {
        prefs(context).edit().putString(key, value == null ? null : value.toString()).apply();
    }
}
