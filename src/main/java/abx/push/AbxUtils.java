package abx.push;

import android.app.Notification;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;

import abx.constants.SelveDexConstants;

import io.selvedex.sdk.component.AbxLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Util class for AbxPushReceiver.
 */
public class AbxUtils {
    /**
     * Reference portrait screen of 720 x 1280 px. Scale factors are the device size divided by
     * these values.
     */
    private static final float REFERENCE_WIDTH = 720f;
    private static final float REFERENCE_HEIGHT = 1280f;
    public static int sizeMode = 1;


    private AbxUtils() {
    }

    /**
     * Get image resource by resource name
     *
     * @param context   The application context.
     * @param imageName The resource name of image.
     * @return The image.
     */
    public static Bitmap getDrawableBitmap(Context context, String imageName) {
        // A null context, a null name or an empty name all return null.
        if (context == null)
            return null;

        InputStream inputStream = null;
        Bitmap bitmap = null;

        try {
            if (imageName == null || imageName.equals("")) {
                return null;
            } else {
                // The extension is cut at the last dot, because drawable lookups take the bare
                // name. Example: "icon.png" becomes "icon" and "a.b.png" becomes "a.b".
                if (imageName.contains(".")) {
                    String imageNameTry = imageName.substring(0, imageName.lastIndexOf("."));
                    AbxLog.d("getImageResource file name: " + imageName + " --> " + imageNameTry, true);
                    imageName = imageNameTry;
                }
                int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
                // getIdentifier returns 0 when no drawable has that name, which leads to null.
                if (id > 0) {
                    inputStream = context.getResources().openRawResource(id);
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    return bitmap;
                }
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            // The stream is closed on every path, including the early return and the exception
            // path.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Get bitmap image by url.
     *
     * @param url The image url.
     * @return The bitmap image.
     */
    public static Bitmap downloadBitmap(String url) {
        // Returns null on any failure, including a connect error, an error status, or data that
        // cannot be decoded. The network call runs on the calling thread, so it must not run on
        // the main thread.
        HttpURLConnection conn = null;
        URL url_value;
        InputStream is = null;
        Bitmap bm = null;

        try {
            url_value = new URL(url);
            conn = (HttpURLConnection) url_value.openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    ;
                }
            }
            if (conn != null) {
                try {
                    // Errors while closing these streams are ignored, so disconnect() always runs.
                    OutputStream outputStream = conn.getOutputStream();
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                }
                try {
                    InputStream errorStream = conn.getErrorStream();
                    if (errorStream != null) {
                        errorStream.close();
                    }
                } catch (Exception e) {
                }
                conn.disconnect();
            }
        }
        return bm;
    }


    /**
     * Convert bundle object to json object.
     *
     * @param bundle The bundle object.
     * @return The converted json object.
     */
    public static JSONObject bundleToJson(Bundle bundle) {
        // The bundle must not be null; only JSONException is caught around the loop. Entries with
        // a null value are skipped.
        JSONObject json = new JSONObject();

        try {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Object value = bundle.get(key);
                if (value != null) {
                    // "deep_link_json" must hold a String of JSON and is stored as a nested
                    // object. A non-String value or invalid JSON drops this key only.
                    if (key.equals("deep_link_json")) {
                        try {
                            json.put(key, new JSONObject((String) value));
                        } catch (Exception e) {
                            AbxLog.d("ERROR:: Invaild deeplink Json", true);
                        }
                        continue;
                    }
                    json.put(key, bundle.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Get an image from drawable resources
     *
     * @param context The application context.
     * @param id      Resource id of image
     * @return The bitmap object
     */
    public static Bitmap loadBitmapResource(Context context, int id) {

        // An id of 0 or less returns null without touching resources. A decoding or resource error
        // is logged and also returns null.
        InputStream inputStream = null;

        Bitmap bitmap = null;
        try {
            if (id > 0) {
                inputStream = context.getResources().openRawResource(id);
            } else {
                AbxLog.w("ERROR : Can't get a image.. id = " + id, true);
                return null;
            }
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            AbxLog.e("Exception : Can't get a image.. id = " + id + " msg : " + e.getMessage(), true);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    AbxLog.e("Exception : get image resource : " + e.getMessage(), true);
                }
            }
        }
        return bitmap;
    }

    /**
     * Convert html form to spanned object.
     *
     * @param text The html string.
     * @return The spanned object.
     */
    public static Spanned fromHtml(String text) {
        // On N and later, the one-argument fromHtml is deprecated; FROM_HTML_MODE_LEGACY keeps the
        // same legacy parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(text);
        }
    }

    /**
     * Change the scale of the image for the device
     *
     * @param context        The application context.
     * @param originPixel    Image response origin size
     * @param isWidthPixelUp reference level
     *                       - true -> width base
     *                       - false -> height base
     * @return scaled origin pixel
     */
    public static int scaleToScreen(Context context, int originPixel, boolean isWidthPixelUp) {
        // In landscape the sides are swapped, so widthPixel is always the portrait width that is
        // compared with REFERENCE_WIDTH.
        int widthPixel = context.getResources().getDisplayMetrics().widthPixels;
        int heightPixel = context.getResources().getDisplayMetrics().heightPixels;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthPixel = context.getResources().getDisplayMetrics().heightPixels;
            heightPixel = context.getResources().getDisplayMetrics().widthPixels;
        }

        float value;
        if (isWidthPixelUp) {
            // Example: a 1080 px wide screen with originPixel 100 gives 100 * 1080 / 720 = 150.
            // The product is computed in int before the float division.
            value = originPixel * widthPixel / REFERENCE_WIDTH;
        } else {
            value = originPixel * heightPixel / REFERENCE_HEIGHT;
        }
        // The cast truncates toward zero, so 149.9 becomes 149.
        return (int) value;
    }

    /**
     * Convert object to array of bytes.
     *
     * @param obj The object.
     * @return The array of bytes.
     */
    public static byte[] serialize(Object obj) {
        // obj must be Serializable. A NotSerializableException is an IOException, so it yields
        // null.
        ObjectOutputStream ooStream = null;
        ByteArrayOutputStream baoStream = new ByteArrayOutputStream();

        try {
            ooStream = new ObjectOutputStream(baoStream);
            ooStream.writeObject(obj);
            ooStream.flush();
            return baoStream.toByteArray();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            try {
                baoStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Deserialize the object form given byte data.
     *
     * @param data The data form which the object will be deserialized.
     * @return The restored object.
     */
    public static Object deserialize(byte[] data) {
        // data must not be null, because ByteArrayInputStream does not accept null. Corrupt bytes
        // or an unknown class return null.
        ByteArrayInputStream baiStream = new ByteArrayInputStream(data);
        ObjectInput beanStream = null;
        try {

            beanStream = new ObjectInputStream(baiStream);
            return beanStream.readObject();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (beanStream != null) {
                    beanStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Get a size scaled to the screen, in px.
     *
     * @param context        The application context.
     * @param originPixel    Origin size.
     * @param isWidthPixelUp Reference level.
     * @return The size in px.
     */
    public static int scaleToDensity(Context context, int originPixel, boolean isWidthPixelUp) {
        int widthPixel = context.getResources().getDisplayMetrics().widthPixels;
        int heightPixel = context.getResources().getDisplayMetrics().heightPixels;


        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthPixel = context.getResources().getDisplayMetrics().heightPixels;
            heightPixel = context.getResources().getDisplayMetrics().widthPixels;
        }

        // Scale factors against the reference screen size; the width factor is used for both
        float Xdpi = widthPixel / REFERENCE_WIDTH;
        float Ydpi = heightPixel / REFERENCE_HEIGHT;

        if (Xdpi != Ydpi)
            Ydpi = Xdpi;

        float value;
        if (isWidthPixelUp) {
            value = originPixel * Xdpi;
        } else {
            value = originPixel * Ydpi;
        }

        // Floor of 1.5 px, so the result is at least 1 after truncation. Example: originPixel 0
        // becomes 1.5, then 1.
        if (value < 1.5f)
            value = 1.5f;
        // COMPLEX_UNIT_PX returns the value unchanged, so this step only truncates to int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, value, context.getResources().getDisplayMetrics());
    }


    /**
     * Check whether the given json object has non null value for the given key.
     *
     * @param jObject The json object.
     * @param key     The key.
     * @return true if it has non null value.
     */
    public static boolean hasNonNullKey(JSONObject jObject, String key) {
        try {
            // has() is also true for a key mapped to JSON null, so the second check is what
            // excludes null values. get() cannot throw here because has() was checked first.
            return jObject.has(key) && JSONObject.NULL != jObject.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Create notification builder according to the SDK version.
     *
     * @param context The application context.
     * @return The notification builder instance (with a notification channel on API 26 and above).
     */
    public static Notification.Builder createNotificationBuilder(Context context) {
        // From API 26 on, a notification needs a channel id to be shown. The one-argument builder
        // is used only below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, SelveDexConstants.NOTIFICATION_CHANNEL_ID);
        } else {
            return new Notification.Builder(context);
        }
    }
}
