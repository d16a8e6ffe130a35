/*
 * Prints one label per GoodsPrintBean in list, one item at a time, from a non-cancelable dialog.
 * setPrintData fills the label views for one item and advances printCount. The first focus gain
 * calls printImg, which renders rl_print to a bitmap and sends it to PrinterHelper on a worker
 * thread. Each result hops back to the UI thread, which loads list[printCount] and prints again
 * until printCount equals list.size, then dismisses.
 */
package com.obsarel.ppycrm

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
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

class PrintGoodsPicDialog(
    context: Context,
    val act: Activity,
    val list: ArrayList<GoodsPrintBean>
) :
    Dialog(context, R.style.CustomDialogStyle) {

    /**
     * These views are bound in onCreate, so calling setPrintData before onCreate throws.
     */
    lateinit var imgQr: ImageView
    lateinit var tvTime: TextView
    lateinit var tvCount: TextView
    lateinit var tvOe: TextView
    lateinit var tvQu: TextView
    lateinit var tvId: TextView
    lateinit var tvParts: TextView

    /**
     * The callback can be set directly or through setPrintCallback. If it is null, no result is
     * reported.
     */
    var callback: PrintCallback? = null

    /**
     * Counts the items already loaded into the views. After setPrintData(list[i]) it equals i + 1,
     * so list[printCount] is the next item to print.
     */
    private var printCount: Int = 0

    /**
     * Set by the first focus gain, so a later one does not start a second print chain.
     */
    private var printStarted = false


    init {
        window?.setGravity(Gravity.CENTER)
        //左右留白
        window?.decorView?.setPadding(dp2px(10f), 0, dp2px(10f), 0)
        //获取对话框当前的参数值
        val lp = window?.attributes
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes = lp

    }


    fun setPrintCallback(callback: PrintCallback) {
        this.callback = callback
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.print_goods_pic_dialog)
        setCancelable(false)
        val imgPrint = findViewById<ImageView>(R.id.img_print)
        Glide.with(context).load(R.drawable.print).into(imgPrint)
        imgQr = findViewById(R.id.img_qr)
        tvTime = findViewById(R.id.tv_time)
        tvCount = findViewById(R.id.tv_count)
        tvOe = findViewById(R.id.tv_oe)
        tvQu = findViewById(R.id.tv_qu)
        tvId = findViewById(R.id.tv_id)
        tvParts = findViewById(R.id.tv_parts)
        // An empty list throws IndexOutOfBoundsException here.
        setPrintData(list[0])
    }

    fun setPrintData(bean: GoodsPrintBean) {
        // The QR code encodes "G" followed by part_id as a 600 by 600 bitmap at error correction
        // level "M".
        val qrbitmap =
            Utils.createQRCodeBitmap(
                "G" + bean.part_id, 600, 600, "UTF-8", "M", "1", Color.BLACK, Color.WHITE
            )
        imgQr.setImageBitmap(qrbitmap)
        var fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val dateStr = LocalDateTime.now().format(fmt)
        tvTime.text = dateStr
        // With no unit_name, the count shows check_count and unit. Otherwise it shows unit_count,
        // unit and unit_name, so 3, "kg" and "bag" give "：3kg/bag".
        if (TextUtils.isEmpty(bean.unit_name)) {
            tvCount.text =
                CargoApp.instance.getString(R.string.shuliang) + "：" + bean.check_count + bean.unit
        } else {
            tvCount.text =
                CargoApp.instance.getString(R.string.shuliang) + "：" + bean.unit_count + bean.unit + "/" + bean.unit_name
        }
        tvOe.text = CargoApp.instance.getString(R.string.bianma) + "：" + bean.oe
        tvQu.text = CargoApp.instance.getString(R.string.pinzhi) + "：" + bean.quality_name
        tvParts.text = CargoApp.instance.getString(R.string.lingjianming) + "：" + bean.part_name
        // Only the last 6 characters are shown, e.g. "12345678" gives "ID: ***345678". Shorter ids
        // leave tvId empty.
        if (bean.part_id.length > 6) {
            val idTail = bean.part_id.substring(bean.part_id.length - 6)
            tvId.text = "ID: ***$idTail"
        } else {
            tvId.text = ""
        }

        printCount += 1
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The layout has a size only once the window is shown. The first focus gain starts
        // printing.
        if (hasFocus && !printStarted) {
            printStarted = true
            printImg()
        }
    }


    fun printImg() {
        val rlPrint = findViewById<RelativeLayout>(R.id.rl_print)
        // getBitmapFromView needs a laid-out view, because a zero width or height makes
        // createBitmap throw.
        setPrintImage(getBitmapFromView(rlPrint))
    }

    private fun setPrintImage(mBitmap: Bitmap) {
        object : Thread() {
            override fun run() {
                super.run()
                try {
                    // The captured label is scaled to 460 by 320 before it goes to the printer.
                    val scaled = Utility.scaleBitmap(mBitmap, 460, 320)
                    val result = PrinterHelper.printBitmap(
                        0, 0, 0,
                        scaled, 0, true, 1
                    )
                    Log.d("Print", "printImage: $result")
                    // Only a positive PrinterHelper result counts as a printed label.
                    if (result > 0) {
                        act.runOnUiThread {
                            // After the last item, success is reported and the dialog closes after
                            // 500 ms. Otherwise the next item is loaded and printed after 200 ms.
                            // Each Timer cancels itself after its single run.
                            if (printCount == list.size) {
                                val timer = Timer()
                                timer.schedule(object : TimerTask() {
                                    override fun run() {
                                        timer.cancel()
                                        act.runOnUiThread {
                                            callback?.success()
                                            this@PrintGoodsPicDialog.dismiss()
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
                        // A rejected item does not stop the chain. The next item is printed at
                        // once, and if the rejected item was the last one, the dialog closes
                        // without success.
                        act.runOnUiThread {
                            if (printCount == list.size) {
                                this@PrintGoodsPicDialog.dismiss()
                            } else {
                                setPrintData(list[printCount])
                                printImg()
                            }
                        }
                        // This runs on the worker thread, once for each rejected item, so fail can
                        // be reported several times for one dialog.
                        callback?.fail()
                    }
                } catch (e: Exception) {
                    // The printer or the conversion failed: close and report it, as for a rejected
                    // last item.
                    act.runOnUiThread { this@PrintGoodsPicDialog.dismiss() }
                    // After an exception, remaining items are not printed, and fail is reported
                    // from the worker thread.
                    callback?.fail()
                }
            }
        }.start()

    }


    fun dp2px(dpValue: Float): Int {
        // The converted value is truncated toward zero by toInt.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpValue,
            context.resources.displayMetrics
        ).toInt()
    }

    fun getBitmapFromView(view: View): Bitmap {
        // The bitmap is filled with white first, so transparent areas of the view print as white.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Results arrive on different threads: success runs on the UI thread, while fail runs on the
     * worker thread.
     */
    interface PrintCallback {
        fun success()
        fun fail()
    }
}
