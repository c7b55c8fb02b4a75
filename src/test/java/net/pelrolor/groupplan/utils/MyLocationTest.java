/*
 * Tests how MyLocation picks a position and when it prompts for GPS, using Robolectric's location
 * manager shadow set up for each case. The providers' enabled state and last known fixes are set
 * first. locate then starts MyLocation with a callback that records every report along with its
 * showDialog flag, and firstReport waits for the first of them. One test checks that the main
 * screen prompts for GPS, one checks the fallback rules with a 1 ms back time, and one checks a
 * live fix.
 */
package net.pelrolor.groupplan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.pelrolor.groupplan.GroupSessionTestBase;
import net.pelrolor.groupplan.MainActivity;
import net.pelrolor.groupplan.app.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MyLocationTest extends GroupSessionTestBase {

    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NET = LocationManager.NETWORK_PROVIDER;

    /**
     * MyLocation's callback adds reports while the test polls the list, so a copy-on-write list
     * lets both sides use it without locking.
     */
    private final List<Object[]> reported = new CopyOnWriteArrayList<>();

    private static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(String provider, double latitude, long time) {
        Location l = new Location(provider);
        l.setLatitude(latitude);
        // Longitude is fixed; fixes are told apart by latitude and time alone.
        l.setLongitude(10);
        l.setTime(time);
        return l;
    }

    /** The providers' state and last known fixes (null for none). */
    private static void providers(boolean gpsOn, Location gpsFix, boolean netOn, Location netFix) {
        ShadowLocationManager lm = locationManager();
        lm.setProviderEnabled(GPS, gpsOn);
        lm.setProviderEnabled(NET, netOn);
        lm.setLastKnownLocation(GPS, gpsFix);
        lm.setLastKnownLocation(NET, netFix);
    }

    /** Asks MyLocation for a fix, falling back after backTime ms, and waits for its first report. */
    private MyLocation locate(long backTime) {
        // Cleared so that firstReport sees only this call's reports.
        reported.clear();
        MyLocation loc = new MyLocation();
        loc.getLocation(RuntimeEnvironment.getApplication(), new MyLocation.LocationResult() {
            @Override
            public void gotLocation(Location location, boolean showDialog) {
                reported.add(new Object[] {location, showDialog});
            }
        }, backTime);
        return loc;
    }

    private Object[] firstReport() {
        waitFor(() -> !reported.isEmpty());
        return reported.get(0);
    }

    private Location fallback() {
        // A 1 ms back time makes MyLocation fall back to the last known fixes almost at once.
        locate(1);
        return (Location) firstReport()[0];
    }

    @Test
    public void gpsOffPromptsAndYesOpensTheLocationSettings() {
        // GPS is off but network is on, with no fixes on either provider.
        providers(false, null, true, null);
        String email = uniqueEmail();
        long me = server.addUser(email, "secret1", null, "Yo", 2, 30);
        server.addGroup(me, "Mi+grupo", "Aqui", freshLatitude(), 120);
        MainActivity main = startMain(logIn(email, "secret1"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Activar el GPS?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
        // Yes opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(main).getAction());
    }

    @Test
    public void fallbackReportsTheNewestLastKnownFixAndAsksForGpsOnlyWhenItIsOff() {
        providers(true, fix(GPS, 1, 1000), true, fix(NET, 2, 2000));
        // With both providers on, the newer fix wins: NET at time 2000 beats GPS at 1000, giving
        // latitude 2, and no dialog is asked for.
        assertEquals(2, fallback().getLatitude(), 0);
        assertEquals(false, reported.get(0)[1]);

        providers(true, fix(GPS, 1, 3000), true, fix(NET, 2, 2000));
        // A newer GPS fix, at 3000, wins instead.
        assertEquals(1, fallback().getLatitude(), 0);

        providers(true, fix(GPS, 1, 2000), true, fix(NET, 2, 2000));
        // When both fixes have the same time, the NET fix is reported.
        assertEquals(2, fallback().getLatitude(), 0);

        providers(true, fix(GPS, 1, 1000), false, fix(NET, 2, 2000));
        // A disabled provider's fix is ignored, even when it is newer.
        assertEquals(1, fallback().getLatitude(), 0);

        providers(false, fix(GPS, 1, 3000), true, fix(NET, 2, 2000));
        // With GPS off only the NET fix counts, and the report asks for the GPS dialog.
        assertEquals(2, fallback().getLatitude(), 0);
        assertEquals(true, reported.get(0)[1]);

        providers(true, null, true, null);
        // With no last known fix on either provider, the reported location is null.
        assertNull(fallback());
    }

    @Test
    public void aLiveFixIsReportedOnceAndBecomesTheAppsCoordinates() {
        providers(true, null, true, null);
        // Zeroed first, so 41.5 afterwards proves the live fix updated AppController.
        AppController.getInstance().setCoordinates(0, 0);
        locate(300);
        locationManager().simulateLocation(fix(GPS, 41.5, 5000));
        Object[] first = firstReport();
        assertEquals(41.5, ((Location) first[0]).getLatitude(), 0);
        assertEquals(41.5, AppController.getInstance().getLatitude(), 0);
        // Waits past the 300 ms back time, so any fallback report after the live fix would have
        // arrived by now.
        settle(600);
        assertEquals(1, reported.size());
    }
}
