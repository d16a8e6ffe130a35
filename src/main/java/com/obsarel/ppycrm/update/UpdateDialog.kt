/*
 * Shows an update prompt with the given text and, on confirm, downloads the APK at url into the
 * app cache and hands it to the installer. When status is 1 the cancel button is hidden, and
 * because the dialog is not cancelable the user can then only confirm. If, from Android O on, the
 * app cannot yet request package installs, confirm opens this package's system settings page
 * instead of downloading, so the user must press confirm again after granting it. Download progress
 * replaces the info section with a progress section.
 */
package com.obsarel.ppycrm.update

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.obsarel.ppycrm.CargoApp
import com.obsarel.ppycrm.R

import dora.util.ThreadUtils
import dora.util.ToastUtils

class UpdateDialog(
    context: Context,
    val content: String,
    val status: Int,
    val url: String
) :
    Dialog(context, R.style.CustomDialogStyle) {
    /**
     * Centers the dialog at full width with 10dp of side padding, the same window setup the print
     * dialog uses.
     */
    init {
        window?.setGravity(Gravity.CENTER)

        window?.decorView?.setPadding(
            dp2px(10f),
            0,
            dp2px(10f),
            0
        )

        val lp = window?.attributes
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes = lp
    }

    private lateinit var llInfo: LinearLayout
    private lateinit var llUpdate: LinearLayout
    private lateinit var tvDownload: TextView
    private lateinit var progressBar: ProgressBar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.update_dialog)
        setCancelable(false)
        findViewById<TextView>(R.id.tvDialogContent).text = content
        llInfo = findViewById(R.id.ll_info)
        llUpdate = findViewById(R.id.ll_update)
        tvDownload = findViewById(R.id.tv_download)
        progressBar = findViewById(R.id.progress)
        val btnCancel = findViewById<Button>(R.id.btnDialogCancel)
        // With status 1 the only way out of the dialog is to go through with the update.
        if (status == 1) {
            btnCancel.visibility = View.GONE
        } else {
            btnCancel.visibility = View.VISIBLE
        }
        val btnConfirm = findViewById<Button>(R.id.btnDialogConfirm)
        btnCancel.setOnClickListener { dismiss() }
        btnConfirm.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
                val packageURI = Uri.parse("package:" + context.packageName)
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
                context.startActivity(intent)
            } else {
                downFile(url)
            }
        }
    }

    /**
     * Always targets the same file, cargo.apk under the cache directory. Every listener callback
     * posts to the UI thread through ThreadUtils before touching views or showing a toast.
     */
    private fun downFile(url: String) {
        DownloadUtil.download(
            url,
            CargoApp.instance.cacheDir.path + "/cargo.apk",
            object : DownloadUtil.OnDownloadListener {
                override fun onDownloadSuccess(path: String) {
                    ThreadUtils.runOnUiThread { checkIsAndroidO(path) }
                }

                // Each progress update hides ll_info, shows ll_update and writes the value to both
                // the label and the bar; a value of 40 is shown as "40%".
                override fun onDownloading(progress: Int) {
                    ThreadUtils.runOnUiThread {
                        llInfo.visibility = View.GONE
                        llUpdate.visibility = View.VISIBLE
                        tvDownload.text = "下载进度: $progress%"
                        progressBar.progress = progress
                    }
                }

                // On failure only a short toast appears, and the layout stays as the last progress
                // update left it.
                override fun onDownloadFailed(msg: String) {
                    ThreadUtils.runOnUiThread { ToastUtils.showShort("加载失败") }
                }
            })
    }

    /**
     * From Android O on, installing a downloaded APK needs the install-packages permission, so the
     * installer runs only if that is still granted; otherwise nothing happens. Below O it installs
     * directly.
     */
    private fun checkIsAndroidO(apkPath: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (context.packageManager.canRequestPackageInstalls()) {
                InstallUtil.installApk(context, apkPath)
            }
        } else {
            InstallUtil.installApk(context, apkPath)
        }
    }

    /**
     * Converts dp to whole pixels by truncating the scaled value; this is used for the 10dp window
     * padding.
     */
    fun dp2px(value: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            context.resources.displayMetrics
        ).toInt()
    }
}
