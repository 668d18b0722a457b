package com.mivorio.dev640835.app641925;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity keeps dialogs in a map of its own: removeDialog does not dismiss,
 * onPrepareDialog runs only when a dialog is created and nothing is restored after recreation.
 * The screens rely on the framework's managed dialogs, so this hands those calls back to Activity.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(final int id, final Bundle args) {
        return reflector(ManagedDialogs.class, this.activity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(final int id) {
        reflector(ManagedDialogs.class, this.activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
