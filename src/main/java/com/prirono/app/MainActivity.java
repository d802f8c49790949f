/*
 * Registers the app's seven platform plugins on the Flutter engine, after the base
 * AudioServiceActivity has done its own engine setup.
 */
package com.prirono.app;

import com.ryanheise.audioservice.AudioServiceActivity;

import unnamed.Engine;
import unnamed.PluginSet;

public final class MainActivity extends AudioServiceActivity {
    @Override
    public void configureFlutterEngine(Engine flutterEngine) {
        // Must run first so the base class's engine setup is kept and comes before the added
        // plugins.
        super.configureFlutterEngine(flutterEngine);
        PluginSet plugins = flutterEngine.plugins;
        plugins.add(new MediaLibraryPlugin());
        plugins.add(new PermissionsPlugin());
        plugins.add(new AudioOutputPlugin());
        plugins.add(new MulticastLockPlugin());
        plugins.add(new RemoteSessionPlugin());
        plugins.add(new ListeningPlugin());
        plugins.add(new ApkInstallerPlugin());
    }
}
