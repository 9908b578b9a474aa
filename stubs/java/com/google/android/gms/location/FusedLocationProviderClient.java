// Stand-in for Google Play services' FusedLocationProviderClient: the last location is the
// device's last known GPS location, read from android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient
{
    private final Context mContext;

    FusedLocationProviderClient(Context context)
    {
        mContext = context;
    }

    @SuppressWarnings("MissingPermission")
    public Task<Location> getLastLocation()
    {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }
}
