// Stand-in for DefaultSliderView (com.smarteist.autoimageslider): one slide, an image with its description.
package com.smarteist.autoimageslider

import android.content.Context
import android.widget.ImageView

class DefaultSliderView(context: Context) : ImageView(context) {

    fun setImageDrawable(resId: Int) = setImageResource(resId)

    fun setImageScaleType(type: ScaleType) {
        scaleType = type
    }

    fun setDescription(description: String) {
        contentDescription = description
    }
}
