/*
 * Sets up the process for the cast receiver. On start it stores itself in a static field for code
 * that has no Context, initialises the utility library, and joins the default EventBus so that
 * refusal events reach onCreateChannelFailed on the main thread. It then asks CastManager for the
 * module, which builds it if it does not exist yet.
 */
package com.ixtavik.bjcastreceiversdkdemo;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;
import com.ixtavik.bjcastreceiversdkdemo.event.CreateChannelFailedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BJCastDemoApplication extends Application {

    /**
     * Set in onCreate and null before then, so getContext() returns null if it is called before
     * Android creates the Application.
     */
    public static BJCastDemoApplication APP;

    public static Context getContext() {
        return APP;
    }

    /**
     * All app events go on the default bus, where GLScreenRenderChannel posts MouseEvent too.
     */
    public EventBus getEventBus() {
        return EventBus.getDefault();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        APP = this;
        Utils.init(this);
        getEventBus().register(this);
        // starts the cast receiver: the SDK's module calls back into a BJCastModuleImp
        CastManager.getMgr().getCastModule();
    }

    /**
     * A refused cast is shown here, not in MainActivity, because a cast is also refused while
     * MainActivity is not on top.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateChannelFailed(CreateChannelFailedEvent event) {
        Toast.makeText(this, event.getMessage(), Toast.LENGTH_LONG).show();
    }
}
