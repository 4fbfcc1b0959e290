/*
 * Resolves the app's launcher activity through the package manager, starts it with the launcher
 * intent, prints its screen text and checks that the text contains "Welcome".
 */
package com.mirivik;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The README's start: opens the launcher activity as the launcher intent does and prints the screen. */
public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheWelcome() throws Exception {
        // setPackage limits resolution to this app's own activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first matching activity is taken as the launcher.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The class is loaded by name and built with the launch intent, so getIntent() in the
        // activity returns that intent.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        waitFor(() -> true);
        String screen = screenText(activity);
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:\n" + screen);
        assertTrue(screen, screen.contains("Welcome"));
    }
}
