/*
 * Shows a modal dialog that renders one entry of the list at a time (a QR code plus floor and
 * position names), snapshots that layout into a bitmap and sends it to a CPCL printer on a worker
 * thread. onCreate fills in the first entry, and gaining window focus starts the first print. Each
 * print result then loads the next entry and prints again until printCount reaches list.size.
 * printCount is the shared cursor between these steps, and results reach the caller through
 * PrintCallback.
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

import java.util.Timer
import java.util.TimerTask

class PrintPosiPicDialog(
    context: Context,
    val act: Activity,
    val list: ArrayList<PosiPrintBean>
) :
    Dialog(context, R.style.CustomDialogStyle) {
    lateinit var tvFloor: TextView
    lateinit var tvName: TextView
    private var callback: PrintCallback? = null
    /**
     * Number of entries already loaded into the views, and so the index of the next entry to load;
     * after list[0] is shown it is 1.
     */
    private var printCount = 0
    /** Set by the first focus gain, so a later one does not start a second print chain. */
    private var printStarted = false
    /**
     * Centers the dialog and stretches it to full width, keeping 10dp of side padding so it does
     * not touch the screen edges.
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

    lateinit var imgQr: ImageView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.print_posi_pic_dialog)
        // Not cancelable, so back presses or outside taps cannot close it in the middle of a print
        // run.
        setCancelable(false)
        val gifImageView: ImageView = findViewById(R.id.img_print)
        Glide.with(context).load(R.drawable.print).into(gifImageView)
        imgQr = findViewById(R.id.img_qr)
        tvFloor = findViewById(R.id.tv_floor)
        tvName = findViewById(R.id.tv_name)
        // Only fills in the views; the print itself waits for window focus, when the layout has
        // real dimensions.
        setPrintData(list[0])
    }

    /**
     * Fills the QR and text views with one entry and advances printCount. The QR payload is the
     * entry's qr_code prefixed with "S", drawn black on white at 600 by 600.
     */
    fun setPrintData(bean: PosiPrintBean) {
        val bitmap = Utils.createQRCodeBitmap("S"+bean.qr_code, 600, 600, "UTF-8", "M", "1", Color.BLACK, Color.WHITE)
        imgQr.setImageBitmap(bitmap)
        tvFloor.text=bean.floor_name
        tvName.text=bean.posi_name
        printCount++
    }

    fun setPrintCallback(callback: PrintCallback) {
        this.callback = callback
    }

    /**
     * Printing starts here rather than in onCreate because the views must be measured and laid out
     * before they can be drawn into a bitmap. Only the first focus gain starts it.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !printStarted) {
            printStarted = true
            printImg()
        }
    }

    fun printImg() {
        val layout = findViewById<RelativeLayout>(R.id.rl_print)
        setPrintImage(getBitmapFromView(layout))
    }

    /**
     * Runs the printer call on a new thread and returns to the UI thread through act before
     * touching views. With three entries, list[0] prints, printCount is 1 and not 3, so list[1]
     * loads after 200 ms. After the third print printCount is 3, so success() and dismiss() follow
     * 500 ms later.
     */
    private fun setPrintImage(printBitmap: Bitmap) {
        object : Thread() {
            override fun run() {
                super.run()
                try {
                    val bmp = Utility.scaleBitmap(printBitmap, 460, 320)
                    val result =
                        PrinterHelper.printBitmap(0, 0, 0, bmp, 0, true, 1)
                    Log.d("Print", "printImage: $result")
                    // Only a positive return value from printBitmap counts as a printed label.
                    if (result > 0) {
                        // Finish after the last label, otherwise print the next one after a short delay
                        act.runOnUiThread {
                            if (printCount == list.size) {
                                val timer = Timer()
                                timer.schedule(object : TimerTask() {
                                    override fun run() {
                                        timer.cancel()
                                        act.runOnUiThread {
                                            callback?.success()
                                            dismiss()
                                        }
                                    }
                                }, 500)
                            } else {
                                val timer = Timer()
                                timer.schedule(object : TimerTask() {
                                    override fun run() {
                                        timer.cancel()
                                        act.runOnUiThread {
                                            setPrintData(list[printCount])
                                            printImg()
                                        }
                                    }
                                }, 200)
                            }
                        }
                    } else {
                        // A failed label does not stop the run: the next entry is still loaded and
                        // printed. If the last label fails, the dialog closes without success().
                        act.runOnUiThread {
                            if (printCount == list.size) {
                                dismiss()
                            } else {
                                setPrintData(list[printCount])
                                printImg()
                            }
                        }
                        // Reported once per failed label, and called from the worker thread rather
                        // than through runOnUiThread.
                        callback?.fail()
                    }
                } catch (e: Exception) {
                    // The printer or the resize failed: close and report it, as for a rejected
                    // last label.
                    act.runOnUiThread { dismiss() }
                    callback?.fail()
                }
            }
        }.start()
    }

    /**
     * Converts density-independent pixels to whole pixels by truncation; 10dp at density 2.75
     * gives 27.5, returned as 27.
     */
    fun dp2px(value: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Paints white first so transparent areas print as white. The view must already have non-zero
     * width and height, because Bitmap.createBitmap rejects zero sizes.
     */
    fun getBitmapFromView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(
            view.width, view.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }

    /**
     * success() fires once, after the last label; fail() fires for each label the printer
     * rejected, and once when printing throws.
     */
    interface PrintCallback {
        fun success()
        fun fail()
    }
}
