/*
 * Stores a usage-analytics opt-in flag and applies it to Firebase Analytics consent and
 * collection, and track logs only three allow-listed event names while collection is on.
 */
package com.melralor.videoparty

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object UsageAnalytics {
    private var analytics: FirebaseAnalytics? = null

    /**
     * Mirrors the stored flag as of the last initialize or disable, and track checks it first.
     */
    private var collecting = false

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences("usage-analytics", Context.MODE_PRIVATE)
            .getBoolean("enabled", false)

    fun initialize(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context.applicationContext)
        // Ad-related consent is always denied, and only analytics storage follows the stored
        // preference.
        analytics?.setConsent(mapOf(
            FirebaseAnalytics.ConsentType.AD_STORAGE to FirebaseAnalytics.ConsentStatus.DENIED,
            FirebaseAnalytics.ConsentType.AD_USER_DATA to FirebaseAnalytics.ConsentStatus.DENIED,
            FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to FirebaseAnalytics.ConsentStatus.DENIED,
            FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to if (enabled(context)) {
                FirebaseAnalytics.ConsentStatus.GRANTED
            } else {
                FirebaseAnalytics.ConsentStatus.DENIED
            }
        ))
        collecting = enabled(context)
        analytics?.setAnalyticsCollectionEnabled(collecting)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        // Disabling stops collection before the preference is written and the data reset.
        if (!enabled) {
            collecting = false
            analytics?.setAnalyticsCollectionEnabled(false)
        }
        context.getSharedPreferences("usage-analytics", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", enabled)
            .apply()
        if (!enabled) analytics?.resetAnalyticsData()
        // initialize re-reads the preference, and apply() updates the in-memory value at once, so
        // the new choice is seen.
        initialize(context)
        if (enabled) track("app_open")
    }

    fun track(name: String, source: String? = null) {
        if (!collecting || name !in setOf("app_open", "video_play", "library_view_changed")) return
        val analytics = analytics ?: return
        val parameters = Bundle().apply {
            putString("app_platform", "android_tv")
            // The source is added only for "cloud" or "local", so null or any other value is left
            // out.
            if (source in setOf("cloud", "local")) putString("playback_source", source)
        }
        analytics.logEvent(name, parameters)
    }
}
