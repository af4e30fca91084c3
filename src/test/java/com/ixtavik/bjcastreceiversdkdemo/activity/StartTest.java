/*
 * Checks start-up: the Application under test is the app's own class, the module's implementation
 * is a BJCastModuleImp, and a freshly started MainActivity has its ViewHelper and an empty cast
 * area.
 */
package com.ixtavik.bjcastreceiversdkdemo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixtavik.bjcastreceiversdkdemo.BJCastDemoApplication;
import com.ixtavik.bjcastreceiversdkdemo.imp.BJCastModuleImp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 1: Android starts the Application, which starts the cast receiver, and MainActivity. */
public class StartTest extends CastTestBase {
    @Test
    public void appStartsTheReceiverAndMainActivityShowsTheCastArea() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BJCastDemoApplication);
        assertTrue(sdk() instanceof BJCastModuleImp);
        MainActivity activity = startMain();
        assertNotNull(activity.viewHelper);
        assertEquals(0, castArea().getChildCount());
    }
}
