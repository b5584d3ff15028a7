/*
 * Shows a single auto-scrolling image slider as the only row of a RecyclerView. onCreateViewHolder
 * inflates the slider layout into currentView, then the holder's init configures the SliderLayout
 * and adds four drawable slides, taking their context from currentView. So currentView must be
 * assigned before the holder is constructed. Binding does nothing, so the slides are set up once
 * for each created holder.
 */
package com.galletix.rainsales.view.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.galletix.rainsales.R
import com.galletix.rainsales.model.SingleItemModel
import com.smarteist.autoimageslider.DefaultSliderView
import com.smarteist.autoimageslider.IndicatorAnimations
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderLayout

class HomeSliderDataAdapter(private val mContext: Context, private val itemsList: ArrayList<SingleItemModel>)
    : RecyclerView.Adapter<HomeSliderDataAdapter.SingleItemRowHolder>(){

    internal lateinit var currentView: View

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SingleItemRowHolder {
        currentView =  LayoutInflater.from(viewGroup.context).inflate(R.layout.home_slideshow, null)

        return SingleItemRowHolder(currentView)
    }

    override fun onBindViewHolder(holder: SingleItemRowHolder, i: Int) {

    }

    override fun getItemCount(): Int {
        // Always one row, whatever itemsList holds; that row is the whole slider.
        return 1
    }

    inner class SingleItemRowHolder(view: View): RecyclerView.ViewHolder(view){
        internal var sliderLayout: SliderLayout
        init {
            this.sliderLayout = view.findViewById(R.id.imageSlider)
            sliderLayout.setIndicatorAnimation(IndicatorAnimations.SWAP)
            sliderLayout.setSliderTransformAnimation(SliderAnimations.FADETRANSFORMATION)
            // Each slide stays three seconds before the slider moves on.
            sliderLayout.scrollTimeInSec = 3
            setSliderViews()
        }
        private fun setSliderViews() {
            // The range 0..3 is inclusive, giving four slides, and the when below maps each index
            // to its own drawable.
            for (i in 0..3) {
                val sliderView: DefaultSliderView = DefaultSliderView(currentView.context)
                when (i){
                    0 -> sliderView.setImageDrawable(R.drawable.slide1)
                    1 -> sliderView.setImageDrawable(R.drawable.slide2)
                    2 -> sliderView.setImageDrawable(R.drawable.slide3)
                    3 -> sliderView.setImageDrawable(R.drawable.slide4)
                }
                sliderView.setImageScaleType(ImageView.ScaleType.CENTER)
                sliderView.setDescription("")
                sliderLayout.addSliderView(sliderView)
            }
        }

    }
}
