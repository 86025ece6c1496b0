/*
 * Static helpers that apply the stored language and theme choices and read app restrictions. Below
 * Android 13 the "lang" preference is applied by rewriting the activity's resource configuration;
 * from Android 13 the per-app locale is set and read through LocaleManager. applyThemePref calls
 * setTheme, which affects only views inflated after it.
 */
package com.norriren.animalsounds;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.UserManager;
import android.view.ViewGroup;

import java.util.Locale;

class ThemeLocaleUtils {

    static void disableActionBarTouchFocus(Activity activity) {
        //stops the action bar views from blocking touchscreen focus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // getIdentifier returns 0 when no framework id of that name exists, and the checks
                // below skip those.
                int actionBarContainerId = activity.getResources().getIdentifier("action_bar_container", "id", "android");
                int actionBarId = activity.getResources().getIdentifier("action_bar", "id", "android");
                // A missing view or one that is not a ViewGroup throws inside the try and leaves
                // focus handling unchanged.
                if (actionBarContainerId != 0) {
                    ((ViewGroup) activity.findViewById(actionBarContainerId)).setTouchscreenBlocksFocus(false);
                }
                if (actionBarId != 0) {
                    ((ViewGroup) activity.findViewById(actionBarId)).setTouchscreenBlocksFocus(false);
                }
            } catch (Exception e) {
                //could not find action bar container
            }
        }
    }

    @SuppressWarnings("deprecation")
    static void applyLanguagePref(Activity activity, SharedPreferences prefs, int titleResId) {
        //concede language management to the OS on Android 13+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Codes: 2 Spanish, 1 English, 0 device default; -1, also the default, changes
            // nothing. The title is reset after each change so it reloads in the new locale,
            // unless titleResId is -1.
            int lang = prefs.getInt("lang", -1);
            if (lang == 2) {
                setActivityLocale(activity, "es");
                if (titleResId != -1) {
                    activity.setTitle(titleResId);
                }
            } else if (lang == 1) {
                setActivityLocale(activity, "en");
                if (titleResId != -1) {
                    activity.setTitle(titleResId);
                }
            } else if (lang == 0) {
                ThemeLocaleUtils.setActivityLocale(activity, "");
                if (titleResId != -1) {
                    activity.setTitle(titleResId);
                }
                // Once the device language is restored, 0 is stored as -1 so later calls skip this
                // branch; commit() writes synchronously.
                prefs.edit().putInt("lang", -1).commit();
            }
        }
    }

    @SuppressWarnings("deprecation")
    static void setActivityLocale(Activity activity, String languageCode) {
        //concede language management to the OS on Android 13+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            String languageDefault = Locale.getDefault().getLanguage();
            Resources resources = activity.getResources();
            Configuration configuration = resources.getConfiguration();

            // Updates only when the language differs: a code such as "es" is compared with the
            // current locale, an empty code with the language of Locale.getDefault().
            if ((!languageCode.equals("") && !configuration.locale.getLanguage().equals(languageCode))
                    || (languageCode.equals("") && !configuration.locale.getLanguage().equals(languageDefault))) {
                Locale locale;
                if (languageCode.equals("")) {
                    // Only the language is kept, so a country in the default locale is dropped.
                    locale = new Locale(languageDefault);
                } else {
                    locale = new Locale(languageCode);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    configuration.setLocale(locale);
                } else {
                    configuration.locale = locale;
                }
                // Changes this Resources object in place, so strings loaded afterwards use the new
                // locale.
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    static void setAppLocale(Context context, int langPref) {
        //use the per-app language preference
        if (langPref == 1) {
            LocaleManager localeManager = context.getSystemService(LocaleManager.class);
            localeManager.setApplicationLocales(LocaleList.forLanguageTags("en"));
        } else if (langPref == 2) {
            LocaleManager localeManager = context.getSystemService(LocaleManager.class);
            localeManager.setApplicationLocales(LocaleList.forLanguageTags("es"));
        } else {
            LocaleManager localeManager = context.getSystemService(LocaleManager.class);
            localeManager.setApplicationLocales(LocaleList.getEmptyLocaleList());
        }
    }

    //returns true if an app restriction asks for sound to be played at reduced volume
    static boolean isAudioLimited(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (userManager != null) {
                Bundle restrictions = userManager.getApplicationRestrictions(context.getPackageName());
                // True only when the "limitAudio" key is present and true; below API 18 the result
                // is always false.
                return restrictions != null && restrictions.containsKey("limitAudio")
                        && restrictions.getBoolean("limitAudio");
            }
        }
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    static boolean applyThemePref(SharedPreferences prefs, Context context) {
        // Codes: 0 follows night mode, 1 light, 2 dark, 3 black, 4 amber; other values set no
        // theme. Returns true for dark, black and night mode, so 3 gives true and 4 gives false.
        int theme = prefs.getInt("themeNew", 0);
        boolean darkTheme = false;
        if (theme == 0) {
            //follow the system night mode
            if (!isNightMode(context.getResources().getConfiguration())) {
                context.setTheme(R.style.AppThemeLight);
            } else {
                context.setTheme(R.style.AppThemeDark);
                darkTheme = true;
            }
        } else if (theme == 1) {
            context.setTheme(R.style.AppThemeLight);
        } else if (theme == 2) {
            context.setTheme(R.style.AppThemeDark);
            darkTheme = true;
        } else if (theme == 3) {
            context.setTheme(R.style.AppThemeBlack);
            darkTheme = true;
        } else if (theme == 4) {
            context.setTheme(R.style.AppThemeAmber);
        }
        return darkTheme;
    }

    static boolean isNightMode(Configuration configuration) {
        // Keeps only the night bits of uiMode; undefined or any unmatched value counts as not
        // night.
        int nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                return false;
            case Configuration.UI_MODE_NIGHT_NO:
                return false;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    static String getAppLanguageTags(Context context) {
        LocaleManager localeManager = context.getSystemService(LocaleManager.class);
        // Comma-separated tags of the per-app locales, empty when the app follows the system
        // language.
        return localeManager.getApplicationLocales().toLanguageTags();
    }
}
