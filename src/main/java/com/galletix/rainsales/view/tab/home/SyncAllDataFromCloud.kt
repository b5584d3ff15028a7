package com.galletix.rainsales.view.tab.home

/**
 * One Home "Sync All Data" run; its step classes reach the fragment's API manager through it.
 */
internal class SyncAllDataFromCloud(val fragment: HomeFragment)
