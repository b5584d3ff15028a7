package com.galletix.rainsales.view.tab.report.customreport

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import android.webkit.WebViewClient

import com.galletix.rainsales.R

/**
 * Shows a report's custom (udf) link, passed by ReportFragment as the "udfLink" extra.
 */
class CustomReportActivity : AppCompatActivity() {

    lateinit var customReportWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_report)
        title = ""

        customReportWebView = findViewById(R.id.customReportWebView)
        customReportWebView.settings.javaScriptEnabled = true
        customReportWebView.webViewClient = WebViewClient()
        customReportWebView.loadUrl(intent.getStringExtra("udfLink") ?: "")
    }
}
