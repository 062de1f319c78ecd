// Stand-in for the zxinglibrary scan screen: no camera; it decodes the code in the image file named by the system property "zxing.image".
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Started with the extra "zxingConfig"; finishes at once with RESULT_OK and the decoded text as
 * "codedContent", or RESULT_CANCELED when there is no image or no code in it.
 */
public class CaptureActivity extends Activity {

    private static final String TAG = "CaptureActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only decodeBarCode is read from the config; the library's camera screen also applies the
        // beep, shake, colour and full-screen settings.
        ZxingConfig config = (ZxingConfig) getIntent().getSerializableExtra("zxingConfig");
        String content = decode(System.getProperty("zxing.image"), config == null || config.isDecodeBarCode());
        if (content != null) {
            Intent data = new Intent();
            data.putExtra("codedContent", content);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static String decode(String imagePath, boolean decodeBarCode) {
        if (imagePath == null) {
            Log.w(TAG, "no image: system property zxing.image is not set");
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            Log.w(TAG, "not an image: " + imagePath);
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (!decodeBarCode) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        }
        try {
            return new MultiFormatReader().decode(binaryBitmap, hints).getText();
        } catch (NotFoundException e) {
            Log.w(TAG, "no code found in " + imagePath);
            return null;
        }
    }
}
