package com.galvevo.util;

import android.content.res.Resources;

/**
 * Scales sizes laid out for a 1080 x 1920 screen to this screen.
 */
public class ResolutionUtil {
    private static final int BASE_HEIGHT = 1920;
    private static ResolutionUtil instance;

    public static ResolutionUtil getInstance() {
        if (instance == null) {
            instance = new ResolutionUtil();
        }
        return instance;
    }

    public int formatVertical(int px) {
        return px * Resources.getSystem().getDisplayMetrics().heightPixels / BASE_HEIGHT;
    }
}
