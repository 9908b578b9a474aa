/*
 * Wraps the Countly analytics SDK for one host activity and adds two extras: a one-time
 * install-referrer lookup and an on-demand reverse geocoding of the last known location. The
 * constructor runs Countly.onCreate and then the referrer check. That check stores the Play Store
 * version and, when it is recent enough, reads the referrer through the Install Referrer service
 * into shared preferences, where a flag stops later launches from repeating it. init then starts
 * Countly against the static server URL, and the event methods forward to the shared Countly
 * instance. checkLocation either requests fine location permission or sends the last location to
 * FetchAddressIntentService, whose reply arrives in AddressResultReceiver.
 */
package com.cyverel.track;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;

import ly.count.android.sdk.Countly;
import ly.count.android.sdk.DeviceId;

@SuppressWarnings("WeakerAccess")
public class CyveRelTrack 
{
    /**
     * Host activity, used as the Context for Countly, preferences, the referrer client, location
     * services and permission calls, and as the lifecycle owner of the location listeners.
     */
    private Activity _activity;

    private static final String TAG = "Countly";

    /**
     * Static, so every instance shares it. init reads it at call time, so setServerURL must be
     * called before init to have any effect.
     */
    private static String ServerURL = "http://analytics.example";
    /**
     * True after this wrapper has forwarded onStart without a matching onStop, so repeated start
     * or stop calls reach Countly only once each.
     */
    private boolean mStarted = false;

    /**
     * This resolves to "com.cyverel.track.countly".
     */
    static final String SPName = "com.cyverel.track."+TAG.toLowerCase();
    /**
     * Preference keys for three values: a flag set once the referrer needs no further checking,
     * the Play Store versionCode stored as a string, and the raw referrer string.
     */
    static final String ReferrerChecked   = "referrer_checked";
    static final String GPVersion         = "gp_version";
    static final String ReferrerData      = "referrer_data";
    /**
     * Opened in checkReferrerInfo, which the constructor calls, so processData and
     * setReferrerChecked can rely on it being set.
     */
    private SharedPreferences   mSharedPref;

    /**
     * Kept as a field so processData, which runs inside the connection callback, can read the
     * referrer and then end the same connection.
     */
    private InstallReferrerClient mReferrerClient;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Passed with the permission request; the user's answer is delivered to the activity's own
     * permission result callback under this code.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    private Location mLastLocation;
    private AddressResultReceiver mResultReceiver;
    /**
     * Set by checkLocation and cleared when the receiver gets a result. It gates getAddress, so a
     * late location callback does not start the service a second time.
     */
    private boolean mAddressRequested;
    private String mAddressOutput;


    public CyveRelTrack(Activity UnityActivity)  
    {
        _activity = UnityActivity;

        //get all referrer info
        Countly.onCreate(_activity);
        // Countly.onCreate runs first, and the referrer check must run here because it is what
        // opens mSharedPref.
        checkReferrerInfo();
    }

    public void init(String yourAppKey)
    {
        Log.d(TAG, "init: " + yourAppKey);
        // Passes no explicit device id and asks Countly to derive one of the advertising-ID type.
        // start is then called directly, so the session begins as part of init.
        Countly.sharedInstance().init(_activity, ServerURL, yourAppKey, null, DeviceId.Type.ADVERTISING_ID);
        start();
    }

    public void setServerURL(String serverURL) 
    {
        ServerURL = serverURL;
    }

    public void setLoggingEnabled(boolean enable) 
    {
        Countly.sharedInstance().setLoggingEnabled(enable);
    }

    public void enableCrashReporting() 
    {
        Countly.sharedInstance().enableCrashReporting();
    }

    public void enableParameterTamperingProtection(String salt) 
    {
        Countly.sharedInstance().enableParameterTamperingProtection(salt);
    }

    public void setHttpPostForced(boolean isItForced) 
    {
        Countly.sharedInstance().setHttpPostForced(isItForced);
    }

    public void start()
    {
        Log.d(TAG, "Countly start: ");
        
        // Guard against a doubled onStart. Example: calling init and then start still forwards
        // onStart only once.
        if (!mStarted) 
        {
            Countly.sharedInstance().onStart(_activity);
            mStarted = true;
        }
    }

    public void stop()
    {
        Log.d(TAG, "Countly stop: ");
        
        if (mStarted) 
        {
            Countly.sharedInstance().onStop();
            mStarted = false;
        }
    }

    public boolean isInitialized() 
    {
        return Countly.sharedInstance().isInitialized();
    }

    public void recordEvent(String key, int count) 
    {
        Countly.sharedInstance().recordEvent(key, count);
    }

    public void recordEvent(String key, String segmentation, int count) {
        // Segmentation arrives as a flat string and is parsed into a map, so callers that can only
        // pass strings can still segment events.
        Countly.sharedInstance().recordEvent(key, convertStringToMap(segmentation), count);
    }

    public void startEvent(String key) 
    {
        Countly.sharedInstance().startEvent(key);
    }

    public void endEvent(String key) 
    {
        Countly.sharedInstance().endEvent(key);
    }

    public void endEvent(String key, String segmentation, int count, double sum) 
    {
        Countly.sharedInstance().endEvent(key, convertStringToMap(segmentation), count, sum);
    }

    // Parses "key1=value1;key2=value2" into a segmentation map
    private HashMap<String, String> convertStringToMap(String segmentation) {
        // A null or empty string yields a null map, not an empty one, and that null is what gets
        // passed on to Countly.
        if (segmentation == null || segmentation.isEmpty()) {
            return null;
        }

        HashMap<String, String> segments = new HashMap<>();
        String[] pairs = segmentation.split(";");

        for (String pair : pairs) {
            // Splits at the first '=' only. Example: "a=b=c;mode=hard;bad" gives a→"b=c" and
            // mode→"hard", while "bad" is skipped. "=x" gives the empty key.
            int splitIndex = pair.indexOf("=");
            if (splitIndex < 0) {
                continue;
            }
            String key = pair.substring(0, splitIndex);
            String value = pair.substring(splitIndex + 1);
            // If a key repeats, the later pair overwrites the earlier one.
            segments.put(key, value);
        }

        return segments;
    }

    private void checkReferrerInfo()
    {
        //Reading saved data
        mSharedPref = _activity.getSharedPreferences(SPName, Context.MODE_PRIVATE);
        boolean referrerChecked = mSharedPref.getBoolean(ReferrerChecked, false);

        // Once the flag is stored, a later construction skips all referrer work.
        if (!referrerChecked) {
            PackageManager pm = _activity.getPackageManager();

            try {
                PackageInfo pInfo = pm.getPackageInfo("com.android.vending", PackageManager.GET_META_DATA);

                int googlePlayVersionInt = pInfo.versionCode;
                String googlePlayVersionString = pInfo.versionName;

                Log.d(TAG, "checkReferrerInfo: " + googlePlayVersionInt + "  " + googlePlayVersionString);
                // The version is saved every time the check runs, even when no connection follows.
                mSharedPref.edit().putString(GPVersion, String.valueOf(googlePlayVersionInt)).apply();

                // Below this versionCode no connection is attempted and the flag stays unset, so
                // the check repeats on every construction.
                if (googlePlayVersionInt >= 80837300) 
                {
                    connectStore();
                }

            } catch (PackageManager.NameNotFoundException e) 
            {
                Log.d(TAG, "checkReferrerInfo: Play Store not installed");

                // Without a Play Store package, no referrer can ever be read, so the check is
                // marked done.
                setReferrerChecked();
            }
        } 
    }

    private void connectStore()
    {
        Log.d(TAG, "connectStore: ");
        

        mReferrerClient = InstallReferrerClient.newBuilder(_activity).build();
        mReferrerClient.startConnection(new InstallReferrerStateListener() 
        {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) 
            {
                // Only FEATURE_NOT_SUPPORTED and a successful read set the flag.
                // SERVICE_UNAVAILABLE, and any code not listed, fall through with the flag unset,
                // so the next construction tries again.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:

                        Log.d(TAG, "onInstallReferrerSetupFinished: InstallReferrerResponse.OK");

                        processData();
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:

                        Log.d(TAG, "onInstallReferrerSetupFinished: InstallReferrerResponse.SERVICE_UNAVAILABLE");
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:

                        Log.d(TAG, "onInstallReferrerSetupFinished: InstallReferrerResponse.FEATURE_NOT_SUPPORTED");

                        setReferrerChecked();

                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });
    }

    private void processData()
    {
        try
        {
            // Read synchronously inside the OK callback, while the connection is known to be set
            // up.
            ReferrerDetails response = mReferrerClient.getInstallReferrer();

            String referrerData = response.getInstallReferrer();

            SharedPreferences.Editor   editor = mSharedPref.edit();
            // The flag is set even when the referrer is empty, so an install with no referrer is
            // not queried again.
            editor.putBoolean(ReferrerChecked, true);

            if (referrerData != null && !referrerData.isEmpty()) {
                editor.putString(ReferrerData, referrerData);

                Log.d(TAG, "processData: " + referrerData);
            }

            editor.apply();
            // The connection is ended after the read on both the success and the exception path,
            // so the client does not stay bound.
            mReferrerClient.endConnection();
        } catch (RemoteException ex) {
            Log.d(TAG, "RemoteException: " + ex);
            // The flag stays unset here, so the lookup is retried at the next construction.
            mReferrerClient.endConnection();
        }
    }

    private void setReferrerChecked() {
        SharedPreferences.Editor   editor = mSharedPref.edit();
        editor.putBoolean(ReferrerChecked, true);
        editor.apply();
    }


    public void checkLocation() {

        //get reverse GEO info
        mResultReceiver = new AddressResultReceiver(new Handler());
        // The receiver's Handler is tied to the thread calling checkLocation, and onReceiveResult
        // runs there. Clearing the output marks any earlier address as stale.
        mAddressRequested = true;
        mAddressOutput = "";

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(_activity);

        // After a permission request, nothing in this class reacts to the answer, so checkLocation
        // has to run again to reach getAddress.
        if (!checkPermissions()) {
            requestPermissions();
        } else {
            Log.d(TAG, "checkLocation: Permit");
            getAddress();
        }
    }

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(_activity,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(_activity,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            ActivityCompat.requestPermissions(_activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        } else {
            Log.i(TAG, "Requesting permission");
            ActivityCompat.requestPermissions(_activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    private void startIntentService() {
        Intent intent = new Intent(_activity, FetchAddressIntentService.class);
        // The receiver and the Location both travel as Parcelable extras, and the reply is read
        // back under the matching RESULT_DATA_KEY name.
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", mResultReceiver);
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", mLastLocation);
        _activity.startService(intent);
    }

    private void getAddress(){

        //noinspection MissingPermission
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(_activity, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {

                        // getLastLocation can succeed with null when no fix is cached. Nothing is
                        // retried then, and mAddressRequested stays true.
                        if (location == null) {

                            Log.w(TAG, "onSuccess:null");

                        }else {
                            mLastLocation = location;

                            // Determine whether a Geocoder is available.
                            if (!Geocoder.isPresent()) {
                                Log.d(TAG, _activity.getString(R.string.no_geocoder_available));
                                return;
                            }

                            // Start the intent service only if an address is still requested.
                            if (mAddressRequested) {
                                startIntentService();
                            }
                        }
                    }
                })
                .addOnFailureListener(_activity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "getLastLocation:onFailure", e);
                    }
                });
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    private class AddressResultReceiver extends ResultReceiver {
        /**
         * The given Handler decides which thread runs onReceiveResult.
         */
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         *  Receives data sent from FetchAddressIntentService.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Store and log the address string or an error message sent from the intent service.
            mAddressOutput = resultData.getString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");
            Log.d(TAG, "onReceiveResult: " + mAddressOutput);
            // Reset.
            mAddressRequested = false;

        }
    }

}
