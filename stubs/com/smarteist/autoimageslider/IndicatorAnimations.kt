// Stand-in for IndicatorAnimations (com.smarteist.autoimageslider): how the slider's dots change.
package com.smarteist.autoimageslider

enum class IndicatorAnimations { SWAP }
