// Stand-in for Google Play services' LocationServices, which works only through Google Play
// services installed on the device; only the member that CyveRelTrack calls.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices
{
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity)
    {
        return new FusedLocationProviderClient(activity);
    }
}
