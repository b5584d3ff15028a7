package com.galletix.rainsales.view.tab

/**
 * Request codes. Each value must stay distinct, since a returned result is told apart only by its
 * code.
 */
const val END_TRANS_REQUEST = 10001

const val END_VIEW_DTL_REQUEST = 10002

const val END_CART_REQUEST = 10003

const val END_COMPANY_REQUEST = 10004

const val END_SUMMARY_REQUEST = 10005

const val END_REMARK_REQUEST = 10006

const val END_GROUP_REQUEST = 10007

const val END_CATEGORY_REQUEST = 10008

const val END_PRICE_INFO_REQUEST = 10009

const val END_AGING_CUST_REQUEST = 10010

const val END_PREVIEW_REQUEST = 10011

const val END_PAY_REQUEST = 10012

const val END_EDIT_PAY_REQUEST = 10013

const val END_REPORT_CUST_REQUEST = 10014

const val END_SORTING_REQUEST = 10015

const val END_FILTERING_REQUEST = 10016

const val END_DELIVERY_ADDRESS_REQUEST = 10017

const val END_REPORT_FILTER_REQUEST = 10018

const val END_REPORT_FILTER_DTL_REQUEST = 10019

const val END_BRAND_REQUEST = 10020

const val END_CHECKIN_REQUEST = 10021
