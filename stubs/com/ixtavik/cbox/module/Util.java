// Stand-in for the cast SDK (com.ixtavik.cbox.module), which can't be had: its helpers.
package com.ixtavik.cbox.module;

import android.os.Build;

public class Util {
    private static final int NAL_IDR_SLICE = 5;
    private static final int NAL_SPS = 7;

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * True when the H.264 Annex-B data holds, after a 3- or 4-byte start code, an IDR slice or an
     * SPS NAL unit.
     */
    public static boolean isAvcKeyFrame(ComBuffer buf) {
        byte[] data = buf.getBuffer();
        int len = Math.min(buf.getLen(), data.length);
        for (int i = 0; i + 3 < len; i++) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
                int type = data[i + 3] & 0x1f;
                if (type == NAL_IDR_SLICE || type == NAL_SPS) {
                    return true;
                }
                i += 2;
            }
        }
        return false;
    }
}
