package com.mivorio.dev634306.app653003;

import android.content.Context;

public class AppUtils {

    /** The string resource of the app's name (its label), or 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameId) {
        return appNameId != 0 ? context.getString(appNameId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
