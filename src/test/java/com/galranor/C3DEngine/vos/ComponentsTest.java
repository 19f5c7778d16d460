/*
 * Checks that PackageManager finds NoBindService and NoopReceiver, so both are declared in the
 * manifest Robolectric loads, and that the service returns null from onBind, so clients can't bind
 * to it.
 */
package com.galranor.C3DEngine.vos;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    @Test
    public void componentsAreDeclaredAndServiceRefusesBinding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();
        assertNotNull(packageManager.getServiceInfo(new ComponentName(app, NoBindService.class), 0));
        assertNotNull(packageManager.getReceiverInfo(new ComponentName(app, NoopReceiver.class), 0));
        // setupService creates the service before onBind is called on it.
        assertNull(Robolectric.setupService(NoBindService.class).onBind(new Intent()));
    }
}
