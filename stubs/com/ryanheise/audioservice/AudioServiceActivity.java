/*
 * Each onCreate makes a new engine, and destroy detaches the plugins from it; audio_service's
 * activity instead takes a lasting engine from its plugin.
 */
package com.ryanheise.audioservice;

import android.app.Activity;
import android.os.Bundle;

import unnamed.Engine;

/**
 * Stand-in for audio_service's AudioServiceActivity, a Flutter package that isn't served here:
 * the activity that makes the Flutter engine, lets the app configure it, attaches the
 * activity-aware plugins, hands permission results on and detaches all plugins when destroyed.
 */
public class AudioServiceActivity extends Activity {
    private Engine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new Engine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.plugins.attachToActivity(this);
    }

    /** Where a subclass adds its plugins. */
    public void configureFlutterEngine(Engine flutterEngine) {
    }

    /** The engine, whose messenger the Dart side calls through. */
    public Engine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        flutterEngine.plugins.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.plugins.removeAll();
        super.onDestroy();
    }
}
