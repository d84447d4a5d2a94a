/*
 * Drives the camera flash as a torch from a started service, taking its mode from the private
 * "FLASHLIGHT" preferences that the activity writes just before starting it. onStartCommand reads
 * the LIGHT, SOS and LOCK flags, opens the camera once, and either lights it steadily or starts a
 * thread that blinks it. turnOn and turnOff share the camera and parameters fields and are
 * synchronized, so the blink thread and the service callbacks change the flash mode one at a time.
 * stopService and onDestroy switch the flash off, release the camera and clear the SOS flag, which
 * is how a running blink thread learns to finish.
 */
package com.dorlavo.flashlighttorch;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.IBinder;
import android.widget.Toast;

public class BackgroundFlashlight extends Service {
    private Camera camera;
    private boolean isFlashOn = false;
    private boolean isSosOn = false;
    private boolean isLockOn= false;
    Context context;
    PackageManager packageManager;
    Camera.Parameters parameters;
    Thread sosThread;
    private boolean on= false;

    @Override
    public void onCreate() {
        context = this.getApplicationContext();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        packageManager = context.getPackageManager();
        // Without a flash there is nothing to drive, so the service shows a toast and returns
        // START_NOT_STICKY, which tells the system not to recreate it.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
            Toast.makeText(getApplicationContext(), "Your device doesn't have camera!", Toast.LENGTH_LONG).show();
            return START_NOT_STICKY;
        }

        SharedPreferences sharedPreferences=getSharedPreferences("FLASHLIGHT",Context.MODE_PRIVATE);
        if (sharedPreferences!=null){
            // Each default is the field's current value, which is false on a fresh service, so
            // missing keys leave a mode off.
            isFlashOn=sharedPreferences.getBoolean("LIGHT",isFlashOn);
            isSosOn=sharedPreferences.getBoolean("SOS",isSosOn);
            isLockOn=sharedPreferences.getBoolean("LOCK",isLockOn);
           if (!isFlashOn){
               stopSelf();
           }
        }
        // The whole setup, blink thread included, runs only while no camera is held, so a repeat
        // start never opens a second camera or a second blink thread.
        if (camera == null) {
            try {
                camera = Camera.open();
                parameters = camera.getParameters();
            } catch (Exception e) {
                // If opening fails, camera stays null, turnOn and turnOff do nothing, and the next
                // start tries to open it again.
                e.printStackTrace();
            }
           if (isSosOn){
               sosThread = new Thread() {
                   @Override
                   public void run() {
                       // Even ticks light the flash and odd ticks darken it, so with a 500 ms
                       // sleep one on-off cycle takes about a second.
                       int i = 0;
                       long delayMillis = 500;
                       while (isSosOn) {
                           if (i % 2 == 0) {turnOn();
                           } else {turnOff();}
                           // The flag is re-read on every tick, so a SOS=false written by
                           // stopService or by the activity ends the loop within one tick.
                           SharedPreferences sharedPreferences=context.getSharedPreferences("FLASHLIGHT",Context.MODE_PRIVATE);
                           if (sharedPreferences!=null){
                               isSosOn=sharedPreferences.getBoolean("SOS",false);
                           }
                           i++;
                           try {
                               Thread.sleep(delayMillis);
                           } catch (InterruptedException e) {
                               e.printStackTrace();
                           }
                       }
                       // After blinking stops, the flash is left lit or dark according to
                       // isFlashOn, which is set true below and cleared by stopService.
                       if (isFlashOn){
                           turnOn();
                       }else {
                           turnOff();
                       }
                   }
               };
               sosThread.start();
           }else {
                turnOn();
           }
            isFlashOn = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Acts only when the mode is currently OFF, so calling it while the torch is lit changes
     * nothing.
     */
    public synchronized void turnOn(){
        if (camera != null && parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)){
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

/**
 * Mirror of turnOn: acts only when the mode is currently TORCH, so a second call does nothing.
 */
public synchronized void turnOff(){
    if (camera != null && parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        camera.stopPreview();
    }
}

    /**
     * Overrides Context.stopService on the service itself and is also called from onDestroy. The
     * camera is released only when the flash is in torch mode.
     */
    @Override
    public boolean stopService(Intent intent) {
        if (isFlashOn) {
        if (camera != null && parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            camera.stopPreview();
            camera.release();
            parameters = null;
            camera = null;

        }
        isFlashOn = false;
    }
        SharedPreferences sharedPreferences=context.getSharedPreferences("FLASHLIGHT",Context.MODE_PRIVATE);
        if (sharedPreferences!=null){
            // commit writes synchronously, so the blink thread reads false on its next tick.
            sharedPreferences.edit().putBoolean("SOS",false).commit();
        }
        return super.stopService(intent);
    }

    @Override
    public synchronized void onDestroy() {
        if (isFlashOn) {
            if (camera != null && parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
            }
            // Released in an SOS off tick too; the lock keeps the blink thread out meanwhile.
            if (camera != null) {
                camera.release();
                parameters = null;
                camera = null;
            }
            isFlashOn = false;
            this.stopSelf();
        }
        stopService(new Intent(this, BackgroundFlashlight.class));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
