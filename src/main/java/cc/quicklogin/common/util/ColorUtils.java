package cc.quicklogin.common.util;

import android.content.Context;

public class ColorUtils {

    /**
     * The colour of a colour resource; colorId is a resource id, not a raw ARGB value.
     */
    public static int getColor(Context context, int colorId) {
        // Throws Resources.NotFoundException when colorId is no colour resource.
        return context.getResources().getColor(colorId);
    }
}
