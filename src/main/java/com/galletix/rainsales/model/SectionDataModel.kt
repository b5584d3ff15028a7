/*
 * Pairs a nullable header title, defaulting to empty, with its items.
 */
package com.galletix.rainsales.model

import java.util.ArrayList

class SectionDataModel {
    var headerTitle: String? = ""
    var allItemsInSection = ArrayList<SingleItemModel>()
}
