package com.mt.retail.standin;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Host stand-in: binding one of the app's own services creates it (once) and hands the
 * connection the binder that its onBind returns for the intent, as Android does.
 */
@Implements(Instrumentation.class)
public class ServiceHostShadow extends ShadowInstrumentation {

    @Override
    protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return new ServiceConnectionDataWrapper(component, AndroidHost.bind(intent));
        }
        return super.getServiceConnectionDataWrapper(intent);
    }
}
