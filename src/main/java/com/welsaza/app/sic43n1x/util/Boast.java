package com.welsaza.app.sic43n1x.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * A short toast shown at once, in place of the one still showing.
 */
public class Boast {

    private static Toast toast;

    /** Call on the main thread. */
    public static void showText(Context context, CharSequence text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /** Same as showText, from any thread. */
    public static void runToast(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showText(activity, text);
            }
        });
    }
}
