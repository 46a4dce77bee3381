package com.renronix.screens.search.qrscanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.BarcodeCallback
import com.renronix.R
import com.renronix.utils.ActivityUtils
import com.renronix.utils.Utils
import kotlinx.android.synthetic.main.activity_scanner.*

/**
 * Scans a QR code with the camera and returns it to MainActivity (request code 1001). A link
 * whose path starts with restaurant/<id> or place/<id> comes back as "type" and "public_id"
 * ("restaurant/<id>"); any other web address comes back as "url_data".
 */
class ScannerActivity : AppCompatActivity() {

    private val callback = BarcodeCallback { result -> onScanned(result.text) }

    companion object {
        fun openActivity(activity: Activity?) {
            activity?.startActivityForResult(Intent(activity, ScannerActivity::class.java), 1001)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)

        ActivityUtils.setActionBarWithTitle(this, "Scan QR Code")

        // The camera opens in onResume; after the permission is granted onResume runs again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
        }

        barcodeView.decodeSingle(callback)
    }

    override fun onResume() {
        super.onResume()
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }

    /**
     * Decodes a QR code from a still picture and handles it like a camera scan.
     */
    fun decodeBitmap(bitmap: Bitmap) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        try {
            onScanned(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
        } catch (e: ReaderException) {
            Utils.showToastWithStatus("No QR code found")
        }
    }

    /**
     * Unknown content shows a toast and scanning goes on.
     */
    private fun onScanned(text: String) {
        val uri = Uri.parse(text)
        val segments = uri.pathSegments
        val intent = Intent()
        if (segments.size >= 2 && (segments[0] == "restaurant" || segments[0] == "place")) {
            intent.putExtra("type", segments[0])
            intent.putExtra("public_id", segments[0] + "/" + segments[1])
        } else if (uri.scheme == "http" || uri.scheme == "https") {
            intent.putExtra("url_data", text)
        } else {
            Utils.showToastWithStatus("Invalid QR code")
            barcodeView.decodeSingle(callback)
            return
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return ActivityUtils.defaultOnOptionsItemSelected(this, item) || super.onOptionsItemSelected(item)
    }
}
