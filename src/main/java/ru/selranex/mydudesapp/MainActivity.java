package ru.selranex.mydudesapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks for the permissions that ForegroundGpsService checks and, once they are answered, starts it.
 * Background location is granted only from the system settings, as the service's toast says.
 */
public class MainActivity extends Activity {

    static final int PERMISSIONS_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            // This runs whatever the user answered, even with nothing granted; the service itself
            // checks the permissions and shows a toast when one is missing.
            startForegroundService(new Intent(this, ForegroundGpsService.class));
        }
    }
}
