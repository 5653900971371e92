// Stand-in for libzxing's CaptureActivity, the scanner screen. There is no camera here: a frame is
// handed to decodeFrame and read with the served zxing core decoder. Not the real library.
package com.xys.libzxing.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {
	// Bound by the subclass from its own layout after setContentView.
	protected RelativeLayout scanContainer;
	protected RelativeLayout scanCropView;
	protected SurfaceView scanPreview;
	protected ImageView scanLine;

	/**
	 * Reads a code in the frame. On a code the screen finishes with RESULT_OK and the text in the
	 * "result" extra; a frame without a code changes nothing.
	 */
	public void decodeFrame(Bitmap frame) {
		int width = frame.getWidth(), height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		Result result;
		try {
			result = new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
		} catch (ReaderException e) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("result", result.getText());
		setResult(RESULT_OK, intent);
		finish();
	}
}
