/*
 * Robolectric tests pin down how the launcher asks for location permission, when it opens the web
 * app or a settings screen, and how the delegation service answers location commands. Tests start
 * the activity with launch, script the user's answer with deny, and read each start through next,
 * which turns it into one string to compare. send talks to the service's binder with a command and
 * reads back the reply Bundle.
 */
package in.telsaza.market;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    /**
     * The expected request in next's format: the request code, a space, then the requested names
     * joined by commas.
     */
    private static final String ASKED = "4101 " + FINE + ",android.permission.ACCESS_COARSE_LOCATION";
    private static final String HOME = "https://market.telsaza.in/";
    /**
     * A deep link whose sm-ask=location query makes the launcher push the user toward location
     * settings.
     */
    private static final String ASK = HOME + "orders?sm-ask=location";

    private static ActivityController<LauncherActivity> launch(String uri) {
        // A null uri gives a plain MAIN intent, as from the home screen; any other uri becomes a
        // VIEW intent carrying it as data, as from an opened link.
        Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // setup drives the activity through create, start and resume, so everything the launcher
        // starts on opening is already queued.
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    }

    /** The last start: a permission request's code and names, the web app's URI, or a settings screen. */
    private static String next(ActivityController<LauncherActivity> c) {
        // This takes the next unread start off Robolectric's queue, so a second call reports only
        // later starts.
        IntentForResult started = shadowOf(c.get()).getNextStartedActivityForResult();
        // Null means nothing further was started.
        if (started == null) return null;
        Intent i = started.intent;
        String[] asked = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // A permission request shows up as a start for result carrying the names extra.
        if (asked != null) return started.requestCode + " " + String.join(",", asked);
        boolean webApp = i.getBooleanExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false);
        // A web-app start counts only while the activity is also finishing; other starts read as
        // action and data, so a settings screen without data gives
        // "android.settings.LOCATION_SOURCE_SETTINGS null".
        return webApp && c.get().isFinishing() ? i.getDataString() : i.getAction() + " " + i.getData();
    }

    private static void deny(ActivityController<LauncherActivity> c, int requestCode) {
        // Calls the callback directly, as if the user had refused fine location.
        c.get().onRequestPermissionsResult(requestCode, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void launchAsksThenOpensDefaultUrl() {
        var c = launch(null);
        assertEquals(ASKED, next(c));
        deny(c, 4101);
        // Denial still opens the web app at the default address.
        assertEquals(HOME, next(c));

        shadowOf(getApplication()).grantPermissions(FINE);
        c = launch(null);
        assertEquals(HOME, next(c));
        // With fine location already granted, no request is made and nothing follows the web-app
        // start.
        assertNull(next(c));
    }

    @Test
    public void laterPlainLaunchAsksOnlyWhenRationaleIsDue() {
        // The first launch asks and is refused.
        deny(launch(null), 4101);
        // A later plain launch skips the request while no rationale is due.
        assertEquals(HOME, next(launch(null)));
        shadowOf(getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        // Once the system says a rationale should show, the same request is made again.
        assertEquals(ASKED, next(launch(null)));
    }

    @Test
    public void smAskLocationOpensSettingsFirstUnlessTheyFail() {
        var c = launch(ASK);
        assertEquals(ASKED, next(c));
        deny(c, 4101);
        // After denial with sm-ask=location, the app's own details screen opens.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:in.telsaza.market", next(c));
        // Recreating the activity, as on return from settings, then opens the asked address with
        // its query.
        assertEquals(ASK, next(c.recreate()));

        // Other sm-ask values go straight to the web app.
        assertEquals(HOME + "?sm-ask=camera", next(launch(HOME + "?sm-ask=camera")));

        shadowOf(getApplication()).grantPermissions(FINE);
        shadowOf(getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        c = launch(ASK);
        // Permission granted but location switched off leads to the location source screen.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS null", next(c));
        assertEquals(ASK, next(c.pause().stop().restart()));
        // checkActivities makes starts of unresolvable activities fail, so the settings screen
        // cannot open and the launcher falls through to the web app.
        shadowOf(getApplication()).checkActivities(true);
        assertEquals(ASK, next(launch(ASK)));
    }

    @Test
    public void recreationWhileAwaitingTheResultAsksNoMore() {
        var c = launch(null);
        assertEquals(ASKED, next(c));
        // Recreation while the request is pending starts nothing new.
        assertNull(next(c.recreate()));
        deny(c, 4102);
        // A result for another request code is ignored.
        assertNull(next(c));
        deny(c, 4101);
        assertEquals(HOME, next(c));
        deny(c, 4101);
        // A second result for the same code starts nothing more.
        assertNull(next(c));
    }

    private static Bundle send(IBinder binder, String command) throws Exception {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeString(command);
        // The command string must precede the Bundle, the order in which the service reads them.
        data.writeBundle(new Bundle());
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        // Writing left the reply's position at its end, so it must be rewound before reading.
        reply.setDataPosition(0);
        return reply.readBundle();
    }

    @Test
    public void delegationServiceAnswersTheBrowsersLocationCommands() throws Exception {
        IBinder binder = Robolectric.buildService(DelegationService.class).create().get().onBind(
                new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE"));
        assertFalse(send(binder, "checkAndroidLocationPermission").getBoolean("locationPermission"));
        // Coarse permission alone is enough to turn the answer to true.
        shadowOf(getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        assertTrue(send(binder, "checkAndroidLocationPermission").getBoolean("locationPermission"));

        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(12.5);
        location.setLongitude(77.5);
        shadowOf(getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        Bundle answer = send(binder, "startLocation");
        // A network fix is answered as latitude and longitude; the two doubles concatenate to
        // "12.5 77.5".
        assertEquals("12.5 77.5", answer.getDouble("latitude") + " " + answer.getDouble("longitude"));
    }
}
