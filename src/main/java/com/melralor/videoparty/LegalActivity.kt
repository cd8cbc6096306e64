/*
 * Shows policy pages from a bundled JSON asset as a TV screen built entirely in code. The asset is
 * parsed lazily on the first showPage call and reused. onCreate opens the "privacy" page. Each
 * showPage call rebuilds the whole view tree and replaces the content view. Navigation buttons
 * call showPage with their key, or finish the activity for "back". A side column shows a QR code
 * for the page's web address.
 */
package com.melralor.videoparty

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import org.json.JSONObject

class LegalActivity : Activity() {
    /**
     * Expects a top-level "pages" object keyed by page key and an "updated" string; a missing key
     * throws JSONException from the getters.
     */
    private val pages by lazy {
        assets.open("policies.json").bufferedReader().use { JSONObject(it.readText()) }
    }

    /**
     * With density 2.0, dp(48) is 96 px; toInt truncates fractions.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun label(text: String, size: Float = 16f) = TextView(this).apply {
        this.text = text; textSize = size; setTextColor(Color.rgb(245, 244, 240)); setPadding(0, dp(8), 0, dp(8))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showPage("privacy")
    }

    private fun showPage(key: String) {
        // The key must exist under "pages"; "back" never arrives here because its button finishes
        // instead.
        val page = pages.getJSONObject("pages").getJSONObject(key)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(48), dp(24), dp(48), dp(24))
            setBackgroundColor(Color.rgb(16, 18, 19))
        }
        root.addView(label("Video Party · Example Media Inc.", 18f))
        val nav = LinearLayout(this)
        // Holds the button for the page being shown, so D-pad focus starts on the current tab.
        var focus: Button? = null
        listOf("privacy" to "Privacy policy", "terms" to "Terms of service", "delete-account" to "Delete account", "back" to "Back").forEach { (k, title) ->
            val button = Button(this).apply {
                text = title; isAllCaps = false; textSize = 13f; setTextColor(Color.WHITE); background = backgroundFor(false)
                // A new drawable on each change; focused buttons get a warmer fill and an outline.
                setOnFocusChangeListener { view, focused -> view.background = backgroundFor(focused) }
                setOnClickListener { if (k == "back") finish() else showPage(k) }
            }
            // Zero width with weight 1 splits the row evenly among the four buttons, each with a
            // 10 dp right gap.
            nav.addView(button, LinearLayout.LayoutParams(0, dp(48), 1f).apply { setMargins(0, 0, dp(10), 0) })
            if (k == key) focus = button
        }
        root.addView(nav)
        val content = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(16), 0, 0) }
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 0, dp(25), dp(20)) }
        body.addView(label(page.getString("title"), 26f).apply { setTypeface(null, Typeface.BOLD) })
        body.addView(label("Last updated: ${pages.getString("updated")}", 12f))
        body.addView(label(page.getString("intro")))
        val sections = page.getJSONArray("sections")
        for (index in 0 until sections.length()) {
            val section = sections.getJSONObject(index)
            body.addView(label(section.getString("title"), 20f).apply { setTypeface(null, Typeface.BOLD) })
            val paragraphs = section.getJSONArray("paragraphs")
            for (paragraph in 0 until paragraphs.length()) body.addView(label(paragraphs.getString(paragraph)))
        }
        val scroll = ScrollView(this).apply {
            // Focusable so the D-pad can land on the text and scroll it with up and down.
            isFocusable = true; contentDescription = "Policy text. Use up and down to scroll."
            addView(body)
        }
        content.addView(scroll, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))

        // QR code linking to the same page on the web
        val side = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.TOP }
        val url = "https://streamhub.example/$key"
        // A 320 by 320 bit matrix is drawn into a same-sized bitmap, then scaled into a 140 dp
        // image view.
        val matrix = MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, 320, 320)
        val bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)
        // Set bits become black pixels; this is 102,400 setPixel calls each time a page is shown.
        for (x in 0 until 320) for (y in 0 until 320) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        side.addView(ImageView(this).apply { setImageBitmap(bitmap); contentDescription = "Scan to read on your phone" }, LinearLayout.LayoutParams(dp(140), dp(140)))
        side.addView(label("Read on your phone", 14f))
        side.addView(label("info@support-desk.example", 12f))
        side.addView(label("Account deletion requests can be sent by email. Never send your password.", 12f))
        content.addView(side, LinearLayout.LayoutParams(dp(175), ViewGroup.LayoutParams.MATCH_PARENT))
        // Zero height with weight 1 gives the content row all the height left under the header and
        // navigation.
        root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // Requested after setContentView, once the buttons belong to the window's view tree.
        focus?.requestFocus()
    }

    /**
     * Builds a fresh drawable per call, so buttons never share one mutable background.
     */
    private fun backgroundFor(focused: Boolean) = GradientDrawable().apply {
        setColor(if (focused) Color.rgb(65, 47, 40) else Color.rgb(34, 38, 39)); cornerRadius = dp(10).toFloat()
        if (focused) setStroke(dp(3), Color.rgb(255, 140, 104))
    }
}
