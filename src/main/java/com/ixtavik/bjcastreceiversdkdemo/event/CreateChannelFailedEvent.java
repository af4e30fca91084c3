/*
 * Read-only bus event that pairs the refused sender's UserInfo with a message;
 * BJCastDemoApplication subscribes to it on the main thread and shows the message.
 */
package com.ixtavik.bjcastreceiversdkdemo.event;

import com.ixtavik.cbox.module.UserInfo;

/**
 * Posted by reqMediaChannel when a cast is refused; the message is shown to the user.
 */
public class CreateChannelFailedEvent {
    private UserInfo userInfo;
    private String message;

    public CreateChannelFailedEvent(UserInfo userInfo, String message) {
        this.userInfo = userInfo;
        this.message = message;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getMessage() {
        return message;
    }
}
