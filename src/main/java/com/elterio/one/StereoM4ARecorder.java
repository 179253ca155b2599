/*
 * Records the default or a chosen input device to an AAC .m4a file through MediaRecorder, and
 * posts elapsed-time and level updates to optional callbacks on the main thread. startRecording
 * builds and starts the recorder, then starts two self-rescheduling runnables on main-looper
 * handlers: a 100 ms timer and a 16 ms level poller. pauseRecording and resumeRecording stop and
 * restart both loops and bank elapsed time, so the reported duration leaves out paused spans.
 * stopRecording, and cleanup after a failed start, release the recorder, undo Bluetooth SCO if
 * this instance turned it on, and reset the timing and pause flags.
 */
package com.elterio.one;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StereoM4ARecorder {
    private static final String TAG = "StereoM4ARecorder";
    
    private final Context context;
    private final AudioManager audioManager;
    private final File outputFile;
    /**
     * Set when startRecording builds the recorder and cleared by stopRecording or cleanup; several
     * methods treat null as no active recording.
     */
    private MediaRecorder mediaRecorder;
    private AudioLevelCallback levelCallback;
    private RecordingTimerCallback timerCallback;
    private Handler levelHandler;
    private Handler timerHandler;
    private Runnable levelRunnable;
    private Runnable timerRunnable;
    /**
     * Records whether SCO was already on before setupBluetoothSco, so cleanupBluetoothSco leaves
     * alone a link it did not start.
     */
    private boolean wasBluetoothScoOn = false;
    private boolean isBluetoothDevice = false;
    private boolean isMonitoring = false;
    /**
     * elapsedRealtime at the latest start or resume; 0 means timing has not begun, which
     * getCurrentRecordingTime reports as 0.
     */
    private long startTime = 0;
    /**
     * Milliseconds recorded before the latest pause, summed across all pauses.
     */
    private long bankedDuration = 0;
    private boolean isPaused = false;
    private boolean isTimerRunning = false;
    
    public interface AudioLevelCallback {
        /**
         * Levels are dBFS clamped to -60..0 and are delivered on the main thread.
         */
        void onAudioLevel(double currentLevel, double peakLevel);
    }
    
    public interface RecordingTimerCallback {
        /**
         * Called about every 100 ms on the main thread with the total recorded time, pauses
         * excluded.
         */
        void onTimeUpdate(long elapsedMillis);
    }
    
    public StereoM4ARecorder(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Both handlers use the main looper, so the timer and level loops, and the callbacks they
        // invoke, run on the UI thread.
        this.levelHandler = new Handler(Looper.getMainLooper());
        this.timerHandler = new Handler(Looper.getMainLooper());
        
        // Generate filename with current timestamp
        String timestamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date());
        // getExternalFilesDir can return null; File(null, name) then acts as a bare relative
        // filename.
        File dir = context.getExternalFilesDir(null);
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // The name is fixed at construction, so every recording made through one instance targets
        // the same path.
        this.outputFile = new File(dir, timestamp + ".m4a");
    }
    
    public void setAudioLevelCallback(AudioLevelCallback callback) {
        this.levelCallback = callback;
    }
    
    public void setRecordingTimerCallback(RecordingTimerCallback callback) {
        this.timerCallback = callback;
    }
    
    public void startRecording(Integer audioDeviceId) {
        Log.i(TAG, "startRecording...................");

        try {
            AudioDeviceInfo selectedDevice = null;
            // With no id no preferred device is set; an id that matches no current input leaves
            // selectedDevice null with the same result.
            if (audioDeviceId != null) {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                for (AudioDeviceInfo device : devices) {
                    // Unboxes the Integer for the comparison; isBluetoothDevice is set only from
                    // the matched device.
                    if (device.getId() == audioDeviceId) {
                        selectedDevice = device;
                        isBluetoothDevice = isBluetoothDevice(device);
                        Log.i(TAG, "Selected device ID: " + audioDeviceId + ", Type: " + device.getType() + ", Is Bluetooth: " + isBluetoothDevice);
                        break;
                    }
                }
            }
            
            // Setup Bluetooth SCO if needed
            if (isBluetoothDevice) {
                // Called before the recorder is built; it can block the calling thread for about
                // one second.
                setupBluetoothSco();
            }
            
            mediaRecorder = new MediaRecorder();
            
            // Use different audio sources based on device type
            if (isBluetoothDevice) {
                // For Bluetooth devices, try VOICE_COMMUNICATION first
                try {
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                    Log.i(TAG, "Using VOICE_COMMUNICATION source for Bluetooth");
                } catch (Exception e) {
                    Log.w(TAG, "VOICE_COMMUNICATION failed, trying MIC", e);
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                }
            } else {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            
            // MediaRecorder requires this order: audio source, then output format, then encoder,
            // channels, rates and output file, then prepare and start.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            
            // Bluetooth devices record in mono, all others in stereo
            if (isBluetoothDevice) {
                mediaRecorder.setAudioChannels(1);
                Log.i(TAG, "Using mono recording for Bluetooth device");
            } else {
                mediaRecorder.setAudioChannels(2);
            }
            
            // 128 kbit/s AAC at 44.1 kHz, used for both mono and stereo.
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            
            if (selectedDevice != null) {
                // Routes capture to the chosen input instead of the system default.
                mediaRecorder.setPreferredDevice(selectedDevice);
                Log.i(TAG, "Set preferred device: " + selectedDevice.getProductName());
            }
            
            mediaRecorder.prepare();
            mediaRecorder.start();
            
            // Both loops start only after start succeeds; startRecordingTimer also sets startTime
            // here.
            startAudioLevelMonitoring();
            startRecordingTimer();
            
            Log.i(TAG, "Recording started successfully");
            
        } catch (IOException e) {
            Log.e(TAG, "Failed to start recording", e);
            cleanup();
        } catch (SecurityException e) {
            Log.e(TAG, "Security exception - missing permissions", e);
            cleanup();
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error starting recording", e);
            cleanup();
        }
    }
    
    public void stopRecording() {
        Log.i(TAG, "Stopping recording...");
        
        // Loops stop first so no tick reads the recorder after it is released.
        stopAudioLevelMonitoring();
        stopRecordingTimer();
        
        if (mediaRecorder != null) {
            try {
                // stop throws RuntimeException when no valid audio was captured, for example right
                // after start; release still runs afterwards.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "Error stopping recorder", e);
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        
        // Checked before the flag reset below, which would otherwise skip SCO cleanup.
        if (isBluetoothDevice) {
            cleanupBluetoothSco();
        }
        
        // Reset all state variables
        isBluetoothDevice = false;
        startTime = 0;
        bankedDuration = 0;
        isPaused = false;
        isTimerRunning = false;
    }
    
    /**
     * Elapsed time is banked here. Example: 5 s of recording followed by pause gives
     * bankedDuration = 5000.
     */
    public void pauseRecording() {
        // Ignored when nothing is recording or it is already paused, so repeated pauses never bank
        // time twice.
        if (mediaRecorder != null && !isPaused) {
            Log.i(TAG, "Pausing recording");
            mediaRecorder.pause();
            isPaused = true;
            // stopRecordingTimer leaves startTime intact, so the banking below measures from the
            // latest start or resume.
            stopRecordingTimer();
            stopAudioLevelMonitoring();
            // Bank the time recorded so far
            if (startTime > 0) {
                // Example: started at elapsed 10000, paused at 15000, adds 5000; resume then sets
                // a fresh startTime.
                bankedDuration += SystemClock.elapsedRealtime() - startTime;
            }
        }
    }
    
    public void resumeRecording() {
        if (mediaRecorder != null && isPaused) {
            Log.i(TAG, "Resuming recording");
            mediaRecorder.resume();
            isPaused = false;
            // startRecordingTimer sets it again a moment later; either way counting resumes from
            // now, not from the pause.
            startTime = SystemClock.elapsedRealtime();
            startRecordingTimer();
            // Creates a fresh level runnable, so the peak hold restarts at -60.
            startAudioLevelMonitoring();
        }
    }
    
    public String getOutputPath() {
        return outputFile.getAbsolutePath();
    }
    
    /**
     * Example: bankedDuration 5000 and resumed 3000 ms ago gives 8000; while paused it returns
     * 5000.
     */
    public long getCurrentRecordingTime() {
        if (startTime == 0) {  // Not yet started
            return 0;
        }
        if (isPaused) {
            return bankedDuration;
        }
        return bankedDuration + (SystemClock.elapsedRealtime() - startTime);
    }
    
    public boolean isCurrentlyRecording() {
        // Also true in the short window between creating the recorder and starting it.
        return mediaRecorder != null && !isPaused;
    }
    
    public boolean isCurrentlyPaused() {
        return isPaused;
    }
    
    private void startRecordingTimer() {
        startTime = SystemClock.elapsedRealtime();
        isTimerRunning = true;
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked on each tick so a stop that races with an already posted run sends no
                // late update.
                if (isTimerRunning && timerCallback != null) {
                    long currentTime = getCurrentRecordingTime();
                    timerCallback.onTimeUpdate(currentTime);
                }
                if (isTimerRunning) {
                    // Reschedules itself every 100 ms until isTimerRunning is cleared.
                    timerHandler.postDelayed(this, 100);
                }
            }
        };
        timerHandler.post(timerRunnable);
    }
    
    private void stopRecordingTimer() {
        isTimerRunning = false;
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
    }
    
    private void startAudioLevelMonitoring() {
        // Keeps a second call from running two pollers at once; stopAudioLevelMonitoring clears
        // isMonitoring to allow a restart.
        if (isMonitoring || mediaRecorder == null) return;
        
        isMonitoring = true;
        levelRunnable = new Runnable() {
            // Peak and sample count belong to this runnable instance, so each start or resume
            // begins with a peak of -60.
            private double peakLevel = -60;
            private int sampleCount = 0;
            private static final int PEAK_RESET_INTERVAL = 10;
            
            @Override
            public void run() {
                if (mediaRecorder != null && isMonitoring) {
                    try {
                        // getMaxAmplitude returns the largest amplitude since its previous call,
                        // so each tick reflects only the last interval.
                        int amplitude = mediaRecorder.getMaxAmplitude();
                        // Converts against full scale 32767: 32767 gives 0 dB, 3277 about -20 dB,
                        // and 0 the -60 floor.
                        double level = amplitude > 0 ? 
                            20 * Math.log10(amplitude / 32767.0) : -60;
                        // Keeps the value within -60..0 even for amplitudes outside the expected
                        // range.
                        level = Math.max(-60, Math.min(0, level));
                        
                        peakLevel = Math.max(peakLevel, level);
                        sampleCount++;
                        
                        if (levelCallback != null) {
                            levelCallback.onAudioLevel(level, peakLevel);
                        }
                        
                        // The peak holds for 10 ticks, about 160 ms at 16 ms each, then restarts
                        // from the current level.
                        if (sampleCount >= PEAK_RESET_INTERVAL) {
                            peakLevel = level;
                            sampleCount = 0;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting audio level", e);
                    }
                    
                    if (isMonitoring) {
                        // A 16 ms delay gives roughly one update per 60 Hz frame.
                        levelHandler.postDelayed(this, 16);
                    }
                }
            }
        };
        
        levelHandler.post(levelRunnable);
    }
    
    private void stopAudioLevelMonitoring() {
        isMonitoring = false;
        if (levelHandler != null && levelRunnable != null) {
            levelHandler.removeCallbacks(levelRunnable);
        }
    }
    
    private boolean isBluetoothDevice(AudioDeviceInfo device) {
        int type = device.getType();
        // A2DP and, from Android 12, BLE headset types count as Bluetooth too, so they also get
        // SCO setup and mono recording.
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
               type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
               (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && 
                type == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }
    
    private void setupBluetoothSco() {
        Log.i(TAG, "Setting up Bluetooth SCO...");
        try {
            // Save the current state to avoid interfering with existing connections
            wasBluetoothScoOn = audioManager.isBluetoothScoOn();
            
            // Only start SCO if it's not already on
            if (!audioManager.isBluetoothScoOn()) {
                // startBluetoothSco is asynchronous; the fixed one-second sleep below is the only
                // wait for the link, and the log then shows whether it came up.
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                
                // Give it a moment to connect
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for callers; setup continues either way.
                    Thread.currentThread().interrupt();
                }
                
                Log.i(TAG, "Bluetooth SCO started, isOn: " + audioManager.isBluetoothScoOn());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to setup Bluetooth SCO", e);
        }
    }
    
    private void cleanupBluetoothSco() {
        Log.i(TAG, "Cleaning up Bluetooth SCO...");
        try {
            // Only stop SCO if we started it and it was originally off
            if (!wasBluetoothScoOn && audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                Log.i(TAG, "Bluetooth SCO stopped");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error cleaning up Bluetooth SCO", e);
        }
    }
    
    /**
     * Failure path for startRecording: unlike stopRecording it skips stop, since the recorder may
     * never have started, and goes straight to release.
     */
    private void cleanup() {
        stopRecordingTimer();
        stopAudioLevelMonitoring();
        
        if (mediaRecorder != null) {
            try {
                mediaRecorder.release();
            } catch (Exception e) {
                Log.e(TAG, "Error releasing MediaRecorder", e);
            }
            mediaRecorder = null;
        }
        
        // Checked before the flag reset below so SCO is undone for a Bluetooth start that failed.
        if (isBluetoothDevice) {
            cleanupBluetoothSco();
        }
        
        // Reset all state variables
        startTime = 0;
        bankedDuration = 0;
        isPaused = false;
        isTimerRunning = false;
        isBluetoothDevice = false;
    }
}
