/*
 * Every start resolves the intent through the package manager, builds the activity with
 * Robolectric, runs create, start and resume, and then drains the main looper, so work posted
 * during startup has already run when the controller is returned. next chains these starts by
 * taking the intent an activity sent. prefs and saveSettings give all tests the same default
 * preferences and the same sample settings.
 */
package com.heinrichreimersoftware.iloveyou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts activities the way the device would: the intent is resolved through the manifest.
 */
final class UserStarts {

    static ActivityController<? extends Activity> start(Intent intent) {
        // With flags 0 the intent is matched against the intent filters declared in the manifest.
        // A null result means no activity accepts it.
        ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing in the manifest takes " + intent, info);
        try {
            // The class named in the manifest is loaded by reflection. asSubclass throws
            // ClassCastException if that class is not an Activity.
            Class<? extends Activity> activity = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(activity, intent).create().start().resume();
            shadowOf(Looper.getMainLooper()).idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static ActivityController<? extends Activity> launcher() {
        return start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    static ActivityController<? extends Activity> next(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // returns the next intent, or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        return start(next);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Saves Nina (female) and Paul (male), together since 14.04.2014 14:14, as setup would. */
    static void saveSettings() {
        // Your gender is left to the builder's default, which the tests treat as female.
        new Configuration.Builder().setYourName("Nina").setPartnerName("Paul").setPartnerGenderFemale(false)
                .setAnniversary(new DateTime(2014, 4, 14, 14, 14)).build().saveToPreferences(prefs());
    }

    static CharSequence snackbarText(Activity activity) {
        View text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is currently shown.
        return text == null ? null : ((TextView) text).getText();
    }
}
