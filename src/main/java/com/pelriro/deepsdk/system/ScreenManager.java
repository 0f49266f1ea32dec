/*
 * Reads and writes the system screen-brightness setting through DeepSDK's application context,
 * converting between the setting's 0–255 scale and percent with integer arithmetic.
 */
package com.pelriro.deepsdk.system;

import android.provider.Settings;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.common.Singleton;

public class ScreenManager {

    public static final String TAG = ScreenManager.class.getSimpleName();

    private ScreenManager() {
    }

    private static final Singleton<ScreenManager> instanceHolder = new Singleton<ScreenManager>() {
        @Override
        protected ScreenManager create() {
            return new ScreenManager();
        }
    };

    public static ScreenManager getInstance() {
        return instanceHolder.get();
    }

    private int getScreenBrightness(){
        // -1 is returned when the setting is absent.
        int value = -1;
        try {
            value = Settings.System.getInt(DeepSDK.getInstance().getApplicationContext().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }

    private int getBrightnessPercent(){
        // Integer math truncates: a stored 128 gives 12800 / 255 = 50, and the -1 fallback gives
        // 0.
        return getScreenBrightness() * 100 / 255;
    }

    private void setBrightnessPercent(int brightness){
        // 50 percent writes 50 * 255 / 100 = 127. Writing system settings needs the WRITE_SETTINGS
        // permission.
        Settings.System.putInt(DeepSDK.getInstance().getApplicationContext().getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, brightness * 255 / 100);
    }

    private void adjustBrightness(boolean add){
        Settings.System.putInt(DeepSDK.getInstance().getApplicationContext().getContentResolver(),Settings.System.SCREEN_BRIGHTNESS, getScreenBrightness() + (add ? 1:-1));
    }

}
