package com.galletix.rainsales.model

/**
 * An item of a Home section; the adapters only carry the list.
 */
class SingleItemModel
