/*
 * Shows a top-aligned dialog that displays the text passed to it when a permission is requested.
 */
package com.obsarel.ppycrm

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

/***
 * 权限请求需要的弹窗
 */
class PermissionInfoDialog(context: Context, val content: String) :
    Dialog(context, R.style.CustomDialogStyle) {


    /**
     * Window attributes are set at construction, before onCreate inflates the layout. The dialog
     * is full width with content height, and it has no decor padding.
     */
    init {
        window?.setGravity(Gravity.TOP)
        //去除内边距
        window?.decorView?.setPadding(0, 0, 0, 0)
        //获取对话框当前的参数值
        val lp = window?.attributes
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes = lp

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.permission_info_dialog)
        setCancelable(true)
        val tv = findViewById<TextView>(R.id.tv)
        tv.text = content

    }

}
