/*
 * Writes a WebView's content to a PDF file through PdfPrint and opens an existing PDF in an
 * outside viewer app. Both public entry points first check WRITE_EXTERNAL_STORAGE on Android M and
 * later. If it is missing they request it and return at once, so the caller must call again after
 * the grant. createWebPdfJob builds A4, 600 dpi, no-margin print attributes and passes the
 * WebView's print adapter to PdfPrint. It then relays PdfPrint's path or failure to the caller's
 * Callback. openPdfFile hands the path to fileChooser, which wraps the file in a FileProvider URI
 * and starts a view intent.
 */
package android.print

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider
import android.util.Log
import android.webkit.WebView
import java.io.File
import com.galletix.rainsales.R

object PdfView {

    /**
     * Sent with both permission requests, so the activity's permission-result handler can tell
     * these requests apart by this code.
     */
    private const val REQUEST_CODE = 101

    /**
     * success receives the path PdfPrint reports. failure is called both when permission is
     * missing and when PdfPrint fails.
     */
    interface Callback {
        fun success(path: String)
        fun failure()
    }

    fun createWebPdfJob(activity: Activity, webView: WebView, directory: File, fileName: String, callback: Callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is asynchronous, so this call fails now even if the user grants access a
            // moment later.
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),REQUEST_CODE)
                Log.e("devtag","activity.checkSelfPermission failed - createWebPdfJob")
                callback.failure()
                return
            }
        }

        // For example, an app_name of "Sales" gives the job name "Sales Document".
        val jobName = activity.getString(R.string.app_name) + " Document"
        var printAttributes: PrintAttributes? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The "pdf" id and label, 600x600 dpi resolution, ISO A4 page size and zero minimum
            // margins fix the page layout of every generated file.
            printAttributes = PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
            Log.e("devtag","create PrintAttributes - createWebPdfJob")
        }
        val pdfPrint = PdfPrint(printAttributes!!)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The jobName overload exists only from Lollipop on. The KitKat branch below uses the
            // no-argument overload, and the two paths differ only in this call and their log tags.
            val printAdapter = webView.createPrintDocumentAdapter(jobName)
            pdfPrint.print(printAdapter, directory, fileName, object : PdfPrint.CallbackPrint {
                override fun success(path: String) {
                    Log.e("devtag","pdfPrint.print success - 1")
                    callback.success(path)
                }

                override fun onFailure() {
                    Log.e("devtag","pdfPrint.print failed - 1")
                    callback.failure()
                }
            })
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val printAdapter = webView.createPrintDocumentAdapter()
            pdfPrint.print(printAdapter, directory, fileName, object : PdfPrint.CallbackPrint {
                override fun success(path: String) {
                    Log.e("devtag","pdfPrint.print success - 2")
                    callback.success(path)
                }

                override fun onFailure() {
                    Log.e("devtag","pdfPrint.print failed - 2")
                    callback.failure()
                }
            })
        }
    }

    /**
     * Open pdf file from external storage [path]
     */
    fun openPdfFile(activity: Activity, path: String) {
        // Same permission gate as createWebPdfJob, but with no callback the caller gets no signal
        // that nothing was opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),REQUEST_CODE)
                Log.e("devtag","activity.checkSelfPermission failed - openPdfFile")
                return
            }
        }

        fileChooser(activity, path)
    }


    /**
     * Opens the file at path with ACTION_VIEW if it exists. A missing file is only logged.
     */
    private fun fileChooser(activity: Activity, path: String) {
        val pdfFile = File(path)
        if (pdfFile.exists()) {
            // The authority string must match a provider declared in the manifest. getUriForFile
            // throws IllegalArgumentException for files outside that provider's configured paths.
            val fileUri: Uri = FileProvider.getUriForFile(activity, "com.galletix.rainsales", pdfFile)

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(fileUri, "application/pdf")
            // The read grant lets the viewer open the content URI. NO_HISTORY drops the viewer
            // from the back stack once the user leaves it.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_HISTORY

            try {
                // If no app handles PDFs this silently does nothing. The catch only covers a
                // handler vanishing between resolve and start.
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(intent)
                }
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                Log.e("devtag","error: "+e.message)
            }

        } else {
           Log.e("devtag","pdfFile no exist - file chooser")
        }
    }

}
