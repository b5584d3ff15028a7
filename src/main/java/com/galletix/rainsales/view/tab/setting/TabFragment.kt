package com.galletix.rainsales.view.tab.setting

import android.support.v4.app.Fragment

/**
 * Base class of the Settings tab's fragment.
 */
open class TabFragment : Fragment()
