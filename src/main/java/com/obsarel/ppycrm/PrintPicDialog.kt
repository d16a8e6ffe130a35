/*
 * Shows a dialog that lays out a shipment label from a PackageCodeBean, captures it as a bitmap
 * and sends it to a printer through PrinterHelper. onCreate fills the layout with a QR code and
 * the bean's fields. The first window focus gain snapshots the rl_print_b layout and hands the
 * bitmap to setPrintImage, which prints on a worker thread. It then dismisses the dialog and
 * reports to the PrintCallback, which must be set by then or the result is dropped. A positive
 * printBitmap result counts as success; zero, negative or a thrown exception counts as failure.
 */
package com.obsarel.ppycrm

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide

import cpcl.PrinterHelper

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Timer
import java.util.TimerTask

class PrintPicDialog(context: Context, val act: Activity, val bean: PackageCodeBean) :
    Dialog(context, R.style.CustomDialogStyle) {
    /**
     * Centers the window, pads its left and right by 10 dp, and makes it full width with a
     * content-fitting height; the attributes are assigned back to the window so the change takes
     * effect.
     */
    init {
        window?.setGravity(Gravity.CENTER)
        window?.decorView?.setPadding(
            dp2px(10f),
            0,
            dp2px(10f),
            0
        )
        val layoutParams = window?.attributes
        layoutParams?.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes = layoutParams

    }

    internal var callback: PrintCallback? = null

    /** Set by the first focus gain, so the label is printed once. */
    private var printStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.print_pic_dialog)
        // Back and outside touches cannot close the dialog, so it closes only through the print
        // result paths below.
        setCancelable(false)
        val imgQr = findViewById<ImageView>(R.id.img_qr_b)
        val imgPrint = findViewById<ImageView>(R.id.img_print)
        Glide.with(context).load(R.drawable.print).into(imgPrint)
        // The QR code encodes bean.qr_code at 600 by 600 pixels, black on white.
        imgQr.setImageBitmap(
            Utils.createQRCodeBitmap(
                bean.qr_code, 600, 600, "UTF-8", "M", "1", Color.BLACK, Color.WHITE
            )
        )
        findViewById<TextView>(R.id.tv_count_b).text =
            (CargoApp.instance.getString(R.string.jianshu)) + "：${bean.amount}"
        findViewById<TextView>(R.id.tv_name_b).text =
            (CargoApp.instance.getString(R.string.wuliushang)) + "：${bean.logisticsName}"
        // The time shown is when the dialog is created; the pattern gives a 24-hour clock with
        // seconds.
        val currentTime = LocalDateTime.now()
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val formattedDateTime = currentTime.format(formatter)
        findViewById<TextView>(R.id.tv_time_b).text = formattedDateTime
        findViewById<TextView>(R.id.tv_user_name_b).text =
            (CargoApp.instance.getString(R.string.kehumincgheng)) + "：${bean.name}"
        findViewById<TextView>(R.id.tv_phone_b).text =
            (CargoApp.instance.getString(R.string.lianxidianhua)) + "：${bean.phone}"
        // Address parts are joined with no separator between them.
        findViewById<TextView>(R.id.tv_address_b).text =
            (CargoApp.instance.getString(R.string.fahuodizhi)) + "：${bean.province}${bean.city}${bean.area}${bean.address}"


    }

    fun setPrintCallback(callback: PrintCallback) {
        this.callback = callback
    }

    interface PrintCallback {
        fun success()
        fun fail()
    }

    /**
     * The first focus gain starts the print job. By then the layout has been measured, so the
     * snapshot view has a nonzero size.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !printStarted) {
            printStarted = true
            val rl = findViewById<RelativeLayout>(R.id.rl_print_b)
            setPrintImage(getBitmapFromView(rl))
        }
    }

    private fun setPrintImage(bitmapPrint: Bitmap) {
        object : Thread() {
            override fun run() {
                super.run()
                try {
                    // Utility.scaleBitmap receives the snapshot with 460 and 320, and its result
                    // is what gets printed.
                    val bitmap = Utility.scaleBitmap(bitmapPrint, 460, 320)
                    val result = PrinterHelper.printBitmap(
                        0,  // 打印横坐标
                        0,  // 打印纵坐标
                        0,  // 打印模式
                        bitmap,  // 位图对象
                        0,  // 旋转角度
                        true,  // 使用压缩上传
                        1 // 压缩模式

                    )
                    Log.d("Print", "printImage: $result")
                    // A result of 0 or any negative value goes to the failure branch.
                    if (result > 0) {
                        act.runOnUiThread {
                            // Success is reported 1200 ms later, back on the UI thread, where
                            // Flutter takes replies, and the dialog is dismissed there too.
                            val timer = Timer()
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    // The timer is one-shot, so it is cancelled inside its own
                                    // task to end the timer thread.
                                    timer.cancel()
                                    act.runOnUiThread {
                                        callback?.success()
                                        dismiss()
                                    }
                                }
                            }, 1200)
                        }
                    } else {
                        act.runOnUiThread {
                            dismiss()
                        }
                        // fail runs on this worker thread, while dismissal is posted to the UI
                        // thread, so fail may run before the dialog closes.
                        callback?.fail()
                    }
                } catch (e: Exception) {
                    // A printer or conversion error closes the dialog and reports a failure.
                    act.runOnUiThread {
                        dismiss()
                    }
                    callback?.fail()
                }
            }
        }.start()
    }

    /**
     * Multiplies by the display density and truncates, e.g. 10 dp at density 3.0 gives 30 px.
     */
    fun dp2px(value: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * The view must already be laid out: a zero width or height makes createBitmap throw. The
     * white fill first keeps transparent areas white in the printed image.
     */
    fun getBitmapFromView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }


}
