/*
 * Runs, in one Robolectric test, the calls a host game makes and prints the results instead of
 * asserting them. It installs the Play Store so construction records a referrer, prints the stored
 * preferences and then removes the store package. It then points the track at a local
 * CountlyServer, turns on logging and crash reporting, initialises it, sets a checksum salt and
 * records plain, segmented and timed events before stopping. Last, it grants location permission,
 * places the device at an address and prints the logged outcome of the location check.
 */
package com.cyverel.track;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.CountlyServer;

/** Does the Unity game's part under Robolectric, against the Countly server stand-in: see the README. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.GeocoderBackend.class)
public class UnityHostExample
{
    @Test
    public void run() throws Exception
    {
        CountlyServer server = new CountlyServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host.installPlayStore(80837300, "utm_source=example&utm_medium=unity", true, true);

        CyveRelTrack track = new CyveRelTrack(activity);
        // Lets the referrer lookup posted during construction finish before the preferences are
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("prefs " + activity.getSharedPreferences(CyveRelTrack.SPName, Context.MODE_PRIVATE).getAll());
        // This device has no Google Play services: see the README.
        shadowOf(activity.getPackageManager()).deletePackage(Host.STORE.getPackageName());

        // The server URL is set before init, so the session's requests go to the local server.
        track.setServerURL(server.url());
        track.setLoggingEnabled(true);
        track.enableCrashReporting();
        track.init("example-app-key");
        // As in CyveRelTrackTest, the salt is set after init and still covers the requests that
        // follow.
        track.enableParameterTamperingProtection("example-salt");
        // Waits for begin_session so the events below are recorded inside a running session.
        Host.awaitSession(server);
        track.recordEvent("level_start", 1);
        track.recordEvent("purchase", "item=sword;price=100", 2);
        track.startEvent("level_time");
        track.endEvent("level_time");
        track.startEvent("boss_fight");
        track.endEvent("boss_fight", "boss=dragon;result=won", 1, 9.5);
        track.stop();
        // The server is stopped only after end_session arrives; the location check that follows
        // does not use it.
        server.await("end_session");
        server.stop();

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.placeDevice(activity, 52.5219, 13.4132, "Alexanderplatz 1", "10178 Berlin");
        // Prints the joined address lines as logged, with the "onReceiveResult: " prefix.
        System.out.println(Host.checkLocation(track));
    }
}
