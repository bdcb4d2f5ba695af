/*
 * Supplies device and app details from android.os.Build, the default Locale and
 * LanritixProperties, and assembles them into a user-agent string. The string is built once, when
 * the class is first loaded, so a later change of the default locale does not show in
 * getUserAgent.
 */
package com.lanritix.audiostreaming.utils;

import android.os.Build;

import com.lanritix.audiostreaming.service.http.LanritixProperties;

import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class DeviceSettingsService {
    private static String buildNumber;
    private static final String version = LanritixProperties.version;
    /**
     * Declared after version because static fields are initialized in declaration order, and the
     * UserAgent constructor reads version through getVersionCode.
     */
    private static UserAgent userAgent = new UserAgent();

    public static void setBuildNumber(String build) {
        buildNumber = build;
    }

    private static class UserAgent {
        private String uaString;

        public UserAgent() {
            // Shape, with locale en_US: "Lanritix/<version> (Android
            // <release>;en_US;<model>;Build/<Build.ID>)". The build slot is filled from Build.ID.
            this.uaString = "Lanritix/{app_version} ({os} {os_number};{locale};{device_name};Build/{build_number})"
                    .replace("{app_version}", DeviceSettingsService.getVersionCode())
                    .replace("{os}", DeviceSettingsService.getOs())
                    .replace("{os_number}", DeviceSettingsService.getOsNumber())
                    .replace("{locale}", DeviceSettingsService.getLocale())
                    .replace("{device_name}", DeviceSettingsService.getDeviceName())
                    .replace("{build_number}", DeviceSettingsService.getBuildId());
        }

        public String getUaString() {
            return uaString;
        }
    }

    public static String getVersionCode() {
        return version;
    }

    public static String getOsNumber() {
        // Build.VERSION.RELEASE is the user-visible OS version string, such as "14", not the API
        // level.
        return Build.VERSION.RELEASE;
    }
    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getBuildId() {
        return Build.ID;
    }

    public static String getLocale() {
        // Uses Locale.toString, which gives forms like fr_FR, or just fr when no country is set.
        return String.valueOf(Locale.getDefault());
    }

    public static String getOs() {
        return "Android";
    }

    public static String getUserAgent() {
        return userAgent.getUaString();
    }
}
