package com.mivorio.dev640835.app641925;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UiScratchTest {
    static void dump(View v, String ind, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(ind).append(v.getClass().getSimpleName()).append(" '").append(((TextView) v).getText()).append("'\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ", sb);
    }

    void run(Class<? extends Activity> c) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        for (Class<? extends android.app.Service> sc : java.util.Arrays.asList(AudioService.class)) {
            android.app.Service svc = Robolectric.buildService(sc).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, sc), svc.onBind(new android.content.Intent(app, sc)));
        }
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c).setup();
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Activity a = ctl.get();
        RecyclerView r = a.findViewById(R.id.recycler);
        StringBuilder sb = new StringBuilder();
        dump(a.getWindow().getDecorView(), "", sb);
        System.out.println("=== " + c.getSimpleName() + " adapter=" + r.getAdapter() + " count=" + (r.getAdapter() == null ? -1 : r.getAdapter().getItemCount()) + " children=" + r.getChildCount() + "\n" + sb);
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        ctl.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("recreated ok " + ((RecyclerView) ctl.get().findViewById(R.id.recycler)).getChildCount());
    }

    @Test public void a97() { run(Audio377397.class); }
    @Test public void a99() { run(Audio377399.class); }
}
