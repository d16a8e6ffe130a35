// Stand-in for the dora library's LanguageUtils: keeps the chosen language in its own preferences
// and applies it to a context's configuration; attachBaseContext applies the saved one.
package dora.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class LanguageUtils {
    private static final String PREFS = "dora_language";

    public static void updateLang(Context context, String language) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("language", language).commit();
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(Locale.forLanguageTag(language));
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static Context attachBaseContext(Context context) {
        String language = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("language", "");
        if (language.isEmpty()) {
            return context;
        }
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(language));
        return context.createConfigurationContext(config);
    }

    public static Locale getSysLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }
}
