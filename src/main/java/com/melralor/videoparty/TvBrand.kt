/*
 * An image view showing the app's brand mark, with a name for accessibility services.
 */
package com.melralor.videoparty

import android.content.Context
import android.widget.ImageView

/** The brand mark beside the app's name on the update screen. */
class TvBrand(context: Context) : ImageView(context) {
    init {
        setImageResource(R.drawable.brand_logo)
        contentDescription = "Video Party"
    }
}
