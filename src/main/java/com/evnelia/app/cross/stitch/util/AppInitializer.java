package com.evnelia.app.cross.stitch.util;

import android.content.Context;

import com.evnelia.app.cross.stitch.AppConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppInitializer {
    /**
     * Takes the version and the pack and category names of a language.json into AppConfig, in the
     * current language and in English. fromAsset tells that json is the bundled copy; it is
     * applied the same way.
     */
    public static void applyLanguageConfig(JSONObject json, boolean fromAsset, Context context) {
        AppConfig.languageVersion = json.optInt("version");
        JSONObject group = json.optJSONObject("group");
        JSONObject category = json.optJSONObject("category");
        AppConfig.groupNames = names(group, AppConfig.language, AppConfig.country);
        AppConfig.categoryNames = names(category, AppConfig.language, AppConfig.country);
        AppConfig.groupNamesEn = names(group, "en", "US");
        AppConfig.categoryNamesEn = names(category, "en", "US");
    }

    private static Map<Integer, String> names(JSONObject json, String language, String country) {
        Map<Integer, String> map = new HashMap<>();
        if (json != null) {
            JsonLoader.fillMapFromJson(json, map, language, country);
        }
        return map;
    }
}
