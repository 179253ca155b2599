/*
 * Recording contract: start, pause, resume, stop, and ask where the output went.
 */
package com.elterio.one;

public interface AudioRecorder {
    void startRecording(Integer audioDeviceId);
    void stopRecording();
    void resumeRecording();
    void pauseRecording();
    String getOutputPath();
}
