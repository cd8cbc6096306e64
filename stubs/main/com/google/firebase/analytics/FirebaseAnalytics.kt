// Stand-in for Firebase Analytics, an analytics service that can't be had here: only the members
// UsageAnalytics calls. It sends nothing; it keeps in memory what the app tells it, so that a run
// can see the consent, whether collection is on, and the events logged while it is on.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

/**
 * Unlike Firebase, which collects by default, collection starts off here, so logEvent records
 * nothing until setAnalyticsCollectionEnabled(true); getInstance ignores its context.
 */
class FirebaseAnalytics private constructor() {
    enum class ConsentType { AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION, ANALYTICS_STORAGE }

    enum class ConsentStatus { GRANTED, DENIED }

    val consent = mutableMapOf<ConsentType, ConsentStatus>()
    var collectionEnabled = false
        private set
    val events = mutableListOf<Pair<String, Bundle?>>()

    fun setConsent(settings: Map<ConsentType, ConsentStatus>) = consent.putAll(settings)

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun resetAnalyticsData() = events.clear()

    fun logEvent(name: String, parameters: Bundle?) {
        if (collectionEnabled) events.add(name to parameters)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
