package kw.gov.dgca.met.kuwaitmet;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the app's language ("en" or "ar") under "user_language" in the default shared preferences
 * and applies it to the Locale default and to a context's resources.
 */
public class LocaleManager {

    private static final String LANGUAGE_KEY = "user_language";

    /**
     * Applies the kept language, or the device's while none is kept, and returns the context to
     * use.
     */
    public static Context setLocale(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return updateResources(context, prefs.getString(LANGUAGE_KEY, Locale.getDefault().getLanguage()));
    }

    /**
     * Keeps the chosen language and applies it.
     */
    public static Context setNewLocale(Context context, String language) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(LANGUAGE_KEY, language);
        editor.commit();
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }
}
