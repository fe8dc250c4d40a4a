package helper;

import android.content.Context;
import android.util.Log;

import com.quareno.yesliveclient.R;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The gift video table (raw gift_video): gift index to the video file under the gift video host.
 * "other" names the video of gifts that have none of their own.
 */
public class WordStatusHelper {

    /**
     * The table, or null when it cannot be read.
     */
    public static JSONObject loadGiftConfig(Context context) {
        try {
            InputStream is = context.getResources().openRawResource(R.raw.gift_video);
            // "\\A" makes the whole resource one token. An empty file gives "", which JSONObject
            // rejects, so the method returns null.
            Scanner scanner = new Scanner(is, "UTF-8").useDelimiter("\\A");
            String text = scanner.hasNext() ? scanner.next() : "";
            is.close();
            return new JSONObject(text);
        } catch (Exception e) {
            Log.e("WordStatusHelper", "gift video table error");
            return null;
        }
    }

    /**
     * The video of a gift index; "" when the table has none for it (or there is no table).
     */
    public static String getGiftVideoPath(JSONObject config, String giftIndex) {
        if (config == null) {
            return "";
        }
        // A gift index missing from the table gives "", the same as having no table.
        return config.optString(giftIndex, "");
    }
}
