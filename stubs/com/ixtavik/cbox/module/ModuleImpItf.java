// Stand-in for the cast SDK (com.ixtavik.cbox.module), which can't be had: the SDK calls the
// app's implementation to open and release one channel per cast.
package com.ixtavik.cbox.module;

public abstract class ModuleImpItf {

    public abstract MediaChannel reqMediaChannel(MediaChannelInfo param, UserInfo userinfo);

    public abstract void relMediaChannel(MediaChannel channel);
}
