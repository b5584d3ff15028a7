package com.galletix.rainsales.view.tab.setting

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.galletix.rainsales.R
import com.galletix.rainsales.model.SectionChild
import com.galletix.rainsales.model.StockImage
import com.galletix.rainsales.view.tab.setting.transhistory.TransHistoryActivity
import com.galletix.rainsales.view.tab.setting.version.VersionActivity
import com.squareup.picasso.Callback

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import java.util.Timer
import java.util.TimerTask

/**
 * Settings tab. Besides the list, it downloads catalog images and shows their progress in the
 * list.
 */
class SettingFragment : TabFragment() {
    /**
     * Progress state is shared by the adapter, the refresh timer and the image callbacks.
     */
    var totalImgCount = 0
    var downloadedCount = 0
    var isDownloadingImg = false

    inner class SettingAdapter(private var itemData : ArrayList<SectionChild>) : RecyclerView.Adapter<SettingAdapter.ViewHolder>() {
        inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
            var tvChild : TextView? = null
        }

        override fun getItemCount(): Int { return itemData.size }

        /**
         * Returning the position makes every row its own view type, so RecyclerView never reuses a
         * holder from one row for another.
         */
        override fun getItemViewType(position: Int): Int { return position }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val setting = itemData[position]
            holder.tvChild!!.text = setting.name
            holder.view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Rows are matched by displayed name, so these strings must equal the names in
                    // itemData exactly. Any other name does nothing.
                    when (setting.name) {
                        "Download Catalog" -> {
                            if (!isDownloadingImg) {
                                downloadCatalog()
                            } else {
                                Toast.makeText(context, "Downloading catalog...", Toast.LENGTH_SHORT).show()
                            }
                        }
                        "Transaction History" -> {
                            val t = Intent(activity, TransHistoryActivity::class.java)
                            // SINGLE_TOP avoids stacking a second copy if the activity is already
                            // on top.
                            t.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(t)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                        }
                        "Reset Data" -> {
                            val resetAlrtDia = AlertDialog.Builder(activity)
                            resetAlrtDia.setTitle("Reset Invoice History")
                            // Not cancelable, so the dialog closes only through Ok or Cancel.
                            resetAlrtDia.setMessage("Are you sure you want to reset data?").setCancelable(false)
                                    .setPositiveButton("Ok", object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, id: Int) {
                                            resetHistoryData()
                                        }
                                    })
                                    .setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface, id: Int) {
                                            dialog.cancel()
                                        }
                                    })
                            val alert = resetAlrtDia.create()
                            alert.show()
                        }

                        "Version" -> {
                            val t = Intent(activity, VersionActivity::class.java)
                            t.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            activity!!.startActivity(t)
                            activity!!.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_in_right)
                        }

                        else -> {
                        }
                    }
                }
            })
            // Integer percentage of the current batch. Multiplying before dividing keeps it exact
            // to the whole percent, e.g. 3 of 8 done gives 300 / 8 = 37%. It shows only once at
            // least one image has been counted.
            if (downloadedCount > 0 && setting.name == getString(R.string.setting_downloadfromserver) && isDownloadingImg) {
                holder.tvChild!!.text = setting.name+ " "+(downloadedCount * 100 / totalImgCount)+"%"
            }

            // The accessibility text is the plain name, without the progress percentage.
            holder.tvChild!!.contentDescription = setting.name
            holder.tvChild!!.isFocusableInTouchMode = true
        }
    }

    fun downloadCatalog() {
        val serverReq = ServerRequest()
        serverReq.setOperation(Constants.OPERATION_GETSTOCKIMAGE)
        // Set before the request is sent, so a second tap during the request shows a toast instead
        // of starting another download.
        isDownloadingImg = true
        object : CustomVolleyRequest(serverReq) {
            override fun onResponseReceived(result: String?) {
                if (FUNC.isNotNullOrEmpty(result)) {
                    val jsonObject = JSONObject(result!!)
                    when (jsonObject.getInt("success")) {
                        Constants.REST_SUCCESS -> {
                            val gson = Gson()
                            val responses: List<StockImage>
                            // "data" is read as a JSON array of StockImage.
                            responses = gson.fromJson(jsonObject.getString("data"), Array<StockImage>::class.java).toList()
                            if (responses.isNotEmpty()) {
                                // Counters restart per batch. The total includes images already
                                // stored locally.
                                downloadedCount = 0
                                totalImgCount = responses.size
                                val timer = Timer()
                                // Periodically refreshes the list so the download progress is shown
                                val task = object : TimerTask() {
                                    override fun run() {
                                        activity!!.runOnUiThread {
                                            settingAdapter.notifyDataSetChanged()
                                        }
                                    }
                                }
                                // The first refresh runs at once, then every 800 ms. The timer
                                // stops only when the completion dialog's OK is tapped.
                                timer.schedule(task, 0, 800)
                                for (i in responses) {
                                    // A new SQLite helper is opened for each item and closed right
                                    // after the lookup.
                                    val sQLite = SQLite(activity)
                                    val foundImg = sQLite.getStockImage(i.stk_img_id)
                                    sQLite.close()
                                    // Only images missing from SQLite are fetched. Stored ones are
                                    // counted at once in the else branch, so the count still
                                    // reaches totalImgCount.
                                    if (foundImg.size == 0) {
                                        GlobalScope.launch {
                                            // This view is never attached to the layout. It only
                                            // gives the load a target and a completion callback.
                                            val stkImgView = ImageView(context)
                                            // Full URL is the saved "imageURL" base followed by
                                            // the item's img_path. With no saved base, img_path is
                                            // used on its own.
                                            val imgPath = """${myPref.getString("imageURL", "")!!}${i.img_path}"""
                                            // The load and into() calls run on the UI thread,
                                            // while the coroutine only creates the target view.
                                            activity!!.runOnUiThread {
                                                val loader = imgDownloader.load(imgPath)
                                                loader.into(stkImgView, object : Callback {
                                                    override fun onSuccess() {
                                                        downloadedCount++
                                                        if (totalImgCount == downloadedCount) {
                                                            isDownloadingImg = false
                                                            totalImgCount = 0
                                                            downloadedCount = 0

                                                            activity!!.runOnUiThread {
                                                                val builder = AlertDialog.Builder(activity)
                                                                builder.setTitle("Download Catalog")
                                                                builder.setMessage("All available image downloaded").setCancelable(false)
                                                                        .setNegativeButton("OK", object : DialogInterface.OnClickListener {
                                                                            override fun onClick(dialog: DialogInterface, id: Int) {
                                                                                settingAdapter.notifyDataSetChanged()
                                                                                dialog.cancel()
                                                                                timer.cancel()
                                                                            }
                                                                        })
                                                                val alert = builder.create()
                                                                alert.show()
                                                            }
                                                        }
                                                    }

                                                    override fun onError(e: Exception) {
                                                        // A failed image counts like a successful one. The
                                                        // batch still completes, and the same "all
                                                        // downloaded" dialog is shown.
                                                        downloadedCount++
                                                        if (totalImgCount == downloadedCount) {
                                                            isDownloadingImg = false
                                                            totalImgCount = 0
                                                            downloadedCount = 0

                                                            activity!!.runOnUiThread {
                                                                val builder = AlertDialog.Builder(activity)
                                                                builder.setTitle("Download Catalog")
                                                                builder.setMessage("All available image downloaded").setCancelable(false)
                                                                        .setNegativeButton("OK", object : DialogInterface.OnClickListener {
                                                                            override fun onClick(dialog: DialogInterface, id: Int) {
                                                                                settingAdapter.notifyDataSetChanged()
                                                                                dialog.cancel()
                                                                                timer.cancel()
                                                                            }
                                                                        })
                                                                val alert = builder.create()
                                                                alert.show()
                                                            }
                                                        }
                                                    }

                                                })
                                            }
                                        }
                                    } else {
                                        downloadedCount++
                                        if (totalImgCount == downloadedCount) {
                                            isDownloadingImg = false
                                            totalImgCount = 0
                                            downloadedCount = 0

                                            activity!!.runOnUiThread {
                                                val builder = AlertDialog.Builder(activity)
                                                builder.setTitle("Download Catalog")
                                                builder.setMessage("All available image downloaded").setCancelable(false)
                                                        .setNegativeButton("OK", object : DialogInterface.OnClickListener {
                                                            override fun onClick(dialog: DialogInterface, id: Int) {
                                                                settingAdapter.notifyDataSetChanged()
                                                                dialog.cancel()
                                                                timer.cancel()
                                                            }
                                                        })
                                                val alert = builder.create()
                                                alert.show()
                                            }

                                        }
                                    }
                                }
                            }
                        }
                        Constants.REST_EMPTYROW -> {
                            Toast.makeText(context, getString(R.string.norow), Toast.LENGTH_LONG).show()
                        }
                        else -> { Toast.makeText(context, getString(R.string.error_serverside), Toast.LENGTH_LONG).show() }
                    }
                } else { Toast.makeText(context, getString(R.string.error_noresponse), Toast.LENGTH_LONG).show() }
            }

            /**
             * Every request error is reported as "Timeout".
             */
            override fun onErrorRespond(message: String?) {
                Toast.makeText(context, "Timeout", Toast.LENGTH_LONG).show()
            }
        }
    }
}
