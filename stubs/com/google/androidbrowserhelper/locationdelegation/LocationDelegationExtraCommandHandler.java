// Stand-in for Android Browser Helper's LocationDelegationExtraCommandHandler.
package com.google.androidbrowserhelper.locationdelegation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationDelegationExtraCommandHandler {
    public Bundle handleExtraCommand(Context context, String command, Bundle args) {
        boolean granted = context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        Bundle answer = new Bundle();
        if ("checkAndroidLocationPermission".equals(command)) {
            answer.putBoolean("locationPermission", granted);
        } else if (!"startLocation".equals(command)) {
            return null;
        } else if (granted) {
            LocationManager lm = context.getSystemService(LocationManager.class);
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                answer.putDouble("latitude", location.getLatitude());
                answer.putDouble("longitude", location.getLongitude());
            }
        }
        return answer;
    }
}
