// Stand-in for SliderAnimations (com.smarteist.autoimageslider): how one slide gives way to the next.
package com.smarteist.autoimageslider

enum class SliderAnimations { FADETRANSFORMATION }
