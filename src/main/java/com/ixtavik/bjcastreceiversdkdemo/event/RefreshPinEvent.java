/*
 * Marker event with no fields; its type alone is the message.
 */
package com.ixtavik.bjcastreceiversdkdemo.event;

public class RefreshPinEvent {
}
