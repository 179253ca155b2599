/*
 * Capacitor host activity that registers the native stereo recorder plugin with the bridge before
 * the bridge starts up.
 */
package com.elterio.one;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register plugins before calling super.onCreate
    registerPlugin(StereoRecorderPlugin.class);
    
    super.onCreate(savedInstanceState);
  }
}
