package com.lannenix.free.ringtonenokia3310;

import android.content.Context;

/**
 * Gives the text shared when no track describes itself: the app's own label.
 */
public final class TextResolver {

    private TextResolver() {
    }

    /**
     * @return the string resource of the app's label, or 0 when the label is no resource
     */
    public static int getStyle(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String resolve(Context context, int style) {
        return style != 0 ? context.getString(style)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
