/*
 * Robolectric tests drive MainActivity with real view clicks, then check the effects on the shared
 * camera Parameters, the "FLASHLIGHT" preferences, the recorded service starts and stops, and the
 * toasts. Robolectric only records startService calls, so most tests open the launcher screen, tap
 * views, and then run the recorded BackgroundFlashlight themselves through runStartedService. The
 * SOS tests poll the flash mode with awaitFlash, because blinking runs on the service's sosThread.
 * setUp grants the flash feature and sets the flash mode to off before each test.
 */
package com.dorlavo.flashlighttorch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {
    private Application app;
    /**
     * The tests read the keys "LIGHT", "SOS" and "LOCK" from this file to see the state the taps
     * leave behind.
     */
    private SharedPreferences prefs;
    /** Robolectric keeps one Parameters per camera id, so this is what the service's camera sees. */
    private Camera.Parameters flash;
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("FLASHLIGHT", Context.MODE_PRIVATE);
        // Only serviceWithoutFlashUnitRefusesToStart turns this feature off again, to reach the
        // service's refusal path.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        flash = Camera.open().getParameters();
        flash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF); // as a phone's camera starts
    }

    private MainActivity open() {
        // Starting from the launch intent gives the activity CATEGORY_LAUNCHER, which
        // opensFromLauncherWithThemeViewsAndFont checks; setup() then runs create, start and
        // resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return screen.get();
    }

    private void tap(int id) {
        screen.get().findViewById(id).performClick();
    }

    private String status() {
        return ((TextView) screen.get().findViewById(R.id.light_status)).getText().toString();
    }

    /** Runs the service that the app started, as the system would. */
    private ServiceController<BackgroundFlashlight> runStartedService() {
        // This pops the oldest recorded start, or null if the app started nothing, in which case
        // the next line fails with a NullPointerException.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundFlashlight.class.getName(), started.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveService(started, 0)); // declared in the manifest
        // Flags 0 and startId 1 are passed to onStartCommand, as a first start from the system
        // would be.
        return Robolectric.buildService(BackgroundFlashlight.class, started).create().startCommand(0, 1);
    }

    private void awaitFlash(String mode) throws InterruptedException {
        // The limit is 100 sleeps of 20 ms, so a mode has about 2 seconds to appear before the
        // test fails.
        for (int tries = 0; !mode.equals(flash.getFlashMode()); tries++) {
            assertTrue("flash never became " + mode, tries < 100);
            Thread.sleep(20);
        }
    }

    @Test
    public void opensFromLauncherWithThemeViewsAndFont() {
        MainActivity activity = open();
        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Flashlight : OFF", status());
        Typeface font = ((TextView) activity.findViewById(R.id.lock_txt)).getTypeface();
        // The three labels must share one custom Typeface instance, not the platform default.
        assertNotSame(Typeface.DEFAULT, font);
        assertSame(font, ((TextView) activity.findViewById(R.id.sos_txt)).getTypeface());
        assertSame(font, ((TextView) activity.findViewById(R.id.light_status)).getTypeface());
    }

    @Test
    public void lightTapsTurnTorchOnThenOffAndReleaseCamera() {
        open();
        tap(R.id.light_image);
        ServiceController<BackgroundFlashlight> service = runStartedService();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash.getFlashMode());
        assertEquals("Flashlight : ON", status());
        // The private camera is captured now so that its release can still be checked after the
        // service is destroyed.
        Camera camera = ReflectionHelpers.getField(service.get(), "camera");

        tap(R.id.light_image);
        // stopService is only recorded, so destroy() stands in for the system tearing the service
        // down, and the flash and release checks come after it.
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash.getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals("Flashlight : OFF", status());
    }

    @Test
    public void sosBlinksUntilTurnedOffThenLeavesTorchLit() throws InterruptedException {
        open();
        tap(R.id.sos_img);
        assertTrue(prefs.getBoolean("SOS", false));
        tap(R.id.light_image);
        BackgroundFlashlight service = runStartedService().get();
        // Waiting for torch, then off, then torch proves the light is blinking and not just lit.
        awaitFlash(Camera.Parameters.FLASH_MODE_TORCH);
        awaitFlash(Camera.Parameters.FLASH_MODE_OFF);
        awaitFlash(Camera.Parameters.FLASH_MODE_TORCH);

        tap(R.id.sos_img);
        assertFalse(prefs.getBoolean("SOS", true));
        // This waits at most 1.5 s for the blinking thread to notice that SOS was cleared.
        service.sosThread.join(1500);
        assertFalse(service.sosThread.isAlive());
        // Ending SOS while the light is on leaves a steady torch rather than switching it off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash.getFlashMode());
    }

    @Test
    public void lightTappedOffWhileSosBlinksEndsBlinking() throws InterruptedException {
        open();
        tap(R.id.sos_img);
        tap(R.id.light_image);
        ServiceController<BackgroundFlashlight> service = runStartedService();
        awaitFlash(Camera.Parameters.FLASH_MODE_TORCH);
        awaitFlash(Camera.Parameters.FLASH_MODE_OFF); // the stop lands on an off tick
        Camera camera = ReflectionHelpers.getField(service.get(), "camera");

        tap(R.id.light_image);
        // The service is destroyed while the thread may still be blinking, so both the thread and
        // the camera must be wound down by destroy alone.
        service.destroy();
        service.get().sosThread.join(1500);
        assertFalse(service.get().sosThread.isAlive());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash.getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void lockKeepsLightOnAfterScreenStops() {
        open();
        tap(R.id.lock_img);
        tap(R.id.light_image);
        runStartedService();
        // Leaving the screen runs onPause and onStop; with the lock set, no stop request is
        // recorded and LIGHT stays true.
        screen.pause().stop();
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(prefs.getBoolean("LIGHT", false));
    }

    @Test
    public void withoutLockStoppingScreenStopsLight() {
        open();
        tap(R.id.light_image);
        screen.pause().stop();
        // Without the lock, the same screen stop records a stop request and clears LIGHT.
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(prefs.getBoolean("LIGHT", true));
    }

    @Test
    public void sosAndLockAreRefusedWhileLightIsOn() {
        open();
        tap(R.id.light_image);
        // While the light is on, each toggle is refused with its own toast and its preference
        // stays false.
        tap(R.id.sos_img);
        assertEquals("Turn Off Light and Enable SOS", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("SOS", true));
        tap(R.id.lock_img);
        assertEquals("Turn Off Light and Enable LOCK", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("LOCK", true));
    }

    @Test
    public void newScreenRestartsStoredLight() {
        // commit() writes synchronously, so the stored value is in place before the activity reads
        // it on create.
        prefs.edit().putBoolean("LIGHT", true).commit();
        open();
        // No tap happens here, so the start that runs here comes from the activity restoring the
        // stored light.
        runStartedService();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash.getFlashMode());
    }

    @Test
    public void serviceWithoutFlashUnitRefusesToStart() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        Intent intent = new Intent(app, BackgroundFlashlight.class);
        BackgroundFlashlight service = Robolectric.buildService(BackgroundFlashlight.class, intent).create().get();
        // onStartCommand is called directly so that its return value can be checked;
        // START_NOT_STICKY keeps the system from restarting the service.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        assertEquals("Your device doesn't have camera!", ShadowToast.getTextOfLatestToast());
    }
}
