package com.velledex.common.config.utils;

import com.velledex.common.config.LocalizedTextConfig;

/**
 * Looks up configuration text ids in the localized text of the current language.
 */
public class LocalizedYmlUtils {
    /** The localized text of each id, in the same order; null stays null. */
    public static String[] getLocalizedStringArray(String[] textIds) {
        if (textIds == null) {
            return null;
        }
        String[] texts = new String[textIds.length];
        for (int i = 0; i < textIds.length; i++) {
            texts[i] = LocalizedTextConfig.get(textIds[i]);
        }
        return texts;
    }
}
