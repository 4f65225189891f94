package com.mivorio.dev516441.app520548;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part: Android prepares a managed dialog each time it is shown, Robolectric only when it is
 * created. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // On a first show no dialog exists yet and super creates and prepares it; only later shows
        // need the call here
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            try {
                // onPrepareDialog is protected, hence reflection; invoke still dispatches to the
                // activity's own override
                Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
                prepare.setAccessible(true);
                prepare.invoke(activity, id, dialog);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return super.showDialog(id, args);
    }
}
