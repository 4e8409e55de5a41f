/*
 * Loads JSON documents from app assets or files and flattens localized string tables into a map
 * keyed by integer id. readJsonAsset and readJsonFile read the whole text as UTF-8, join its lines
 * and parse it, returning null on any failure. fillMapFromJson then picks, for each id, the text
 * for a language and, where the language entry is itself an object, for a country, falling back to
 * a "def" entry at either level.
 */
package com.evnelia.app.cross.stitch.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonLoader {

    /**
     * Each key must be a decimal id whose value maps language codes to a string or to an object of
     * country codes; e.g. {"3":{"en":{"def":"A","GB":"B"}}} with en and GB puts 3 to "B". A
     * JSONException ends the loop, keeping ids already added, while a non-numeric id throws
     * NumberFormatException out of the method.
     */
    public static void fillMapFromJson(JSONObject json, Map map, String language, String country) {
        try {
            Iterator<String> it = json.keys();
            while(it.hasNext()) {
                String idStr = it.next();
                JSONObject langObject = json.getJSONObject(idStr);
                String s = "";

                // isNull is true both for a missing language key and for an explicit JSON null, so
                // either case falls back to "def".
                if(langObject.isNull(language)) {
                    s = langObject.getString("def");
                }

                else {
                    Object langObj = langObject.get(language);
                    if (langObj instanceof String) {
                        s = ((String) langObj);
                    } else {
                        // Any non-string language value is treated as a country object.
                        JSONObject subObject = ((JSONObject) langObj);
                        if (subObject.isNull(country)) {
                            s = subObject.getString("def");
                        } else {
                            s = subObject.getString(country);
                        }
                    }
                }


                map.put(Integer.parseInt(idStr), s);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the asset cannot be opened, read or parsed; the stack trace is printed
     * rather than thrown.
     */
    public static JSONObject readJsonAsset(Context context, String assetName) {
        JSONObject json = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader bufforeder = null;
        try {
            is = context.getAssets().open(assetName);
            isr = new InputStreamReader(is, "UTF-8");
            bufforeder = new BufferedReader(isr);
            StringBuilder resultStr = new StringBuilder();
            String str = null;
            // Line terminators are dropped before parsing, which JSON allows because they only
            // separate tokens as whitespace.
            while ((str = bufforeder.readLine()) != null) {
                resultStr.append(str);
            }
            json = new JSONObject(resultStr.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try and close errors are ignored, so one failing
            // close does not stop the others.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                }
            }
            if (bufforeder != null) {
                try {
                    bufforeder.close();
                } catch (IOException e) {
                }
            }
        }
        return json;
    }

    /**
     * Same read-and-parse steps as readJsonAsset but from a File; a missing file makes
     * FileInputStream throw, which is caught and yields null.
     */
    public static JSONObject readJsonFile(File file) {
        JSONObject json = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader bufforeder = null;
        try {
            is = new FileInputStream(file);
            isr = new InputStreamReader(is, "UTF-8");
            bufforeder = new BufferedReader(isr);
            StringBuilder resultStr = new StringBuilder();
            String str = null;
            while ((str = bufforeder.readLine()) != null) {
                resultStr.append(str);
            }
            json = new JSONObject(resultStr.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                }
            }
            if (bufforeder != null) {
                try {
                    bufforeder.close();
                } catch (IOException e) {
                }
            }
        }
        return json;
    }

}
