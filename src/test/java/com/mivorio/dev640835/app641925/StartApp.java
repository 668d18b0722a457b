package com.mivorio.dev640835.app641925;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The start example (README): runs each of the manifest's launcher activities in turn under
 * Robolectric, prints the screen's visible text and saves a screenshot to target/. The track data
 * names the media server stand-in, which runs on port 8377 for the run. Android is the host; this
 * does only the host's part: media info for MediaPlayer's data sources, the services' binders, and
 * every service intent a screen starts handed to its service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The running services, one a class, as Android keeps them. */
    private final Map<String, Service> services = new HashMap<>();
    private final Intent[] binds = {
            new Intent("com.mivorio.dev640835.app641925.audio.action.START", null, this.app, AudioService.class),
            new Intent(this.app, AudioCacheService.class)};
    private int startId;

    @Test
    public void start() throws Exception {
        MediaServer.start(8377);
        try {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
            // Android hands a bound service's binder to the screen: here the host binds the two services.
            for (final Intent bind : this.binds) {
                shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                        this.service(bind).onBind(null));
            }
            final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage("com.mivorio.dev640835.app641925");
            for (final ResolveInfo launcher : this.app.getPackageManager().queryIntentActivities(launch, 0)) {
                this.show(Robolectric.buildActivity(
                        Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get());
            }
        } finally {
            MediaServer.stop();
        }
    }

    private Service service(final Intent intent) throws Exception {
        final String name = intent.getComponent().getClassName();
        if (!this.services.containsKey(name)) {
            this.services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
        }
        return this.services.get(name);
    }

    /** Lets the screen settle, as Android runs it and the services it starts, then prints and draws it. */
    private void show(final Activity activity) throws Exception {
        Intent next;
        do {
            // The services' own threads (an IntentService's worker) run their queues as well.
            for (final Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(this.app).getNextStartedService();
            // Robolectric lists a bind among the started services; Android starts nothing to bind.
            if (next != null && !next.filterEquals(this.binds[0]) && !next.filterEquals(this.binds[1])) {
                this.service(next).onStartCommand(next, 0, ++this.startId);
            }
        } while (next != null);
        final View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen " + activity.getClass().getName() + ":");
        printText(root);
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File file = new File("target", activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }

    private static void printText(final View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
