package com.moex.util;

import java.util.Collections;
import java.util.Map;

/**
 * Localized text: one text per language code.
 */
public final class Caption {

    private final Map<String, String> items;

    public Caption(Map<String, String> items) {
        this.items = items;
    }

    public Caption(String text, String language) {
        this(Collections.singletonMap(language, text));
    }

    /**
     * The text for the language, or null when there is none.
     */
    public String get(String language) {
        return items.get(language);
    }

}
