package org.pelveno.totemopenhealth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric: each test gets fresh app files, and the activities it started
 * are closed after it, as a user leaving the app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Context app = RuntimeEnvironment.getApplication();
    protected final HeartRateFileManager files = HeartRateFileManager.getInstance();
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void freshDirectories() {
        // The singleton keeps the first test's directories, which Robolectric replaces per test.
        ReflectionHelpers.setField(files, "measurementsDir", null);
        ReflectionHelpers.setField(files, "photoStorageDir", null);
        files.init(app);
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /** The activity that the manifest's launcher intent names, started as the launcher does. */
    protected WhiteboxActivity startApp() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (WhiteboxActivity) start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Brings a started activity back to the foreground, running its onPause and onResume. */
    protected void reopen(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
    }

    /** Runs the UI thread until the condition holds, for background work such as requests. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Records a measurement as a recorder does, with the given last-modified time. */
    protected File recordMeasurement(float hr, long modified) {
        files.createFile(app);
        HashMap<String, Float> values = new HashMap<>();
        values.put("timestamp", 1.5F);
        values.put("hr", hr);
        files.writeVal(values);
        files.closeFile(app);
        File file = files.getCurrentFile();
        file.setLastModified(modified);
        return file;
    }
}
