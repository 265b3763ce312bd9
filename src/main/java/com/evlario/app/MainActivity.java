/*
 * Starts Capacitor's bridge activity, registering EvlarioUpdaterPlugin before super.onCreate so
 * the bridge is created with it.
 */
package com.evlario.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(EvlarioUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
