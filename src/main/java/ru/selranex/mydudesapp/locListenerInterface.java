package ru.selranex.mydudesapp;

import android.location.Location;

/**
 * Callback through which myLocListener passes each new fix to its owner.
 */
public interface locListenerInterface {

    void onLocationChanged(Location location); //интерфейс обратного вызова для координат
}
