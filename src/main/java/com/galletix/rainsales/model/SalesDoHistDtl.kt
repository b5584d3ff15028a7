package com.galletix.rainsales.model

/**
 * A delivery order's line: the same columns as an invoice's.
 */
class SalesDoHistDtl : SalesInvHistDtl()
