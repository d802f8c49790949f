/*
 * Both lifecycle callbacks are empty, so attaching or detaching this plugin keeps no reference to
 * the binding and changes no state.
 */
package com.prirono.app;

import unnamed.FlutterPlugin;
import unnamed.FlutterPluginBinding;

/** Plugin de la biblioteca multimedia: MainActivity lo añade al engine; no expone ningún canal. */
public final class MediaLibraryPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
