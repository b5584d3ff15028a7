package com.galletix.rainsales.view.tab.setting

import com.galletix.rainsales.model.StockImage

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Redraws the settings list, so the "Download Catalog" row shows the progress.
 */
internal class DownloadProgressTask(private val fragment: SettingFragment) : TimerTask() {
    override fun run() {
        fragment.activity?.runOnUiThread { fragment.settingAdapter.notifyDataSetChanged() }
    }
}

/**
 * Fetches one stock image into the image cache; a failed one counts too. After the last one the
 * timer stops and downloading ends.
 */
internal fun DownloadCatalogListener.downloadStockImage(scope: CoroutineScope, image: StockImage, timer: Timer) {
    try {
        fragment.imgDownloader.load(fragment.apiManager.MAIN_DIR + image.img_path).get()
    } catch (e: IOException) {
    }
    fragment.downloadedCount += 1
    if (fragment.downloadedCount == fragment.totalImgCount) {
        timer.cancel()
        fragment.isDownloadingImg = false
        scope.launch(Dispatchers.Main) { fragment.settingAdapter.notifyDataSetChanged() }
    }
}
