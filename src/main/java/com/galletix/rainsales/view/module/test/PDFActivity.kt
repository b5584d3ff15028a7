/*
 * Displays an invoice HTML page from the app assets in a WebView and turns that page into a PDF on
 * request. onCreate configures the WebView, then generateHTMLStr reads the asset and queues its
 * load on the UI thread before the button listener is attached. A click prepares TransPDF/Test.pdf
 * under external storage, shows a progress dialog and hands the WebView to
 * PdfView.createWebPdfJob, whose callback dismisses the dialog and, on success, opens the written
 * file.
 */
package com.galletix.rainsales.view.module.test

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Environment
import android.print.PdfView
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import com.galletix.rainsales.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PDFActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; the later !! reads in the click handler and generateHTMLStr rely on
     * that assignment having happened first.
     */
    var myWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)

        myWebView = findViewById(R.id.pdfWebView)
        // JavaScript lets scripts in the loaded HTML run, and zoom is allowed by gesture while the
        // on-screen zoom buttons are hidden.
        myWebView!!.settings.javaScriptEnabled = true
        myWebView!!.settings.builtInZoomControls = true
        myWebView!!.settings.setDisplayZoomControls(false);
        myWebView!!.settings.setSupportZoom(true);

        // Called before the listener is set, so the page load is already queued by the time a
        // click can start a PDF job.
        generateHTMLStr()

        findViewById<Button>(R.id.createPDFBtn).setOnClickListener(object: View.OnClickListener{
            override fun onClick(p0: View?){
                val root = Environment.getExternalStorageDirectory()
                val dir = File("${root.absolutePath}/TransPDF")
                // mkdirs also creates any missing parent folders under the external storage root.
                if(!dir.exists()) {
                    dir.mkdirs()
                }
                // The name is fixed, so every click targets the same Test.pdf path.
                val file = File(dir, "Test.pdf")

                val dialog = ProgressDialog(this@PDFActivity)
                // The user cannot close the dialog; only the success or failure callback dismisses
                // it, so it stays up until the job reports back.
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.setMessage("Please wait")
                dialog.show()
                PdfView.createWebPdfJob(
                    this@PDFActivity,
                    myWebView!!,
                    file,
                    "Test.pdf",
                    object: PdfView.Callback{
                        override fun success(path: String){
                            dialog.dismiss()
                            // The path reported by the callback is what gets opened, not the File
                            // built above.
                            PdfView.openPdfFile(this@PDFActivity, path)
                        }
                        override fun failure(){
                            dialog.dismiss()
                        }
                    }
                )
            }
        })
    }

    private fun performCreatePDF(){
        coroutines@GlobalScope.launch(Dispatchers.Main) {
            val dialog = ProgressDialog(this@PDFActivity)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setMessage("Please wait")
            dialog.show()

            withContext(Dispatchers.IO) {
                generateHTMLStr()
            }
            var file: File? = null
            withContext(Dispatchers.IO){
                val root = Environment.getExternalStorageDirectory()
                val dir = File("${root.absolutePath}/TransPDF")
                if(!dir.exists()) {
                    dir.mkdirs()
                }
                file = File(dir, "Test.pdf")
            }
            withContext(Dispatchers.IO){
                runOnUiThread(object: java.lang.Runnable{
                    override fun run(){
                        PdfView.createWebPdfJob(
                            this@PDFActivity,
                            myWebView!!,
                            file!!,
                            "Test.pdf",
                            object: PdfView.Callback{
                                override fun success(path: String){
                                    dialog.dismiss()
                                    PdfView.openPdfFile(this@PDFActivity, path)
                                }
                                override fun failure(){
                                    dialog.dismiss()
                                }
                            }
                        )
                    }
                })
            }
        }
    }

    /**
     * Reads html/invoice.html from the APK assets into one byte array, closing the stream before
     * the bytes are turned into text.
     */
    fun generateHTMLStr(){
        val assetManager = getAssets()
        val inputStream = assetManager.open("html/invoice.html")
        val size = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()
        // The bytes are decoded as UTF-8 and loadDataWithBaseURL is told UTF-8, so both must match the
        // asset's encoding.
        val htmlStr = String(buffer, Charsets.UTF_8)
        // loadDataWithBaseURL runs on the UI thread, which lets this method be called from the IO dispatcher
        // too.
        runOnUiThread(object: Runnable{
            override fun run(){
                myWebView!!.loadDataWithBaseURL(null, htmlStr, "text/html", "UTF-8", null)
            }
        })
    }
}
