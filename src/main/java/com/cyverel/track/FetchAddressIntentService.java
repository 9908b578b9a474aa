/*
 * Reverse-geocodes one location per intent on the IntentService worker thread and reports the
 * outcome as text. It reads a ResultReceiver and a Location from the intent's extras and asks the
 * platform Geocoder for at most one address at that point. The address lines are joined with ", ".
 * The resulting string goes back under a fixed result key with result code 0. When the Geocoder
 * finds nothing, the message says no address was found; when the Geocoder throws IOException, it
 * says the service is unavailable.
 */
package com.cyverel.track;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.util.List;

/**
 * Reverse-geocodes the Location from CyveRelTrack.startIntentService() and sends the address, or an
 * error message, back to its ResultReceiver.
 */
public class FetchAddressIntentService extends IntentService
{
    public FetchAddressIntentService()
    {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Both extra keys must match, character for character, the keys used by whoever starts the
        // service.
        ResultReceiver receiver = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER");
        Location location = intent.getParcelableExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA");
        // This default survives when the Geocoder returns null or an empty list.
        String message = getString(R.string.no_address_found);

        try {
            List<Address> addresses = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                message = address.getAddressLine(0);
                for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
                    message += ", " + address.getAddressLine(i);
                }
            }
        } catch (IOException e) {
            // The test backend throws this when its offline flag is set, which gives this branch.
            message = getString(R.string.service_not_available);
        }

        Bundle bundle = new Bundle();
        bundle.putString("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY", message);
        // The code is always 0, so the receiver can tell the outcomes apart only by the message
        // text.
        receiver.send(0, bundle);
    }
}
