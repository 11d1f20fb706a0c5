/*
 * Listens for hardware key presses as an accessibility service and, while the start screen is
 * active, turns two specific key/scan-code pairs into a "scaner"/"OK" request through
 * Jon.fragmentStartStreaming. onServiceConnected must run first: it asks the system for key-event
 * filtering, and without that onKeyEvent is never called. Key events are never consumed, so the
 * foreground app still receives them. A static helper reads the secure accessibility settings to
 * tell whether a given service class is enabled.
 */
package com.melrinex.software.sfrphone.scanprinter.device;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.melrinex.software.sfrphone.MainActivity;
import com.melrinex.software.sfrphone.filesdop.Jon;

public class ButtonAccessibilityService extends AccessibilityService {

    private static final String TAG = "ButtonAccessibility";

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG, "Accessibility service connected");
        

        // Only click events are requested as accessibility events. FLAG_REQUEST_FILTER_KEY_EVENTS
        // is the flag that makes the system route key presses to onKeyEvent.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.DEFAULT;
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        
        setServiceInfo(info);
    }

    /**
     * The click events requested above arrive here and are ignored; all handling happens in
     * onKeyEvent.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "Service interrupted");
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        

        // Logs every key event, both down and up, together with its scan code.
        Log.e("ButtonAccessibility "+ Jon.logWithLineNumber() + ": ", "Key DOWN: " + keyCode+ ", ScanCode: " + event.getScanCode());

        if (action == KeyEvent.ACTION_DOWN)
        {
            // The comparison is exact and case-sensitive, so key presses on any other screen are
            // ignored.
            if(MainActivity.ACTIVFRAGMENTTAG.equals("StartFragment"))
            {
                // Key code and scan code must match as a pair: DPAD_UP needs scan code 54 and
                // DPAD_DOWN needs 55. DPAD_UP arriving with scan code 55, for example, does
                // nothing.
                if((keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getScanCode() == 54) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getScanCode() == 55))
                {
                    Jon.fragmentStartStreaming("scaner", "OK");
                }
            }
        }
        
        // Returning false on both down and up leaves the event unconsumed, so it still reaches the
        // app.
        return false;
    }

    /**
     * Проверить, включен ли сервис в настройках специальных возможностей.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> serviceClass) {
        // When there is no manager the answer is false; otherwise the result comes entirely from
        // the settings check.
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am == null) return false;
        
        return isAccessibilityServiceEnabledLegacy(context, serviceClass);
    }

    private static boolean isAccessibilityServiceEnabledLegacy(Context context, Class<?> serviceClass) {
        // The flattened component name has the form "package/class" and is the text searched for
        // in the enabled-services list.
        String service = new ComponentName(context, serviceClass).flattenToString();
        try {
            int accessibilityEnabled = Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            
            // The global accessibility switch must be 1. A missing setting throws
            // SettingNotFoundException, which is logged and ends in false.
            if (accessibilityEnabled == 1) {
                String settingValue = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                
                if (settingValue != null) {
                    // The search is a case-insensitive substring match against the list string
                    // held in the settings.
                    return settingValue.toLowerCase().contains(service.toLowerCase());
                }
            }
        } catch (Settings.SettingNotFoundException e) {
            Log.e("Accessibility", "Error reading settings", e);
        }
        return false;
    }
}
