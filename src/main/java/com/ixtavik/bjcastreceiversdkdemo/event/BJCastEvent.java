/*
 * Event carrying a media channel that ViewHelper displays in a texture view.
 */
package com.ixtavik.bjcastreceiversdkdemo.event;

import com.ixtavik.cbox.module.MediaChannel;

public class BJCastEvent {

    public MediaChannel mediaChannel;

    public BJCastEvent(MediaChannel param) {
        this.mediaChannel = param;
    }
}
