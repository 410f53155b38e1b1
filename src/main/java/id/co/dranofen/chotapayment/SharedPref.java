/*
 * Reads two values from the app's private chotapayment preferences: whether the PIN prompt is
 * skipped (default false) and the saved PIN (default empty).
 */
package id.co.dranofen.chotapayment;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    private final SharedPreferences pref;

    public SharedPref(Context context) {
        pref = context.getSharedPreferences("chotapayment", Context.MODE_PRIVATE);
    }

    public boolean istanpapin() {
        return pref.getBoolean("tanpapin", false);
    }

    public String getEPIN() {
        return pref.getString("epin", "");
    }
}
