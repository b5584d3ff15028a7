package com.galletix.rainsales.model

/**
 * One item of a Home section (SectionDataModel.allItemsInSection); callers read no fields yet.
 */
class SingleItemModel
