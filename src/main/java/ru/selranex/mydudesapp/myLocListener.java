/*
 * Adapts the platform LocationListener to locListenerInterface by forwarding single fixes to the
 * target set with setMyLocLisInterface. That setter must run before registration, since forwarding
 * has no null check; the remaining callbacks are empty or use interface defaults.
 */
package ru.selranex.mydudesapp;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.List;

public class myLocListener implements LocationListener { //класс для получения координат от gps
    private locListenerInterface myLocLisInterface;

    @Override
    public void onLocationChanged(Location location) {
        myLocLisInterface.onLocationChanged(location);
    }

    @Override
    public void onLocationChanged(@NonNull List<Location> locations) {
        // The interface default delivers each location of a batch through the single-fix method,
        // so batched fixes also reach the target.
        LocationListener.super.onLocationChanged(locations);
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onFlushComplete(int requestCode) {
        LocationListener.super.onFlushComplete(requestCode);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void setMyLocLisInterface(locListenerInterface mInt){
        myLocLisInterface = mInt;
    }
}
