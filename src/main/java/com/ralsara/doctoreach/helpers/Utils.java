package com.ralsara.doctoreach.helpers;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Whole years from a birthday "yyyy-MM-dd" (or an ISO date-time starting with it) to today;
     * 0 when there is no such date.
     */
    public static int getAge(String birthday) {
        if (birthday == null || birthday.length() < 10) {
            return 0;
        }
        Calendar born = Calendar.getInstance();
        try {
            born.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday.substring(0, 10)));
        } catch (ParseException e) {
            return 0;
        }
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * A black-on-white QR code of the content, width x height pixels, with the icon (if any)
     * drawn in its centre iconWidth pixels wide. High error correction keeps it readable under the
     * icon.
     */
    public static Bitmap createQRCodeBitmap(String content, Bitmap icon, int iconWidth, int width, int height)
            throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (icon != null) {
            int iconHeight = icon.getHeight() * iconWidth / icon.getWidth();
            int left = (width - iconWidth) / 2;
            int top = (height - iconHeight) / 2;
            new Canvas(bitmap).drawBitmap(icon, null, new Rect(left, top, left + iconWidth, top + iconHeight), null);
        }
        return bitmap;
    }

    /**
     * Blocking GET with the given headers, so callers run it off the main thread. Null on any
     * failure.
     */
    public static Bitmap getHttpBitmap(String url, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.e(TAG, "getHttpBitmap " + url + ", code:" + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            LogUtil.e(TAG, "getHttpBitmap " + url + ", " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Letters, digits, Chinese characters and _!@#$&*+=.| only, the characters a push alias may
     * hold.
     */
    public static boolean isValidTagAndAlias(String s) {
        return s.matches("[\\u4E00-\\u9FA5a-zA-Z0-9_!@#$&*+=.|]+");
    }

    /**
     * Letters and digits only.
     */
    public static boolean isValidCommon(String s) {
        return s.matches("[a-zA-Z0-9]+");
    }

    /**
     * Seconds in a Chronometer text "MM:SS" or "H:MM:SS", e.g. "01:05" gives 65.
     */
    public static int getSeconds(String time) {
        int seconds = 0;
        for (String part : time.trim().split(":")) {
            seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
        return seconds;
    }

    /**
     * Places the dialog at the top of the window, top pixels down and width wide, as tall as its
     * list but no lower than 100 pixels above the screen's bottom.
     */
    public static void setDialogListPosition(Dialog dialog, int screenHeight, int top, int width, int listHeight) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.TOP;
        wl.y = top;
        wl.width = width;
        wl.height = Math.min(listHeight, screenHeight - top - 100);
        window.setAttributes(wl);
    }

    /**
     * Measured height of every row plus the dividers between them.
     */
    public static int getListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int count = adapter.getCount();
        int height = 0;
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        if (count > 1) {
            height += listView.getDividerHeight() * (count - 1);
        }
        return height;
    }
}
