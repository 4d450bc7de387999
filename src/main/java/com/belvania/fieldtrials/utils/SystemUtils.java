/*
 * Opens web links in another app and builds tenant-scoped server URLs from the server address and
 * the last tenant slug kept in the settings.
 */
package com.belvania.fieldtrials.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belvania.fieldtrials.FieldTrialsApplication;
import app.media.PreferenceSettings;

import java.util.Locale;

public class SystemUtils {
    private final static String TAG = "SystemUtils";

    /**
     * When no installed app can handle the intent, the call returns quietly without telling the
     * user.
     */
    private static void startActivityIfExists(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // no installed app can handle the intent
        }
    }

    public static String getTenantURL(String route) {
        String baseUrl = FieldTrialsApplication.getServerURL();
        PreferenceSettings settings = PreferenceSettings.getInstance();
        // Produces base/t/slug/route/ with a trailing slash, e.g. route "trials" gives
        // ".../t/<slug>/trials/".
        return String.format(Locale.US, "%s/t/%s/%s/", baseUrl, settings.getLastTenantSlug(), route);
    }

    public static void openURL(Context context, String url) {
        // Exceptions from parsing or launching are caught and logged instead of reaching the
        // caller.
        try {
            Uri webpage = Uri.parse(url);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivityIfExists(context, browserIntent);
        } catch (Exception e) {
            LogUtils.e(TAG, "Unable to open url: " + url, e);
        }
    }

    public static void openTenantURL(Context context, String route) {
        openURL(context, getTenantURL(route));
    }
}
