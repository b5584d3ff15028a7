/*
 * Runs when the download-catalog dialog is confirmed: it syncs stock image records from the API,
 * then downloads each image in turn. On the main thread it shows a non-cancelable progress dialog,
 * calls getStkImgFromAPI on the IO dispatcher, and dismisses the dialog when that returns. It then
 * starts a Timer running DownloadProgressTask, resets the fragment's total and downloaded counters
 * from the database image list, and passes each image, with the timer, to downloadStockImage.
 */
package com.galletix.rainsales.view.tab.setting

import android.app.ProgressDialog
import android.content.DialogInterface

import java.util.Timer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sets isDownloadingImg before the coroutine starts, so it is already set when this handler returns.
 */
internal class DownloadCatalogListener(internal val fragment:SettingFragment) : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.isDownloadingImg=true
        GlobalScope.launch(Dispatchers.Main){
            val progressDialog=ProgressDialog(fragment.context).apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setTitle("Loading....")
                setMessage("Syncing stock image...")
                show()
            }

            // withContext suspends the main-thread coroutine without blocking it, so the progress
            // dialog stays on screen until the fetch returns.
            withContext(Dispatchers.IO){
                fragment.apiManager.getStkImgFromAPI()
            }

            with(progressDialog){
                dismiss()
            }

            val timer = Timer()
            val repeatTask=DownloadProgressTask(fragment)
            // Delay 0 and period 2000 mean the first run is immediate and later runs come every
            // two seconds on the Timer's own thread.
            timer.scheduleAtFixedRate(repeatTask,0,2000)

            val stkImgList=fragment.dbManager.allStkImg


            fragment.totalImgCount=stkImgList.size
            fragment.downloadedCount=0
            // With an empty list the timer stops at once and the loop below runs zero times.
            if(stkImgList.size==0){
                timer.cancel()
                print("There are no image to download")
            }

            // Each withContext call suspends until its image returns, so images are handled one
            // after another rather than in parallel.
            for(image in stkImgList){
                withContext(Dispatchers.IO){
                    downloadStockImage(this@launch,image,timer)
                }
            }
        }
    }
}
