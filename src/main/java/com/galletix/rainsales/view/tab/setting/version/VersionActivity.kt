/*
 * Shows this app's Play Store page in a WebView, with a progress spinner during page loads and
 * pull-to-refresh to reload. onCreate must run initView before loadReportData because the loader
 * and the callbacks use the views it assigns. Any link tapped in the page is not followed in the
 * WebView but opened in the store app, or in a browser when no store app handles it. The back key
 * first steps through the WebView's history and leaves the screen only when there is none.
 */
package com.galletix.rainsales.view.tab.setting.version

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.galletix.rainsales.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VersionActivity : AppCompatActivity() {

    private lateinit var playStoreWebView: WebView
    private lateinit var spinner: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_version)
        title = "Version 1.0.5"
        initObject()
        initData()
        initView()
        initListener()
        loadReportData()
    }

    private fun initObject() {

    }

    private fun initData() {

    }

    private fun initView() {
        playStoreWebView = findViewById(R.id.playStoreWebView)
        spinner = findViewById(R.id.progressBar)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        /* Notice that setSupportZoom exists in WebSettings, not in WebView */
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.colorPrimary))
        playStoreWebView.settings.javaScriptEnabled = true
        playStoreWebView.settings.builtInZoomControls = true
        playStoreWebView.settings.displayZoomControls = false
        playStoreWebView.settings.setSupportZoom(true)
        playStoreWebView.settings.setAppCacheEnabled(true)
        playStoreWebView.webViewClient = object : WebViewClient() {
            // Every navigation from the page is intercepted, and returning true stops the WebView
            // from loading it. The market: scheme is tried first, and ActivityNotFoundException
            // falls back to the https store URL for the same package.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val appPackageName = packageName
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
                return true
            }

            // onPageStarted and onPageFinished bracket each load, so the spinner stays up for
            // exactly the duration of the page load.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                showProgress(true)
                super.onPageStarted(view, url, favicon)
            }


            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                showProgress(false)
            }
        }
    }

    private fun initListener() {
        // WebView.reload only queues the load, so the refresh indicator is cleared at once. The
        // spinner from onPageStarted then shows the actual loading progress.
        swipeRefresh.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                swipeRefresh.isRefreshing = true
                refreshAction()
                swipeRefresh.isRefreshing = false
            }
        })
    }


    private fun loadReportData() {
        // Progress is shown on the main thread, then work moves to IO. showDataInWebView posts
        // loadUrl back to the UI thread because the WebView can only be used there.
        GlobalScope.launch(Dispatchers.Main) {
            showProgress(true)
            withContext(Dispatchers.IO) {
                showDataInWebView()
            }
        }
    }

    internal fun showDataInWebView() {
        runOnUiThread(Runnable {
            playStoreWebView.loadUrl("https://play.google.com/store/apps/details?id=com.galletix.rainsales")
        })
    }

    private fun refreshAction() {
        playStoreWebView.reload()
    }


    /**
     * This cross-fades the content and the spinner. For show=true, swipeRefresh goes to GONE and
     * fades to alpha 0, while the spinner goes to VISIBLE and fades to alpha 1. Visibility is set
     * both before and after each animation. On API levels below HONEYCOMB_MR2, visibility is
     * simply toggled without animation.
     */
    internal fun showProgress(show: Boolean) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

            swipeRefresh.visibility = if (show) View.GONE else View.VISIBLE
            swipeRefresh.animate().setDuration(shortAnimTime).alpha(
                (if (show) 0 else 1).toFloat()
            ).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    swipeRefresh.visibility = if (show) View.GONE else View.VISIBLE
                }
            })

            spinner.visibility = if (show) View.VISIBLE else View.GONE
            spinner.animate().setDuration(shortAnimTime).alpha(
                (if (show) 1 else 0).toFloat()
            ).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    spinner.visibility = if (show) View.VISIBLE else View.GONE
                }
            })
        } else {
            spinner.visibility = if (show) View.VISIBLE else View.GONE
            swipeRefresh.visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    /**
     * The default back handling runs first, then finish and the slide transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Only an ACTION_DOWN back press is consumed here. It is returned as handled whether it moved
     * back in the WebView history or left the screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Check if the key event was the Back button and if there's history
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (playStoreWebView.canGoBack()) {
                playStoreWebView.goBack()
            } else {
                onBackPressed()
            }
            return true
        }
        // If it wasn't a Back key press, bubble up to the default system behavior
        return super.onKeyDown(keyCode, event)
    }



}
