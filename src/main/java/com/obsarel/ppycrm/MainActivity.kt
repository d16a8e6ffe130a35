/*
 * Hosts the Flutter UI and answers one method channel, sending each named call to a native
 * feature: barcode scanning, saving the app language, location and notification permissions with a
 * periodic background worker, Bluetooth printer discovery, connection and label printing, speech
 * dictation, sound cues, permission explanation dialogs and update prompts. Calls that answer
 * later keep their MethodChannel.Result in a field that a later callback or thread reads. Printing
 * looks printers up in resultList, which only jumpToAndroidOpenBT fills, so that call must come
 * first. jumpToAndroidAudio creates mIat, so it must come before jumpToAndroidCloseAudio.
 */
package com.obsarel.ppycrm

import android.Manifest
import android.app.ActivityManager.TaskDescription
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.os.LocaleListCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import com.iflytek.cloud.SpeechUtility
import com.king.app.dialog.AppDialog
import com.king.app.dialog.AppDialogConfig
import com.king.app.updater.AppUpdater
import com.tbruyelle.rxpermissions.RxPermissions
import com.obsarel.ppycrm.ocr.ScanActivity

import cpcl.PrinterHelper

import dora.util.LanguageUtils

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * All state lives in this activity, so pending replies and discovered devices are kept only while
 * this instance exists.
 */
class MainActivity : FlutterFragmentActivity() {

    /**
     * The Dart side must open a MethodChannel with exactly this name, or none of the calls below
     * reach this handler.
     */
    private val CHANNEL = "samples.flutter.jumpto.android"
    /**
     * Reply for the scan screen, answered in onActivityResult when ScanActivity returns.
     */
    private var result: MethodChannel.Result? = null
    /**
     * Reply for goods label printing, answered with "1" only when PrintGoodsPicDialog reports
     * success.
     */
    private var resultGoods: MethodChannel.Result? = null
    /**
     * Reply for package label printing, answered with "1" only when PrintPicDialog reports
     * success.
     */
    private var resultPackage: MethodChannel.Result? = null
    /**
     * Reply for the device picker, answered once by connectDevice and then set back to null.
     */
    private var resultConnect: MethodChannel.Result? = null
    /**
     * Reply for the printer list; the handler sends it once and then clears it, so later discovery
     * events find it null and do nothing.
     */
    var resultBt: MethodChannel.Result? = null
    private var flutterEngine: FlutterEngine? = null
    private lateinit var mIat: SpeechRecognizer
    private var timer: CountDownTimer? = null
    /**
     * Text built up from dictation chunks; reset to empty at each jumpToAndroidAudio and read when
     * jumpToAndroidCloseAudio replies.
     */
    var dictation: String = ""
    var dialog: SelectBtDialog? = null
    /**
     * Each sound cue gets its own player, created on first use and reused after that.
     */
    private var successPlayer: MediaPlayer? = null
    private var ruKuPosiPlayer: MediaPlayer? = null
    private var chuKuPosiPlayer: MediaPlayer? = null
    private var ruKuGoodsPlayer: MediaPlayer? = null
    private var chuKuGoodsPlayer: MediaPlayer? = null
    private lateinit var bluetooth: Bluetooth
    var myBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Printer names with their addresses from the last jumpToAndroidOpenBT discovery; connectGoods
     * and connectBTPackage look devices up here by name, and it keeps its contents until the next
     * discovery rebuilds it.
     */
    var resultList = ArrayList<BtBean>()
    /**
     * Built for each jumpToAndroidOpenBT call; message 1 sends resultList to Dart.
     */
    var handler: Handler? = null
    /**
     * Devices found by the current search, with no repeated address; searchBluetoothDevice and
     * initBt both clear and fill it.
     */
    private val list = ArrayList<BluetoothDevice>()
    var permissionInfoDialog: PermissionInfoDialog? = null

    /**
     * Keeps the engine and registers one handler that compares call.method against each supported
     * name in turn; any other name gets notImplemented.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        this.flutterEngine = flutterEngine

        val method = MethodChannel(
            flutterEngine.dartExecutor,
            CHANNEL
        ) //Set up methods
        method.setMethodCallHandler { call, result ->
            if (call.method == "jumpToAndroidPage") {
                // Kept so that onActivityResult can answer this call once scanning ends.
                this.result = result
                var type = ""
                if (call.arguments != null) {
                    // Arguments come as a JSON string with a type field; with null arguments
                    // ScanActivity gets an empty type.
                    type = Gson().fromJson(call.arguments.toString(), ArgumentsBean::class.java).type
                }
                val intent = Intent(this, ScanActivity::class.java)
                intent.putExtra("type", type)
                startActivityForResult(intent, 101)
            } else if (call.method == "jumpToSaveAppLanguageToUserDefaults") {
                val localValue = call.arguments.toString()
                // The tag is saved under "language" and then applied both to this activity and to
                // the app-wide locale list, so a tag such as "en" takes effect now and on the next
                // start.
                SPUtil.setString("language", localValue)
                LanguageUtils.updateLang(this, localValue)
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(localValue))
            } else if (call.method == "jumpToLocationUpload") {
                //location upload
                val content = "地理位置权限使用说明\n用于给你推荐地理位置相关的订单以及服务,或者帮助你写跟进的时候定位位置"
                // Becomes true once the user denies or grants only some location permissions;
                // after that the system request below is no longer made.
                val isLocation: Boolean = SPUtil.getBoolean("location")
                // Saves token and uid; Kotlin's toString on a missing key gives the text "null",
                // so an absent uid is saved as "null".
                val arguments = call.arguments as Map<String, String>
                SPUtil.setString("token", arguments["token"].toString())
                SPUtil.setString("uid", arguments["uid"].toString())
                // With all three location permissions held, only the notification step runs;
                // otherwise the explanation dialog is toggled, closed if open and shown if not.
                if (XXPermissions.isGranted(
                        this, Permission.ACCESS_FINE_LOCATION,
                        Permission.ACCESS_COARSE_LOCATION, Permission.ACCESS_BACKGROUND_LOCATION,
                    )
                ) {
                    requestNotificationPermission()
                } else {

                    if (permissionInfoDialog != null && permissionInfoDialog!!.isShowing) {
                        permissionInfoDialog?.dismiss()
                    } else {
                        permissionInfoDialog = PermissionInfoDialog(this, content)
                        permissionInfoDialog?.show()
                    }
                }
                // The system request runs only while the "location" flag is unset.
                if (!isLocation) {

                    XXPermissions.with(this)
                        .permission(Permission.ACCESS_FINE_LOCATION) //精确定位
                        .permission(Permission.ACCESS_COARSE_LOCATION) //模糊定位
                        .permission(Permission.ACCESS_BACKGROUND_LOCATION) //后台定位
                        .request(object : OnPermissionCallback {
                            // With every permission granted, the worker is enqueued and
                            // notifications are asked for; a partial grant sets the flag so no
                            // later call asks again. The explanation dialog is closed in both
                            // cases.
                            override fun onGranted(permissions: List<String>, all: Boolean) {

                                if (all) {
                                    // 15 minutes is the shortest repeat interval WorkManager
                                    // allows for periodic work. The unique name "simpleTask"
                                    // keeps one such work; a later request leaves it running.
                                    val request =
                                        PeriodicWorkRequest.Builder(
                                            MyWorker::class.java,
                                            15,
                                            TimeUnit.MINUTES
                                        ) // 设置重复间隔为15分钟
                                            .addTag("simpleTask")
                                            .build()
                                    WorkManager.getInstance(this@MainActivity)
                                        .enqueueUniquePeriodicWork("simpleTask", ExistingPeriodicWorkPolicy.KEEP, request)
                                    requestNotificationPermission()
                                } else {
                                    SPUtil.setBoolean("location", true)
                                }
                                permissionInfoDialog?.dismiss()
                            }

                            // A denial also sets the flag, so the request is not repeated on later
                            // calls.
                            override fun onDenied(permissions: List<String>, never: Boolean) {
                                super.onDenied(permissions, never)
                                permissionInfoDialog?.dismiss()
                                SPUtil.setBoolean("location", true)
                            }

                        })
                } else {
                    // With the flag set, the only effect is closing an explanation dialog left
                    // open above.
                    if (permissionInfoDialog != null && permissionInfoDialog!!.isShowing) {
                        permissionInfoDialog?.dismiss()
                    }
                }
            } else if (call.method == "jumpToBlueToothDevicesVC") {
                // searchBluetoothDevice shows the picker, and connectDevice answers this reply
                // once the user picks a device.
                this.resultConnect = result
                searchBluetoothDevice()
            } else if (call.method == "jumpToAndroidOpenBT") {
                this.resultBt = result
                // This Handler is built on the calling thread's looper, here the main thread. It
                // answers resultBt once and then drops both the reply and itself, so a second
                // message 1 does nothing.
                handler = object : Handler() {
                    override fun handleMessage(msg: Message) {
                        super.handleMessage(msg)
                        if (msg.what == 1) {
                            // Gives a JSON array of BtBean objects, or "[]" when resultList is
                            // empty.
                            val json = Gson().toJson(resultList)
                            if (resultBt != null) {
                                resultBt?.success(json)
                                resultBt = null
                                handler = null
                            }
                        }
                    }
                }
                // On S and later BLUETOOTH_CONNECT is also requested and devices are listed only
                // when everything is granted; a denial answers at once with resultList. Below S
                // the granted flag is not read and listing always runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    RxPermissions(this).request(
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ).subscribe { granted ->
                        if (granted) {
                            listBluetoothDevice()
                        } else {
                            handler?.sendEmptyMessage(1)
                        }
                    }
                } else {
                    // Below S any outcome leads to listing; listing stops early without a
                    // Bluetooth adapter or when the adapter is off and BLUETOOTH_CONNECT is not
                    // held.
                    RxPermissions(this).request(
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ).subscribe {
                        listBluetoothDevice()
                    }
                }

            } else if (call.method == "jumpToBlueToothPrintPackageCode") {
                // Keys missing from the map leave the matching bean fields null; deviceName picks
                // the printer from resultList.
                this.resultPackage = result
                val arguments = call.arguments as Map<String, String>
                val bean = PackageCodeBean()
                bean.qr_code = arguments["qr_code"]
                bean.amount = arguments["amount"]
                bean.logisticsName = arguments["logisticsName"]
                bean.name = arguments["name"]
                bean.phone = arguments["phone"]
                bean.province = arguments["province"]
                bean.city = arguments["city"]
                bean.area = arguments["area"]
                bean.address = arguments["address"]
                bean.deviceName = arguments["deviceName"]
                connectBTPackage(bean)
            } else if (call.method == "jumpToBlueToothPrintGoodsCode") {
                this.resultGoods = result
                // Fields cast with as String throw when a key is missing or holds a non-string,
                // while oe, check_count and unit_count use toString, so a number such as 3 becomes
                // "3".
                val items = call.arguments as List<Map<String, String>>
                val listData = ArrayList<GoodsPrintBean>()
                for (item in items) {
                    val bean = GoodsPrintBean()
                    bean.part_name = item["part_name"] as String
                    bean.quality_name = item["quality_name"] as String
                    bean.oe = item["oe"].toString()
                    bean.part_id = item["part_id"] as String
                    bean.check_count = item["check_count"].toString()
                    bean.unit = item["unit"] as String
                    bean.unit_count = item["unit_count"].toString()
                    bean.unit_name = item["unit_name"] as String
                    bean.deviceName = item["deviceName"] as String
                    listData.add(bean)
                }
                // An empty list prints nothing and does not answer resultGoods.
                if (listData.isNotEmpty()) {
                    // All labels go to the printer named by the first item's deviceName.
                    connectGoods(listData)
                }

            } else if (call.method == "jumpToAndroidAudio") { //讯飞语音
                // A foreground service from Android O on, a plain service before that;
                // MicrophoneService runs alongside recognition.
                val serviceIntent = Intent(applicationContext, MicrophoneService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    applicationContext.startForegroundService(serviceIntent)
                } else {
                    applicationContext.startService(serviceIntent)
                }
                // The speech SDK needs this utility created with an app id before a recognizer can
                // be made.
                SpeechUtility.createUtility(
                    this,
                    "appid=YOUR_IFLYTEK_APP_ID"
                )
                dictation = "" //清空之前的内容
                // A new recognizer replaces mIat on every start call; the init listener ignores
                // its status code.
                mIat = SpeechRecognizer.createRecognizer(this) {

                }
                // 设置参数
                setIatParam()
                // 开始录制
                mIat.startListening(recognizerListener)
            } else if (call.method == "jumpToAndroidScanAudio") { //扫描成功
                // A player that has finished plays from the beginning again when start is called.
                if (successPlayer == null) {
                    successPlayer = MediaPlayer.create(this, R.raw.success)
                }
                successPlayer?.start()
            } else if (call.method == "jumpToAndroidRuKuPosi") { //入库货位码
                if (ruKuPosiPlayer == null) {
                    ruKuPosiPlayer = MediaPlayer.create(this, R.raw.rukuposi)
                }
                ruKuPosiPlayer?.start()
            } else if (call.method == "jumpToAndroidChuKuPosi") { //出库货位码
                if (chuKuPosiPlayer == null) {
                    chuKuPosiPlayer = MediaPlayer.create(this, R.raw.chukuposi)
                }
                chuKuPosiPlayer?.start()
            } else if (call.method == "jumpToAndroidRuKuGoods") { //入库货物码
                if (ruKuGoodsPlayer == null) {
                    ruKuGoodsPlayer = MediaPlayer.create(this, R.raw.rukugoods)
                }
                ruKuGoodsPlayer?.start()
            } else if (call.method == "jumpToAndroidChuKuGoods") { //出库货物码
                if (chuKuGoodsPlayer == null) {
                    chuKuGoodsPlayer = MediaPlayer.create(this, R.raw.chugoods)
                }
                chuKuGoodsPlayer?.start()

            } else if (call.method == "jumpToAndroidCloseAudio") { //讯飞语音
                // Requires mIat from an earlier jumpToAndroidAudio; the lateinit property throws
                // if it was never set.
                mIat.stopListening()
                // Waits 600 ms after stopListening so late onResult chunks can still append to
                // dictation before the reply. Ticks every 100 ms do nothing.
                timer = object : CountDownTimer(600, 100) {
                    override fun onFinish() {

                        // The result captured here belongs to this close call, so the close call
                        // receives the dictated text.
                        result.success(dictation)

                    }

                    override fun onTick(millisUntilFinished: Long) {
                    }
                }.start()
            } else if (call.method == "openPermissionDialog") {
                // The dialog is used only when the system locale string contains "zh", for example
                // "zh_CN"; in other locales this call does nothing.
                val language = LanguageUtils.getSysLocale().toString()
                if (language.contains("zh")) {
                    // A second call while the dialog is open closes it instead of opening another.
                    if (permissionInfoDialog != null && permissionInfoDialog!!.isShowing) {
                        permissionInfoDialog?.dismiss()
                    } else {
                        val content: String
                        val argumentsBean =
                            Gson().fromJson(
                                call.arguments.toString(),
                                ArgumentsBean::class.java
                            )

                        // The type is matched by keyword in this order: location, notifications,
                        // camera, microphone, voice, storage, photos. The first match picks the
                        // text, and an unmatched type is shown as it is.
                        val type = argumentsBean.type
                        if (type.contains("位置")) {
                            content = "地理位置权限使用说明\n用于给你推荐地理位置相关的订单以及服务,或者帮助你写跟进的时候定位位置"
                        } else if (type.contains("消息")) {
                            content = "通知权限使用说明\n用于给你推送订单状态消息，提醒你及时处理"
                        } else if (type.contains("相机")) {
                            content = "相机权限使用说明\n用于你拍照，拍摄视频，扫描二维码"
                        } else if (type.contains("麦克风")) {
                            content = "麦克风/语音权限使用说明\n用于你录制语音时使用，语音转文字时使用,录制视频时使用"
                        } else if (type.contains("语音")) {
                            content = "麦克风/语音权限使用说明\n用于你录制语音时使用，语音转文字时使用,录制视频时使用"
                        } else if (type.contains("存储")) {
                            content = "存储/照片权限使用说明\n用于你拍摄照片，选择本地图片时使用"
                        } else if (type.contains("照片")) {
                            content = "存储/照片权限使用说明\n用于你拍摄照片，选择本地图片时使用"
                        } else {
                            content = type
                        }

                        permissionInfoDialog = PermissionInfoDialog(this, content)
                        permissionInfoDialog?.show()
                    }
                }
            } else if (call.method == "closePermissionDialog") {
                // Closes the dialog from either explanation flow; nothing happens when none was
                // made.
                permissionInfoDialog?.dismiss()
            } else if (call.method == "androidApkUpdate") {
                // status must be a Dart int, or the cast throws; url and text become "null" when
                // missing.
                val map = call.arguments as Map<String, Any>
                val url = map["url"].toString()
                val text = map["text"].toString()
                val status = map["status"] as Int
                // Status 0 shows the cancel button; any other value hides it, so the dialog offers
                // only the upgrade.
                val config: AppDialogConfig = AppDialogConfig(this, R.layout.app_dialog)
                    .setTitle("版本升级")
                    .setConfirm("升级")
                    .setHideCancel(if (status == 0) false else true)
                    .setContent(text)
                    .setOnClickConfirm(
                        View.OnClickListener {
                            // Confirm starts the download from url and closes the dialog.
                            AppUpdater.Builder(this).setUrl(url)
                                .build().start()
                            AppDialog.INSTANCE.dismissDialog()
                        }) as AppDialogConfig
                AppDialog.INSTANCE.showDialog(this, config)
            } else {
                result.notImplemented()
            }
        }
    }

    /**
     * Only a resultCode of 101 sends the scan text to the stored reply; the request code is only
     * logged. A missing extra sends null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.w("回调结果", "requestCode:" + requestCode + ";resultCode" + resultCode)
        if (resultCode == 101) {
            val result = data?.getStringExtra("result")
            Log.e("返回结果: ", result.toString())
            this.result?.success(result)
        }

    }

    /**
     * Only onResult does any work; volume, start, end, error and event callbacks are ignored.
     */
    private val recognizerListener: RecognizerListener = object : RecognizerListener {
        override fun onVolumeChanged(volume: Int, data: ByteArray) {}

        override fun onBeginOfSpeech() {}

        //听写结果回调接口；
        //结果可能多次返回，完整的识别内容是多次结果的累加。
        override fun onResult(recognizerResult: RecognizerResult?, isLast: Boolean) {
            // Each chunk is parsed and appended, so chunks giving "hello" and "." leave dictation
            // as "hello."; a null result throws at !!.
            dictation += AudioUtils.parseIatResult(recognizerResult!!.getResultString())
        }

        override fun onEndOfSpeech() {}

        //会话发生错误回调接口
        override fun onError(error: SpeechError?) {

        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {
        }
    }

    /**
     * Must run on the fresh mIat before startListening; it clears grammar and subject, then asks
     * for JSON cloud dictation in Mandarin with punctuation and silence limits of 10000 ms before
     * speech and 5000 ms after it.
     */
    private fun setIatParam() {
        // 清空参数
        mIat.setParameter("cloud_grammar", null)
        // Null clears a value that an earlier session may have set on the recognizer.
        mIat.setParameter("subject", null)

        // 设置返回结果格式
        mIat.setParameter("result_type", "json")
        // 设置听写引擎
        mIat.setParameter("engine_type", "cloud")
        // 设置语言
        mIat.setParameter("language", "zh_cn")
        // 设置语言区域
        mIat.setParameter("accent", "mandarin")

        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter("vad_bos", "10000")
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter("vad_eos", "5000")
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", "1")
    }

    /**
     * Opens the device picker and fills it as discovery finds devices; picking one connects and
     * answers resultConnect. With no adapter it shows a toast and returns, so resultConnect gets
     * no reply.
     */
    fun searchBluetoothDevice() {
        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (myBluetoothAdapter == null) {
            Toast.makeText(
                this,
                "No Bluetooth adapter found",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // A disabled adapter leads to the enable prompt with request code 2, but discovery below
        // starts without waiting for that prompt.
        if (!myBluetoothAdapter!!.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            startActivityForResult(enableBtIntent, 2)
        }
        // The Bluetooth helper must be set before doDiscovery; initBt relies on the same field.
        this.bluetooth = Bluetooth.getBluetooth(this)
        dialog = SelectBtDialog(this, object : SelectBtDialog.ButtonClickCallback {
            override fun confirm(device: BluetoothDevice) {
                // The permission is checked against the application context; without it the pick
                // is ignored and the picker stays open.
                if (ActivityCompat.checkSelfPermission(
                        CargoApp.instance,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    return
                }
                connectDevice(device.address, device.alias)
            }

            override fun cancel() {

            }
        })
        dialog?.show()
        // Clearing before discovery limits duplicate checks to this search.
        list.clear()
        bluetooth.doDiscovery()
        bluetooth.setDiscoveryCallback(object : Bluetooth.DiscoveryCallback {
            override fun succeed(bluetoothDevice: BluetoothDevice) {
                // Devices are told apart by address, so the same printer reported twice is listed
                // once; the dialog receives the whole list each time.
                for (known in list) {
                    if (bluetoothDevice.address == known.address) {
                        return
                    }
                }
                list.add(bluetoothDevice)
                dialog?.setNewList(list)
            }

            override fun fail() {

            }
        })
    }

    /**
     * The worker is enqueued from the grant callback, so it runs once notifications are allowed;
     * KEEP leaves any simpleTask already enqueued as it is.
     */
    fun requestNotificationPermission() {
        XXPermissions.with(this).permission(Permission.POST_NOTIFICATIONS)
            .request { permissions, all ->
                val request =
                    PeriodicWorkRequest.Builder(MyWorker::class.java, 15, TimeUnit.MINUTES)
                        .addTag("simpleTask")
                        .build()
                WorkManager.getInstance(this)
                    .enqueueUniquePeriodicWork("simpleTask", ExistingPeriodicWorkPolicy.KEEP, request)
            }
    }

    /**
     * Same adapter checks as searchBluetoothDevice but with no picker; initBt sends the result
     * through handler.
     */
    fun listBluetoothDevice() {
        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (myBluetoothAdapter == null) {
            Toast.makeText(
                this,
                "No Bluetooth adapter found",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        if (!myBluetoothAdapter!!.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            startActivityForResult(enableBtIntent, 2)
        }
        this.bluetooth = Bluetooth.getBluetooth(this)
        initBt()
    }

    /**
     * On the first new device list holds one entry, resultList is rebuilt from it, discovery stops
     * and message 1 replies with that single device. Later events find resultBt null and change
     * nothing.
     */
    fun initBt() {
        list.clear()
        bluetooth.doDiscovery()
        bluetooth.setDiscoveryCallback(object : Bluetooth.DiscoveryCallback {
            override fun succeed(bluetoothDevice: BluetoothDevice) {
                // Without a pending reply the found device is not recorded.
                if (resultBt != null) {
                    for (known in list) {
                        if (bluetoothDevice.address == known.address) {
                            return
                        }
                    }
                    list.add(bluetoothDevice)
                    if (list.isNotEmpty()) {
                        resultList.clear()
                        var i = 0
                        val size = list.size
                        while (i < size) {
                            // The third argument is always "0"; the ip field that connectGoods
                            // reads goes to portOpenBT.
                            val bean = BtBean(
                                list[i].alias.toString(),
                                list[i].address, "0"
                            )
                            resultList.add(bean)
                            i++
                        }
                    }
                    bluetooth.stopDiscovery()
                    if (handler != null) {
                        handler?.sendEmptyMessage(1)
                    }
                }
            }

            // A failed search replies with whatever resultList holds, which is empty or left from
            // an earlier discovery.
            override fun fail() {
                handler?.sendEmptyMessage(1)
            }
        })
    }

    /**
     * Opens the printer port on a worker thread and goes back to the UI thread for toasts and the
     * reply. Dart gets the device name whether the port opened or not, and only when resultConnect
     * is pending.
     */
    fun connectDevice(address: String, name: String?) {
        object : Thread() {
            override fun run() {
                super.run()
                try {
                    // A port that cannot be opened is a failed connection.
                    val port = try {
                        PrinterHelper.portOpenBT(this@MainActivity.applicationContext, address)
                    } catch (e: Exception) {
                        -1
                    }
                    runOnUiThread {
                        if (resultConnect != null) {
                            // portOpenBT returning 0 counts as success; any other value, including
                            // the -1 from an exception, counts as failure.
                            if (port == 0) {
                                Toast.makeText(
                                    this@MainActivity,
                                    "Bluetooth connection successful",
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            } else {
                                Toast.makeText(
                                    this@MainActivity,
                                    "Bluetooth connection failed",
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                            resultConnect?.success(name)
                            dialog?.dismiss()
                            resultConnect = null
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }.start()
    }

    /**
     * Finds the printer address by name in resultList; with duplicate names the last match wins.
     * An unknown name shows a toast and returns without answering resultGoods.
     */
    private fun connectGoods(goodsList: ArrayList<GoodsPrintBean>) {
        var ip = ""
        for (i in 0 until resultList.size) {
            if (resultList[i].name == goodsList[0].deviceName) {
                ip = resultList[i].ip
            }
        }
        if (TextUtils.isEmpty(ip)) {
            Toast.makeText(
                this@MainActivity,
                "Not Found" + goodsList[0].deviceName,
                Toast.LENGTH_LONG
            )
                .show()
            return
        }
        object : Thread() {
            override fun run() {
                super.run()
                try {
                    // A port that cannot be opened is a failed connection.
                    val port = try {
                        PrinterHelper.portOpenBT(this@MainActivity.applicationContext, ip)
                    } catch (e: Exception) {
                        -1
                    }
                    runOnUiThread {
                        if (port == 0) {
                            // The print dialog opens on the UI thread only after the port opened.
                            printGoodsPicture(goodsList)
                        } else {
                            Toast.makeText(
                                this@MainActivity,
                                "Bluetooth connection failed",
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }.start()
    }

    /**
     * Same lookup and connect steps as connectGoods, but for one package label, ending in
     * printPicture.
     */
    private fun connectBTPackage(bean: PackageCodeBean) {
        var ip = ""
        for (i in 0 until resultList.size) {
            if (resultList[i].name == bean.deviceName) {
                ip = resultList[i].ip
            }
        }
        if (TextUtils.isEmpty(ip)) {
            Toast.makeText(
                this@MainActivity,
                "Not Found" + bean.deviceName,
                Toast.LENGTH_LONG
            )
                .show()
            return
        }
        object : Thread() {
            override fun run() {
                super.run()
                try {
                    // A port that cannot be opened is a failed connection.
                    val port = try {
                        PrinterHelper.portOpenBT(this@MainActivity.applicationContext, ip)
                    } catch (e: Exception) {
                        -1
                    }
                    runOnUiThread {
                        if (port == 0) {
                            printPicture(bean)
                        } else {
                            Toast.makeText(
                                this@MainActivity,
                                "Bluetooth connection failed",
                                Toast.LENGTH_LONG
                            )
                                .show()
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }.start()
    }

    /**
     * Shows the goods print dialog; only its success callback replies, with "1", and failure
     * leaves resultGoods unanswered.
     */
    fun printGoodsPicture(list: ArrayList<GoodsPrintBean>) {
        val dialog = PrintGoodsPicDialog(this, this, list)
        dialog.show()
        // The callback is set after show, so the dialog reports results only through this later
        // registration.
        dialog.setPrintCallback(object : PrintGoodsPicDialog.PrintCallback {
            override fun success() {
                resultGoods?.success("1")
            }

            override fun fail() {

            }
        })
    }

    /**
     * Shows the package print dialog; success replies "1" on resultPackage, failure sends nothing.
     */
    fun printPicture(bean: PackageCodeBean) {
        val dialog = PrintPicDialog(this, this, bean)
        dialog.show()
        dialog.setPrintCallback(object : PrintPicDialog.PrintCallback {
            override fun success() {
                resultPackage?.success("1")
            }

            override fun fail() {
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Runs once, 1000 ms after creation, on the timer's own thread, which then ends.
        val descriptionTimer = Timer(
            "ChangingTaskDescriptionColor",
            false
        )
        // Cancelling inside run lets the non-daemon timer thread end after this single task; the
        // API level picks how the description is built.
        descriptionTimer.schedule(object : TimerTask() {
            override fun run() {
                descriptionTimer.cancel()
                setTaskDescription(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) taskDescriptionFromP() else taskDescriptionBeforeP())
            }
        }, 1000)

    }

    /**
     * Wraps the base context so the saved language applies before any resources load.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageUtils.attachBaseContext(newBase))
    }

    /**
     * Before P the description needs a decoded bitmap of the launcher icon, with the same label
     * and red primary color.
     */
    @Suppress("DEPRECATION")
    private fun taskDescriptionBeforeP(): TaskDescription {
        val icon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        return TaskDescription("Cargo", icon, Color.RED)
    }

    /**
     * From Tiramisu on the builder is used; on P through S the constructor takes the icon resource
     * id directly.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private fun taskDescriptionFromP(): TaskDescription {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            TaskDescription.Builder().setLabel("Cargo")
                .setIcon(R.mipmap.ic_launcher)
                .setPrimaryColor(Color.RED)
                .build()
        } else {
            TaskDescription("Cargo", R.mipmap.ic_launcher, Color.RED)
        }
    }
}
