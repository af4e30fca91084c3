/*
 * Event carrying a newly opened media channel that ViewHelper displays in a surface view.
 */
package com.ixtavik.bjcastreceiversdkdemo.event;

import com.ixtavik.cbox.module.MediaChannel;

public class BJCastSurfaceEvent {
    public MediaChannel mediaChannel;

    public BJCastSurfaceEvent(MediaChannel param) {
        this.mediaChannel = param;
    }
}
