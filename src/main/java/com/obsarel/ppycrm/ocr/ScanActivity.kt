/*
 * Shows a camera view and, when it hands back the path of a captured image, decodes that file and
 * runs ML Kit Latin text recognition on it. The recognized text, with newlines removed, goes back
 * to the caller under result code 101 in the "result" extra, and the activity finishes. When the
 * caller passed type "vin", the text first goes through VINValidator.selectVIN. An unreadable
 * file, a failed recognition or empty text resets the camera so another photo can be taken.
 */
package com.obsarel.ppycrm.ocr

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.obsarel.ppycrm.R
import com.obsarel.ppycrm.VINValidator
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

class ScanActivity : FragmentActivity(), VinCameraView.OnVinProcessListener {

    private var aevsVinCameraview: VinCameraView? = null
    /**
     * Only the exact value "vin" triggers VIN selection; any other value returns the raw
     * recognized text.
     */
    private var type: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        // getStringExtra returns null when the extra is absent, and orEmpty() then yields "", so
        // type is never null and no VIN selection happens.
        type = intent.getStringExtra("type").orEmpty()

        aevsVinCameraview = findViewById(R.id.aevs_vin_cameraview)
        aevsVinCameraview?.setOnVinProcessListener(this)

        aevsVinCameraview?.setType(true)

        // Tapping the button only starts a capture; the image path arrives later through
        // onVinProcess.
        findViewById<ImageView>(R.id.take_photo_tv).setOnClickListener { aevsVinCameraview?.photograph() }
    }

    override fun onVinProcess(vinAreaPath: String) {
        Log.i("ScanActivity", vinAreaPath)
        // The bitmap is decoded and recognition is started on the UI thread, whatever thread
        // delivered the path. A photo that cannot be read leaves the camera ready for another.
        runOnUiThread {
            val bmp = readFile(vinAreaPath)
            if (bmp != null) recognizeTextFromBitmap(bmp) else aevsVinCameraview?.resetPhotograph()
        }
    }

    /**
     * Returns null when the file is missing or BitmapFactory cannot decode its contents; the
     * stream is closed in finally in both cases.
     */
    private fun readFile(path: String): Bitmap? {
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(path)
            return BitmapFactory.decodeStream(fis)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } finally {
            try {
                fis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }


    private fun recognizeTextFromBitmap(bmp: Bitmap) {
        // A rotation of 0 treats the bitmap as already upright.
        val image: InputImage = InputImage.fromBitmap(bmp, 0)

        val options: TextRecognizerOptions = TextRecognizerOptions.Builder().build()
        // A new recognizer is created for each photo and closed in both the success and failure
        // listeners.
        val recognizer = TextRecognition.getClient(options)
        recognizer.process(image)
            .addOnSuccessListener { visionText ->
                aevsVinCameraview?.resetPhotograph()
                val resultText = visionText.text.replace(
                    "\n",
                    ""
                )
                recognizer.close()
                if(!TextUtils.isEmpty(resultText)){
                    var tgt = resultText
                    if("vin".equals(type)){
                        tgt = VINValidator.selectVIN(resultText)
                    }
                    val intent = Intent()
                    intent.putExtra("result", tgt)
                    // Callers must check for code 101, not RESULT_OK.
                    setResult(101, intent)
                    finish()
                }
            }.addOnFailureListener { e ->
                e.printStackTrace()
                aevsVinCameraview?.resetPhotograph()
                recognizer.close()
            }
    }
}
