/*
 * Launches the app the way the manifest declares and prints the visible texts of the first screen
 * as an indented tree; it asserts nothing and is meant to be run and read.
 */
package com.cyvazo.zeusdownloader;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric: the manifest's launcher activity through the real App, then prints
 * the texts that the main screen shows. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // The launcher activity is resolved from the package manager instead of being named, so
        // the run follows whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window so views are laid out, and idling the main looper lets
        // posted startup work run before printing.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        ShadowLooper.idleMainLooper();
        System.out.println("== " + app.getClass().getSimpleName() + " started " + launcher.getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    /**
     * Depth-first walk: a view that isn't VISIBLE is skipped with its whole subtree, text views
     * print their text and any hint, and each nesting level adds two spaces.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            System.out.println(indent + view.getClass().getSimpleName() + ": \"" + ((TextView) view).getText()
                    + "\"" + (((TextView) view).getHint() != null ? " (" + ((TextView) view).getHint() + ")" : ""));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
