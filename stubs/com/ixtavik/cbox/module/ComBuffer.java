// Stand-in for the cast SDK (com.ixtavik.cbox.module), which can't be had: a media frame's bytes,
// its length and its timestamp.
package com.ixtavik.cbox.module;

public class ComBuffer {
    private final byte[] buffer;
    private int len;
    private long ts;

    public ComBuffer(byte[] data, int len, long ts) {
        this.buffer = data;
        this.len = len;
        this.ts = ts;
    }

    public ComBuffer(int capacity) {
        this(new byte[capacity], 0, 0);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getLen() {
        return len;
    }

    public long getTs() {
        return ts;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }
}
