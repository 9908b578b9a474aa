/*
 * Test helpers that set up the Android side under Robolectric for CyveRelTrackTest and
 * UnityHostExample. installPlayStore registers the Play Store package and its referrer service.
 * awaitSession pushes Countly's queue until a session begins. placeDevice sets a last GPS location
 * and a matching address. checkLocation runs the track's location check, including the service it
 * starts. GeocoderBackend shadows Geocoder from static fields that placeDevice fills and tests
 * reset.
 */
package com.cyverel.track;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import ly.count.android.sdk.Countly;
import stubs.CountlyServer;
import stubs.PlayStoreReferrerService;

/** Android's part of the host under Robolectric, for UnityHostExample and the tests. */
class Host
{
    /**
     * Both the package and the referrer service component; UnityHostExample removes the package by
     * this name.
     */
    static final ComponentName STORE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    /** Installs the Play Store; its referrer service is found when filtered, and answers when bindable. */
    static void installPlayStore(int versionCode, String referrer, boolean filtered, boolean bindable)
    {
        Application application = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = STORE.getPackageName();
        // The track stores this version as the gp_version preference, as a string.
        store.versionCode = versionCode;
        packageManager.installPackage(store);
        packageManager.addServiceIfNotPresent(STORE);
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        if (filtered) {
            // Without this filter, resolving the bind action finds no service.
            packageManager.addIntentFilterForService(STORE, new IntentFilter(action));
        }
        if (bindable) {
            // Binding with exactly this action and component hands out a binder that replies with
            // the given referrer, or throws when the referrer is null.
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setComponent(STORE), STORE, new PlayStoreReferrerService(referrer));
        } else {
            // Makes bindService fail for the component.
            shadowOf(application).declareComponentUnbindable(STORE);
        }
    }

    /** Countly sends nothing before it has a device id, then waits for its timer: this asks sooner. */
    static void awaitSession(CountlyServer server) throws InterruptedException
    {
        // Up to 100 rounds of 100 ms, about ten seconds; it ends early once begin_session arrives
        // and returns without error if it never does.
        for (int i = 0; i < 100 && server.requests.stream().noneMatch(r -> r.params.containsKey("begin_session")); i++) {
            Countly.sharedInstance().doStoredRequests();
            Thread.sleep(100);
        }
    }

    /** Gives the device a last GPS location, and the geocoding backend an address there. */
    static void placeDevice(Activity activity, double latitude, double longitude, String... addressLines)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The location client reads the last known GPS location from LocationManager, so this is
        // what checkLocation receives.
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Address address = new Address(Locale.US);
        // GeocoderBackend matches coordinates with ==, so the address carries exactly the device's
        // latitude and longitude.
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        for (int i = 0; i < addressLines.length; i++) {
            address.setAddressLine(i, addressLines[i]);
        }
        GeocoderBackend.addresses.add(address);
    }

    /** Runs checkLocation() and the service it starts; returns the last log line. */
    static String checkLocation(CyveRelTrack track)
    {
        // Clears services started earlier, so getNextStartedService below returns only the intent
        // this call starts, or null.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        track.checkLocation();
        // Runs the location task's callbacks posted to the main looper, which decide whether the
        // service is started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent != null) {
            // Robolectric does not run started services; this builds the service and handles the
            // intent synchronously, then idles again so anything posted back is handled before the
            // log is read.
            Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Countly");
        // The last Countly-tagged message is the outcome; an empty log makes get throw.
        return logs.get(logs.size() - 1).msg;
    }

    /** The geocoding backend: answers with the addresses that stand at the asked point. */
    @Implements(Geocoder.class)
    public static class GeocoderBackend
    {
        /**
         * All three fields are static and shared by every Geocoder instance, so tests must reset
         * them.
         */
        static final List<Address> addresses = new ArrayList<>();
        static boolean present = true;
        static boolean offline;

        @Implementation
        protected static boolean isPresent()
        {
            return present;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException
        {
            if (offline) {
                throw new IOException("geocoder backend offline");
            }
            // Only addresses at exactly the asked point count, at most maxResults of them; an
            // empty list means none stand there.
            return addresses.stream().filter(a -> a.getLatitude() == latitude && a.getLongitude() == longitude)
                    .limit(maxResults).collect(Collectors.toList());
        }
    }
}
