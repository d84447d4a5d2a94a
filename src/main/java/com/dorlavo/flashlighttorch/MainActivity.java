/*
 * Shows three tappable images for the torch, SOS and lock switches, keeps their state in Boolean
 * fields mirrored to the private "FLASHLIGHT" preferences, and starts or stops
 * BackgroundFlashlight to match. Every change goes through storeData, which commits LIGHT, SOS and
 * LOCK and then repaints the three images, so the service, which reads the same keys when it
 * starts, sees the new flags. onCreate restores the flags and restarts the service if the light
 * was left on. onStop and onDestroy stop it unless the lock flag is set, so an unlocked torch goes
 * out when the screen is left.
 */
package com.dorlavo.flashlighttorch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    private ImageView lightBitmap,lockBitmap,sosBitmap;
    private TextView lightStatus;
    /**
     * These keys and the file name must match the literal strings BackgroundFlashlight reads, or
     * the service sees only its defaults.
     */
    private String LIGHT="LIGHT",SOS="SOS",LOCK="LOCK";
    Boolean isLock = false;
    Boolean isSos = false;
    Boolean isLight = false;
    private String FLASHLIGHT = "FLASHLIGHT";
    /**
     * Holds the three labels that get the custom font; the order matters only to the loop that
     * applies it.
     */
    TextView[] textViewArray = new TextView[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        lightBitmap=findViewById(R.id.light_image);
        lockBitmap=findViewById(R.id.lock_img);
        sosBitmap=findViewById(R.id.sos_img);
        lightStatus = findViewById(R.id.light_status);
        textViewArray[0]=findViewById(R.id.lock_txt);
        textViewArray[1]=findViewById(R.id.light_status);
        textViewArray[2]=findViewById(R.id.sos_txt);
        Typeface custom_font = Typeface.createFromAsset(getAssets(),  "fonts/lightfont.ttf");
        for (int i = 0; i<3;i++) {
            textViewArray[i].setTypeface(custom_font);
        }
        // Loads the saved flags before deciding whether to relight; with no saved data all three
        // stay false and no service starts.
        restoreData();
        if (isLight){
            Intent intent = new Intent(MainActivity.this, BackgroundFlashlight.class);
            // Repaints the images for the restored flags and commits them before startService,
            // since the service reads the preferences in onStartCommand.
            storeData(isLight,isSos,isLock);
            startService(intent);
        }
    }

    private void setImageDrawable(ImageView imageView, int drawableId){
        imageView.setImageResource(drawableId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The lock flag keeps the torch running in the background. With isLock false and isLight
        // true, the service is stopped and LIGHT is saved as false, so the next onCreate does not
        // relight it; with isLock true, both stay as they are.
        if (!isLock&&isLight){
            Intent intent = new Intent(this,BackgroundFlashlight.class);
            stopService(intent);
            isLight = false;
        }
        storeData(isLight,isSos,isLock);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause also covers the case where the activity is killed before onStop runs.
        storeData(isLight,isSos,isLock);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isLock&&isLight){
            Intent intent = new Intent(this,BackgroundFlashlight.class);
            stopService(intent);
            isLight = false;
        }
        storeData(isLight,isSos,isLock);
    }

    /**
     * Click handler bound to the three images and chosen by view id. Only the light case starts or
     * stops the service; the SOS and LOCK cases only store flags, which the service reads on its
     * next start and which a running blink thread rechecks on each tick.
     */
    public void onToggleClicked(View view) {
        switch (view.getId()) {
            case R.id.sos_img:
                if (isLight){
                    Toast.makeText(MainActivity.this, "Turn Off Light and Enable SOS", Toast.LENGTH_SHORT).show();
                    isSos = true;
                }if (isSos){
                    isSos = false;
                }else {
                    isSos = true;
                }
                storeData(isLight,isSos, isLock);
                break;
            case R.id.lock_img:
                if (isLight){
                    Toast.makeText(MainActivity.this, "Turn Off Light and Enable LOCK", Toast.LENGTH_SHORT).show();
                    isLock = true;
                }
                if (isLock){
                    isLock = false;
                }else {
                    isLock = true;
                }
                storeData(isLight,isSos, isLock);
                break;
            case R.id.light_image:
                if (isLight){
                    isLight = false;
                    Intent intent = new Intent(MainActivity.this, BackgroundFlashlight.class);
                    // Flags are committed before stopService here, and before startService below,
                    // so the service never reads stale values.
                    storeData(isLight,isSos,isLock);
                    stopService(intent);
                    lightStatus.setText("Flashlight : OFF");
                }else{
                    isLight = true;
                    Intent intent = new Intent(MainActivity.this, BackgroundFlashlight.class);
                    storeData(isLight,isSos,isLock);
                    startService(intent);
                    lightStatus.setText("Flashlight : ON");
                }
        }
    }

    /**
     * Each default is the field's current value, false on a new activity, so a key that was never
     * written keeps its mode off.
     */
    private void restoreData(){
        SharedPreferences sharedPreferences= getSharedPreferences(FLASHLIGHT,MODE_PRIVATE);
        if (sharedPreferences!=null){
            isSos =sharedPreferences.getBoolean(SOS, isSos);
            isLight=sharedPreferences.getBoolean(LIGHT,isLight);
            isLock=sharedPreferences.getBoolean(LOCK,isLock);
        }

    }
    /**
     * The Boolean fields are unboxed at each call, so they must not be null.
     */
    private void storeData(boolean light, boolean sos, boolean lock){
        SharedPreferences sharedPreferences= getSharedPreferences(FLASHLIGHT,MODE_PRIVATE);
        if (sharedPreferences!=null){
            SharedPreferences.Editor editor= sharedPreferences.edit();
            editor.putBoolean(LIGHT,light);
            editor.putBoolean(SOS,sos);
            editor.putBoolean(LOCK,lock);
            // commit writes synchronously, so a service started right after this call reads the
            // new values.
            editor.commit();
        }
        // The eight branches cover every combination of the three flags, and each image shows
        // light_on exactly when its flag is true. For example, light false, sos true and lock
        // false light only sosBitmap.
        if (light&&sos&&lock){
            setImageDrawable(lightBitmap,R.drawable.light_on);
            setImageDrawable(sosBitmap,R.drawable.light_on);
            setImageDrawable(lockBitmap,R.drawable.light_on);
        }else if (!light&&sos&&lock){
            setImageDrawable(lightBitmap,R.drawable.light_off);
            setImageDrawable(sosBitmap,R.drawable.light_on);
            setImageDrawable(lockBitmap,R.drawable.light_on);
        }else if (light&&!sos&&lock){
            setImageDrawable(lightBitmap,R.drawable.light_on);
            setImageDrawable(sosBitmap,R.drawable.light_off);
            setImageDrawable(lockBitmap,R.drawable.light_on);
        }else if(light&&sos&&!lock){
            setImageDrawable(lightBitmap,R.drawable.light_on);
            setImageDrawable(sosBitmap,R.drawable.light_on);
            setImageDrawable(lockBitmap, R.drawable.light_off);
        }else if(!light&&!sos&&lock) {
            setImageDrawable(lightBitmap, R.drawable.light_off);
            setImageDrawable(sosBitmap, R.drawable.light_off);
            setImageDrawable(lockBitmap, R.drawable.light_on);
        }else if (light&&!sos&&!lock) {
            setImageDrawable(lightBitmap, R.drawable.light_on);
            setImageDrawable(sosBitmap, R.drawable.light_off);
            setImageDrawable(lockBitmap, R.drawable.light_off);
        }else if(!light&&sos&&!lock) {
            setImageDrawable(lightBitmap, R.drawable.light_off);
            setImageDrawable(sosBitmap, R.drawable.light_on);
            setImageDrawable(lockBitmap, R.drawable.light_off);
        }else if(!light&&!sos&&!lock) {
            setImageDrawable(lightBitmap, R.drawable.light_off);
            setImageDrawable(sosBitmap, R.drawable.light_off);
            setImageDrawable(lockBitmap, R.drawable.light_off);
        }
    }

}
