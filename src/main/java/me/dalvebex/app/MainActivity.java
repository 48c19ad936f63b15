package me.dalvebex.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import me.dalvebex.app.plugin.PlatformChannel;
import me.dalvebex.app.plugin.Preferences;

/** The launcher: hosts the Flutter UI and joins PlatformChannel to its engine. */
public class MainActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user is asked once to let the app out of battery optimization.
        if (!Preferences.hasAskedBatteryOptimize(this)) {
            PowerManager pm = getSystemService(PowerManager.class);
            if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
            }
            Preferences.markAskedBatteryOptimize(this);
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        PlatformChannel.getInstance().init(flutterEngine, this);
    }
}
