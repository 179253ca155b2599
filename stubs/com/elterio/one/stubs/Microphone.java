// Stand-in for the microphone behind MediaRecorder: Robolectric's MediaRecorder keeps its settings
// but always reports amplitude 0 and writes no file. This shadow hands getMaxAmplitude the
// amplitude that the start's file or a test sets, as the microphone would hear it. It writes no
// audio file.
package com.elterio.one.stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private static volatile int amplitude;

    public static void setAmplitude(int value) {
        amplitude = value;
    }

    @Implementation
    protected int getMaxAmplitude() {
        return amplitude;
    }
}
