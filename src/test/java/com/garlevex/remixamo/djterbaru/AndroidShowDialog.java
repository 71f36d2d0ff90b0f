package com.garlevex.remixamo.djterbaru;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Activity.showDialog as Android has it: Robolectric's calls onPrepareDialog only when it creates
 * the dialog, Android's each time the dialog is shown (registered in robolectric.properties).
 */
@Implements(Activity.class)
public class AndroidShowDialog extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // Only a dialog that already exists is prepared here; super creates and prepares a new one
        // once.
        Dialog shown = getDialogById(id);
        if (shown != null) {
            // Reflection is needed because onPrepareDialog is protected.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, shown), ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
