/*
 * Robolectric tests that drive CyveRelTrack against a local CountlyServer and a shadowed Geocoder,
 * and check what reaches the server, the referrer preferences and the Countly log. Each test gets
 * a fresh server, activity and preferences. The Geocoder shadow's static state is reset before
 * each test and the Countly singleton is halted after it, so no session or location data carries
 * from one test to the next. The helpers build on one another: construct, then started (which adds
 * init and waits for begin_session), then stopAndGetEvents.
 */
package com.cyverel.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import ly.count.android.sdk.Countly;
import stubs.CountlyServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.GeocoderBackend.class)
public class CyveRelTrackTest
{
    private CountlyServer server;
    private Activity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception
    {
        server = new CountlyServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These preferences hold the referrer outcome (gp_version, referrer_data,
        // referrer_checked) that the referrer tests compare whole.
        prefs = activity.getSharedPreferences(CyveRelTrack.SPName, Context.MODE_PRIVATE);
        // GeocoderBackend keeps its state in static fields, so every test starts from an empty,
        // present, online backend.
        Host.GeocoderBackend.addresses.clear();
        Host.GeocoderBackend.present = true;
        Host.GeocoderBackend.offline = false;
    }

    @After
    public void tearDown()
    {
        // Countly.sharedInstance() is a singleton; halting it lets the next test's init begin a
        // new session instead of reusing this one.
        Countly.sharedInstance().halt();
        server.stop();
    }

    private CyveRelTrack construct()
    {
        CyveRelTrack track = new CyveRelTrack(activity);
        // Runs the work the constructor posted to the main looper, so the referrer result is in
        // the preferences before anyone reads them.
        shadowOf(Looper.getMainLooper()).idle();
        track.setServerURL(server.url());
        return track;
    }

    private CyveRelTrack started() throws Exception
    {
        CyveRelTrack track = construct();
        track.init("app-key");
        Host.awaitSession(server);
        return track;
    }

    private JSONArray stopAndGetEvents(CyveRelTrack track) throws Exception
    {
        track.stop();
        // end_session is awaited first, then the request carrying the events; that parameter holds
        // the events as a JSON array string.
        server.await("end_session");
        return new JSONArray(server.await("events").params.get("events"));
    }

    private long received(String key)
    {
        // Counts every request that has the key, so a duplicate begin_session or end_session would
        // show as 2.
        return server.requests.stream().filter(request -> request.params.containsKey(key)).count();
    }

    @Test
    public void referrerIsRecordedOnce()
    {
        Host.installPlayStore(80837300, "utm_source=test", true, true);
        construct();
        // A second install with a different referrer must not overwrite the first: once
        // referrer_checked is true, the lookup is not run again.
        Host.installPlayStore(80837300, "utm_source=other", true, true);
        construct();
        assertEquals(Map.of("gp_version", "80837300", "referrer_data", "utm_source=test", "referrer_checked", true), prefs.getAll());
    }

    @Test
    public void referrerOutcomes()
    {
        construct();
        assertEquals("no Play Store", Map.of("referrer_checked", true), prefs.getAll());

        // Clearing is needed because a stored referrer_checked would make construct skip the
        // lookup.
        prefs.edit().clear().commit();
        Host.installPlayStore(80837300, "utm_source=test", false, true);
        construct();
        // Without the intent filter, the service is not found for the action, so the version and
        // the checked flag are stored but no referrer.
        assertEquals("FEATURE_NOT_SUPPORTED", Map.of("gp_version", "80837300", "referrer_checked", true), prefs.getAll());

        prefs.edit().clear().commit();
        Host.installPlayStore(80837299, "utm_source=test", true, true);
        construct();
        // Version 80837299 stores only gp_version and leaves referrer_checked unset, so the next
        // construct below looks again without clearing.
        assertEquals("older Play Store", Map.of("gp_version", "80837299"), prefs.getAll());

        Host.installPlayStore(80837300, null, true, true);
        construct();
        // A null referrer makes the binder throw RemoteException; the empty connection list shows
        // the track unbound even on that failure.
        assertTrue("RemoteException", shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());

        Host.installPlayStore(80837300, "utm_source=test", true, false);
        construct();
        // The unbindable case also leaves referrer_checked unset, so the preferences still hold
        // only the newer gp_version.
        assertEquals("SERVICE_UNAVAILABLE", Map.of("gp_version", "80837300"), prefs.getAll());
    }

    @Test
    public void sessionBeginsOnceWithTheAppKey() throws Exception
    {
        CyveRelTrack track = started();
        assertTrue(track.isInitialized());
        // A second init and an explicit start must not send another begin_session, which
        // received() checks below.
        track.init("app-key");
        track.start();
        track.stop();
        server.await("end_session");
        assertEquals(1, received("begin_session"));
        CountlyServer.Request begin = server.await("begin_session");
        assertEquals("GET app-key", begin.method + " " + begin.params.get("app_key"));
    }

    @Test
    public void requestsCarryTheSaltedChecksumAndArePosted() throws Exception
    {
        CyveRelTrack track = started();
        track.enableParameterTamperingProtection("pepper");
        track.setHttpPostForced(true);
        track.stop();

        CountlyServer.Request end = server.await("end_session");
        assertEquals("POST", end.method);
        // The checksum covers the raw POST body up to the checksum parameter, with the salt
        // appended. For example, a body "a=1&checksum256=…" is hashed as "a=1pepper".
        String data = end.raw.substring(0, end.raw.indexOf("&checksum256=")) + "pepper";
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
        // BigInteger with sign 1 reads the digest as positive, and %064x pads it to 64 hex digits,
        // keeping leading zeros.
        assertEquals(String.format("%064x", new BigInteger(1, hash)), end.params.get("checksum256"));
    }

    @Test
    public void uncaughtExceptionIsReportedAsACrash() throws Exception
    {
        // enableCrashReporting replaces the default handler; the finally block puts the old one
        // back so later tests are not affected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        CyveRelTrack track = construct();
        track.enableCrashReporting();
        track.init("app-key");
        try {
            // Calls the installed handler directly rather than crashing a thread, which would end
            // the test.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boss crashed"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The crash report goes out only after the session has begun, so the test waits for
        // begin_session before looking for it.
        Host.awaitSession(server);
        assertTrue(server.await("crash").params.get("crash").contains("boss crashed"));
    }

    @Test
    public void countlyLogsOnlyWhenEnabled() throws Exception
    {
        CyveRelTrack track = construct();
        track.setLoggingEnabled(false);
        track.init("app-key");
        // With logging off, no Countly-tagged message in the SDK's "[Section]" format may appear
        // during init.
        assertTrue(ShadowLog.getLogsForTag("Countly").stream().noneMatch(log -> log.msg.startsWith("[")));
        track.setLoggingEnabled(true);
        track.recordEvent("loud", 1);
        assertTrue(ShadowLog.getLogsForTag("Countly").stream().anyMatch(log -> log.msg.startsWith("[Events]")));
    }

    @Test
    public void eventsReachTheServerWithCountsAndSegmentation() throws Exception
    {
        CyveRelTrack track = started();
        track.recordEvent("plain", 3);
        // Pairs are split on ";" and each pair on its first "=": "b=x=y" gives b:"x=y", "c" has no
        // "=" and is dropped, and of "k=1;k=2" the later value wins.
        track.recordEvent("segmented", "a=1;b=x=y;c", 2);
        track.recordEvent("repeat", "=v;k=1;k=2", 1);
        // Null and empty segmentation strings both give an empty segmentation object.
        track.recordEvent("null", null, 1);
        track.recordEvent("empty", "", 1);
        JSONArray events = stopAndGetEvents(track);
        String[] expected = {"plain 3 {}", "segmented 2 {\"a\":\"1\",\"b\":\"x=y\"}",
                "repeat 1 {\"k\":\"2\"}", "null 1 {}", "empty 1 {}"}; // "=v" gives an empty key, which Countly drops.
        for (int i = 0; i < expected.length; i++) {
            JSONObject event = events.getJSONObject(i);
            assertEquals(expected[i], event.get("key") + " " + event.get("count") + " " + event.get("segmentation"));
        }
    }

    @Test
    public void timedEventsCarryDurationCountSumAndSegmentation() throws Exception
    {
        CyveRelTrack track = started();
        track.startEvent("level");
        // An event ended without extras still gets a duration.
        track.endEvent("level");
        track.startEvent("boss");
        // Ending with segmentation, a count of 4 and a sum of 2.5 puts all three on the event,
        // along with its duration.
        track.endEvent("boss", "boss=dragon", 4, 2.5);
        JSONArray events = stopAndGetEvents(track);
        JSONObject boss = events.getJSONObject(1);
        assertTrue(events.getJSONObject(0).has("dur") && boss.has("dur"));
        assertEquals("4 2.5 {\"boss\":\"dragon\"}", boss.get("count") + " " + boss.get("sum") + " " + boss.get("segmentation"));
    }

    @Test
    public void stopEndsTheSessionOnce() throws Exception
    {
        CyveRelTrack track = started();
        track.stop();
        server.await("end_session");
        track.stop();
        // Gives any second end_session time to reach the server before the count is taken.
        Thread.sleep(1000);
        assertEquals(1, received("end_session"));
    }

    @Test
    public void lastLocationIsReverseGeocoded()
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.placeDevice(activity, 48.8584, 2.2945, "5 Avenue Anatole France", "75007 Paris");
        // The service joins the two address lines, and the track logs them with the
        // "onReceiveResult: " prefix.
        assertEquals("onReceiveResult: 5 Avenue Anatole France, 75007 Paris", Host.checkLocation(construct()));
    }

    @Test
    public void locationOutcomes()
    {
        CyveRelTrack track = construct();
        assertEquals("Requesting permission", Host.checkLocation(track));
        // Without the permission, checkLocation asks for ACCESS_FINE_LOCATION with request code 34
        // instead of reading a location.
        assertEquals(34, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission but no last known location, the location task succeeds with null, and
        // that result is logged.
        assertEquals("onSuccess:null", Host.checkLocation(track));

        Host.placeDevice(activity, 1, 2);
        // placeDevice added an address at this point; clearing it leaves the Geocoder with nothing
        // to return.
        Host.GeocoderBackend.addresses.clear();
        Host.GeocoderBackend.present = false;
        // With no Geocoder present, the track logs this string itself; the missing
        // "onReceiveResult: " prefix shows the service was not run.
        assertEquals(activity.getString(R.string.no_geocoder_available), Host.checkLocation(track));

        Host.GeocoderBackend.present = true;
        assertEquals("onReceiveResult: " + activity.getString(R.string.no_address_found), Host.checkLocation(track));

        Host.GeocoderBackend.offline = true;
        assertEquals("onReceiveResult: " + activity.getString(R.string.service_not_available), Host.checkLocation(track));
    }
}
