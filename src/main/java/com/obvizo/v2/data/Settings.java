/*
 * Answers per-section questions from a JSON asset that getSection loads once, under a lock, into
 * the sections object and keeps for the life of the process.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Per-section settings, read once from the app's assets/settings.json:
 * gbsettings > sections > section id > type, disableNotificationPlayer, liveNoBufferWhenStopped.
 */
public class Settings {

    private static JSONObject sSections;

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        // optString gives an empty string for a missing type, which matches no enum name, so the
        // result is null.
        String type = section == null ? null : section.optString("type");
        // Names must match exactly, case included.
        for (SettingsConstants.ModuleType moduleType : SettingsConstants.ModuleType.values()) {
            if (moduleType.name().equals(type)) return moduleType;
        }
        return null;
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return getFlag(sectionId, "disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getFlag(sectionId, "liveNoBufferWhenStopped");
    }

    private static boolean getFlag(String sectionId, String key) {
        JSONObject section = getSection(sectionId);
        // An unknown section or an absent key counts as false.
        return section != null && section.optBoolean(key);
    }

    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("settings.json")) {
                // The \\A delimiter makes the whole stream a single token.
                sSections = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                        .getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException ex) {
                // sSections stays null after a failure, so every later call tries the asset again
                // and throws again.
                throw new IllegalStateException("assets/settings.json cannot be read", ex);
            }
        }
        return sSections.optJSONObject(sectionId);
    }
}
