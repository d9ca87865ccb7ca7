package com.elbetec.praxis_app.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.elbetec.praxis_app.R;

import java.lang.reflect.Field;

import common.Strings;
import de.monks.libs.forms.FormField;
import de.monks.libs.forms.FormModel;
import json.JsonObject;
import translation.TranslationManager;

/**
 * Assorted static helpers.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Puts every string resource (name to text) into the translation table of the current
     * language, so that Strings.get("api_base_url") and the other configuration keys resolve.
     */
    public static void loadTranslationsFromStringResources(Context context) {
        TranslationManager tm = TranslationManager.getInstance();
        for (Field field : R.string.class.getFields()) {
            try {
                tm.put(tm.language, field.getName(), context.getString(field.getInt(null)));
            } catch (Exception e) {
                Log.e(TAG, "cannot load string " + field.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * The server's info-document text as JSON: entities decoded, "[]" when empty.
     */
    public static String cleanupJSONString(String text) {
        String json = text == null ? "" : StringHelper.unescapeEntities(text).trim();
        return json.isEmpty() ? "[]" : json;
    }

    /**
     * A new instance of "com.elbetec.praxis_app." + relClass, or null when it cannot be made.
     */
    public static Object newInstance(String relClass) {
        try {
            return Class.forName("com.elbetec.praxis_app." + relClass).newInstance();
        } catch (Exception e) {
            Log.d(TAG, "cannot instantiate " + relClass + ": " + e.getMessage());
            return null;
        }
    }

    public static void openWebsite(View view, String url) {
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app for " + url);
        }
    }

    public static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * The scores of a complete form: each field with a "score" property adds its whole-number value
     * to the score of that name. Empty while the form is incomplete.
     */
    public static JsonObject calculateScores(FormModel form) {
        JsonObject scores = new JsonObject();
        if (!form.isComplete()) return scores;
        for (FormField field : form.fields) {
            String score = field.properties.get("score");
            if (score == null || field.value == null || !field.value.trim().matches("-?\\d+")) continue;
            scores.put(score, scores.get(score).asLongOr(0) + Long.parseLong(field.value.trim()));
        }
        return scores;
    }

    /**
     * The scores as text, one "name: value" line each (the name translated).
     */
    public static StringBuilder getScoreStringBuilder(JsonObject scores) {
        StringBuilder builder = new StringBuilder("IHRE PUNKTWERTE:\n");
        for (String key : scores.keys()) {
            builder.append("\n").append(Strings.get(key)).append(": ").append(scores.get(key).asString());
        }
        return builder;
    }
}
