/*
 * Holds back the Trusted Web Activity launch until a location permission step is done, then calls
 * the inherited launchTwa. onCreate either launches at once, skips the prompt, or requests the
 * permissions. onRequestPermissionsResult and continueLaunch may then send the user to a settings
 * screen. onRestart launches when the user comes back from that screen. The waiting and inSettings
 * flags are saved and restored so the flow survives activity recreation.
 */
package in.telsaza.market;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

/**
 * Asks for location permission before launching. With ?sm-ask=location in the launch URI it also
 * opens the system settings when the permission was denied or location services are off.
 */
public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {
    private static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * True while a permission dialog or settings screen is pending; results only count while it is
     * set.
     */
    private boolean waiting;
    /**
     * Set only after a settings activity starts, so onRestart knows the restart is a return from
     * settings.
     */
    private boolean inSettings;

    /**
     * True if either permission would get a rationale, meaning the user can still be asked in-app.
     */
    private boolean shouldShowRationale() {
        for (String p : LOCATION_PERMISSIONS) {
            if (shouldShowRequestPermissionRationale(p)) return true;
        }
        return false;
    }

    /**
     * False keeps the base class from launching in onCreate, so this class decides when to call
     * launchTwa.
     */
    @Override
    protected boolean shouldLaunchImmediately() { return false; }

    /**
     * Returns false if startActivity throws, for example when no activity handles the action, so
     * callers fall back to launching.
     */
    private boolean tryStartSettings(String action) {
        try {
            Intent intent = new Intent(action);
            if (android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(action)) {
                // The app-details screen needs this package's URI to open this app's page.
                intent.setData(Uri.fromParts("package", getPackageName(), null));
            }
            startActivity(intent);
            waiting = true;
            inSettings = true;
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void continueLaunch() {
        // Opens location settings only when the URI asks for it, permission is held and location
        // is off; otherwise it launches.
        if (isLocationRequested() && hasLocationPermission() && !isLocationServiceEnabled()
                && tryStartSettings(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
            return;
        }
        waiting = false;
        launchTwa();
    }

    private boolean isLocationRequested() {
        Uri data = getIntent() == null ? null : getIntent().getData();
        return data != null && data.isHierarchical() && "location".equals(data.getQueryParameter("sm-ask"));
    }

    /**
     * Either fine or coarse permission is enough.
     */
    private boolean hasLocationPermission() {
        for (String p : LOCATION_PERMISSIONS) {
            if (checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) return true;
        }
        return false;
    }

    /**
     * A missing service or an exception counts as enabled, so launch is never blocked by this
     * check.
     */
    private boolean isLocationServiceEnabled() {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null) return true;
            // API 28 and up has a single location switch; older versions accept either the GPS or
            // the network provider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return lm.isLocationEnabled();
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // The base onCreate may already have finished the activity.
        if (isFinishing()) return;

        // After recreation, resume the saved step: launch if the user was in settings, or keep
        // waiting for a pending permission result.
        if (savedInstanceState != null && savedInstanceState.getBoolean("sm_waiting")) {
            if (savedInstanceState.getBoolean("sm_in_settings")) {
                launchTwa();
            } else {
                waiting = true;
            }
            return;
        }

        if (hasLocationPermission()) {
            continueLaunch();
            return;
        }

        SharedPreferences prefs = getSharedPreferences("sathi_market", MODE_PRIVATE);
        // The prompt is skipped when the URI does not ask for location, the app has asked before,
        // and no rationale would show.
        if (!isLocationRequested() && prefs.getBoolean("location_asked", false)
                && !shouldShowRationale()) {
            launchTwa();
            return;
        }
        // Recorded before the request so the next launch sees it.
        prefs.edit().putBoolean("location_asked", true).apply();
        waiting = true;
        requestPermissions(LOCATION_PERMISSIONS, 4101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4101 && waiting) {
            // App settings open only when sm-ask=location is given, permission is still denied and
            // no rationale would show; if they cannot open, the launch continues.
            if (hasLocationPermission()
                    || !isLocationRequested()
                    || shouldShowRationale()
                    || !tryStartSettings(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
                continueLaunch();
            }
        }
    }

    /** Returning from a settings screen opened by tryStartSettings. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (inSettings && !isFinishing()) {
            // Flags are cleared so later restarts do not launch again.
            inSettings = false;
            waiting = false;
            launchTwa();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate to pick up the pending step.
        outState.putBoolean("sm_waiting", waiting);
        outState.putBoolean("sm_in_settings", inSettings);
    }
}
