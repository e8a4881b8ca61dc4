package com.engine;

import android.content.Context;

import java.util.Locale;

/**
 * The language of the texts and pictures: 0 English, 1 Chinese. Each language keeps its message
 * and image files in its own asset folder, which getBasePath names.
 */
public final class Language {
    public static int current;
    private Context context;

    public final void init(Context context) {
        this.context = context;
    }

    /** Chooses Chinese on a device set to Chinese, English otherwise. */
    public final void detect() {
        Locale locale = Locale.getDefault();
        if (context != null) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }
        setMode("zh".equals(locale.getLanguage()) ? 1 : 0);
    }

    /** Any value other than 1 selects English. */
    public final void setMode(int language) {
        current = language == 1 ? 1 : 0;
    }

    /** The asset folder of the current language, relative and without a leading '/'. */
    public final String getBasePath() {
        return current == 1 ? "zh" : "en";
    }
}
