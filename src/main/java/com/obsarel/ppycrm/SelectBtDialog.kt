/*
 * Shows a top-anchored, full-screen dialog that lists Bluetooth devices in a RecyclerView. The
 * caller pushes devices through setNewList, which refills the dialog's own list, gives it to the
 * adapter and shows the count. Tapping a row reports the device at that position through
 * ButtonClickCallback.confirm. The close icon reports cancel and dismisses the dialog.
 */
package com.obsarel.ppycrm

import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SelectBtDialog @JvmOverloads constructor(
    context: Context,
    val buttonClickCallback: ButtonClickCallback? = null,
) : Dialog(context, R.style.CustomDialogStyle) {
    init {
        window?.setGravity(Gravity.TOP)
        window?.decorView?.setPadding(
            0,
            0,
            0,
            0
        )

        val layoutParams = window?.attributes
        layoutParams?.height = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams?.width = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes = layoutParams

    }

    /**
     * Stays null until onCreate, so setNewList before the dialog is shown updates the adapter but
     * not the count text.
     */
    private var tvCount: TextView? = null
    /**
     * Item clicks index this list by adapter position, so it has to match what the adapter shows.
     */
    private var list = arrayListOf<BluetoothDevice>()
    var adapter = SelectBtAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_edit_person_dialog)
        setCancelable(true)
        val rcy = findViewById<RecyclerView>(R.id.rcy_content)
        tvCount = findViewById<TextView>(R.id.tv_count)
        rcy.adapter = adapter
        // A row tap only reports the device; the dialog stays open.
        adapter.setOnItemClickListener { _, _, position ->
            buttonClickCallback?.confirm(list[position])
        }
        findViewById<ImageView>(R.id.img_close).setOnClickListener {
            buttonClickCallback?.cancel()
            dismiss()
        }
    }

    fun setNewList(listAdd: ArrayList<BluetoothDevice>) {
        list.clear()
        list.addAll(listAdd)
        adapter.setList(list)
        tvCount?.text = list.size.toString()
    }


    interface ButtonClickCallback {
        fun confirm(content: BluetoothDevice)
        fun cancel()
    }
}
