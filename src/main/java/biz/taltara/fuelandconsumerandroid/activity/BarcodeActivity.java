/*
 * Shows the member number as a UPC-A barcode, with the digits printed below in spaced groups, and
 * sets the window to full brightness so the code can be scanned from the screen. onCreate reads
 * the display width and asks encodeAsBitmap for a barcode two fifths of the width wide and one
 * fifth high. encodeAsBitmap turns the library's bit matrix into a black-and-white ARGB bitmap. A
 * WriterException is only printed, leaving the image and text views as the layout has them.
 * dismiss is a click handler that closes the screen.
 */
package biz.taltara.fuelandconsumerandroid.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import biz.taltara.fuelandconsumerandroid.R;
import biz.taltara.fuelandconsumerandroid.model.Model;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_barcode);

        WindowManager manager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);

        Display display = manager.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        getSupportActionBar().setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { Model.getInstance().getForegroundColor(), BLACK }));
        try {
            // Multiplication runs before the integer division, so a width of 1080 requests 432 by
            // 216 pixels. The bitmap itself takes whatever size the returned matrix has.
            Bitmap bitmap = encodeAsBitmap(Model.getInstance().getMemberNumber(), BarcodeFormat.UPC_A, width * 2/5, width/5);
            ImageView imageView = (ImageView) findViewById(R.id.barcodeImage);
            imageView.setImageBitmap(bitmap);
            TextView textView = (TextView) findViewById(R.id.barcodeText);
            textView.setText(upcFormat(Model.getInstance().getMemberNumber()));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // CUPCAKE is API level 3, so the check passes on every level from 3 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // A value of 1f sets this window's brightness to the maximum without changing the
            // system setting.
            params.screenBrightness = 1f;
            getWindow().setAttributes(params);
        }

    }

    private String upcFormat(String input)
    {
        // Groups the digits as 1, 5, 5 and the rest: "012345678905" becomes "0  12345  67890  5".
        // Null or shorter input is returned unchanged, and any extra digits join the last group.
        if (input != null && input.length() >= 12)
            return input.substring(0,1) + "  " +
                   input.substring(1,6) + "  " +
                   input.substring(6,11) + "  " +
                   input.substring(11);
        else return input;
    }

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * Encode a barcode
     * @return Bitmap
     * @throws WriterException
     */
    Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int desiredWidth, int desiredHeight) throws WriterException {
        // A null member number yields a null bitmap, which clears the image view.
        if (contents == null) {
            return null;
        }
        String encoding = guessAppropriateEncoding(contents);
        Map<EncodeHintType,Object> hints = null;
        // Hints are built only when a character above 0xFF forces UTF-8; otherwise null is passed
        // and no hints are set.
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // An IllegalArgumentException from the encoder returns null instead of propagating.
            result = writer.encode(contents, format, desiredWidth, desiredHeight, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Pixels are stored row by row at index y * width + x; set bits are black and
                // clear bits white.
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width because the pixel rows are packed with no gaps.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static String guessAppropriateEncoding(CharSequence contents)
    {
        for (int i = 0; i < contents.length(); i++) {
            // Characters up to 0xFF fit in one byte; the first one above that picks UTF-8.
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    public void dismiss(View view)
    {
        finish();
    }
}
