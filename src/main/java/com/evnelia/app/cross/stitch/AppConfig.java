package com.evnelia.app.cross.stitch;

import java.util.HashMap;
import java.util.Map;

/**
 * Catalogue and name state of the running app. CrossStitchApp fills it at start-up;
 * DownloadManager and LocaleChangeReceiver update it.
 */
public class AppConfig {
    /**
     * Version of the pack config in use (pref "version"). Records stamped with it show the "new"
     * tag.
     */
    public static int configVersion;
    public static int languageVersion;
    public static String language;
    public static String country;
    /**
     * Display names from language.json: packs by uniqueId and categories by id, in the device
     * language and in English. The English names also serve as the analytics area and scene ids.
     */
    public static Map<Integer, String> groupNames = new HashMap<>();
    public static Map<Integer, String> categoryNames = new HashMap<>();
    public static Map<Integer, String> groupNamesEn = new HashMap<>();
    public static Map<Integer, String> categoryNamesEn = new HashMap<>();
    /**
     * Category ids whose tabs come first, in this order; the others follow in id order.
     */
    public static int[] CATEGORY_ORDER = {};
}
