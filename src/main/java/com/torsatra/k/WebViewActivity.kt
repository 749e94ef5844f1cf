package com.torsatra.k

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** 内置浏览：系统里没有能开外链的浏览器时，用 WebView 打开。 */
class WebViewActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_URL = "url"

        /** ctx 可以是应用 Context，所以带 NEW_TASK。 */
        fun intentFor(ctx: Context, url: String): Intent =
            Intent(ctx, WebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        // 站内跳转留在这里，不再往外抛（外面本来就没浏览器）
        web.webViewClient = WebViewClient()
        setContentView(web)
        web.loadUrl(intent.getStringExtra(EXTRA_URL) ?: return)
    }
}
