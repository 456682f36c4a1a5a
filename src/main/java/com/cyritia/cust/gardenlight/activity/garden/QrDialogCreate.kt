/*
 * Fills in a QR dialog by encoding the given text as a fixed-size bitmap into its image view and
 * binding two buttons that both dismiss it.
 */
package com.cyritia.cust.gardenlight.activity.garden

import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.ImageView

import com.google.zxing.WriterException
import com.google.zxing.client.android.encode.QRCodeEncoder
import com.cyritia.cust.gardenlight.R
import com.cyritia.cust.gardenlight.utils.UiUtils

class QrDialogCreate(private val content: String) : UiUtils.OnDialogCreate {
	override fun onDialogCreate(d: Dialog, w: Window) {
		val ivQrCode = w.findViewById<View>(R.id.qr_image) as ImageView
		val size = ivQrCode.width
		if (ivQrCode.height < size) {
			ivQrCode.height
		}

		// The bitmap size is fixed at 256 dp converted to pixels, independent of the image view's
		// measured size.
		val qrCodeEncoder = QRCodeEncoder(UiUtils.dp2px(256f))
		try {
			val encoded = qrCodeEncoder.encodeStringAsBitmap(content)
			ivQrCode.setImageBitmap(encoded)
		} catch (e: WriterException) {
			e.printStackTrace()
			UiUtils.showToast(R.string.failed, true)
		}

		w.findViewById<View>(R.id.close).setOnClickListener { d.dismiss() }
		w.findViewById<View>(R.id.ok).setOnClickListener { d.dismiss() }
	}
}
