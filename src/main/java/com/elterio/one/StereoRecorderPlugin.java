/*
 * Exposes recording and media-file actions to a Capacitor web layer: each @PluginMethod takes a
 * PluginCall from JavaScript and ends it with resolve or reject. Recording requests pass a chain
 * of permission checks and callbacks before startRecordingInternal builds a StereoM4ARecorder;
 * stop, pause, resume and status calls then act on that recorder, held in currentRecorder. Other
 * methods list, rename, delete, share and publish files in the external files directory, pairing
 * "x-elterio.mp4" with "x.m4a". Shared audio comes in through isSharedIntent and
 * processSharedAudioFile, lands in a fixed temp file, and convertAudioToVideo can turn it into a
 * waveform video.
 */
package com.elterio.one;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The aliases declared here are the keys passed to getPermissionState and
 * requestPermissionForAlias below; the second one gives the microphone foreground-service
 * permission as a raw string rather than a Manifest constant.
 */
@CapacitorPlugin(
    name = "StereoRecorderPlugin",
    permissions = {
        @Permission(
            alias = "audio",
            strings = { Manifest.permission.RECORD_AUDIO }
        ),
        @Permission(
            alias = "foregroundMic",
            strings = { "android.permission.FOREGROUND_SERVICE_MICROPHONE" }
        )
    }
)
public class StereoRecorderPlugin extends Plugin {
    
    // The recorder built by the latest startRecordingInternal; each start replaces this reference,
    // and stop, pause, resume, status and path queries all act on it. It stays null until the
    // first start, which those methods treat as the no-recorder case.
    private StereoM4ARecorder currentRecorder;
    private static final String TAG = "StereoRecorderPlugin";
    // Set to true by isSharedIntent when the launching intent carries audio; nothing in this class
    // resets it, so it stays true for the life of this plugin instance.
    private boolean isShared = false;

    // Checks the audio permission first, then the foreground microphone permission on API 35 and
    // above. When one is missing, the call goes to requestPermissionForAlias and control resumes
    // in the named callback, which must match a @PermissionCallback method in this class; this
    // method then returns without resolving.
    @PluginMethod
    public void startRecording(PluginCall call) {
        // Check main audio permission
        if (getPermissionState("audio") != PermissionState.GRANTED) {
            // permissionCallback continues the same chain and may still ask for the second
            // permission before recording starts.
            requestPermissionForAlias("audio", call, "permissionCallback");
            return;
        }
        
        // For Android 15+ (API 35+), also check foreground microphone permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && 
            getPermissionState("foregroundMic") != PermissionState.GRANTED) {
            requestPermissionForAlias("foregroundMic", call, "foregroundPermissionCallback");
            return;
        }
        
        // All permissions granted, start recording
        startRecordingInternal(call);
    }

    // Runs the same permission chain as startRecording but ends by resolving granted: true instead
    // of recording. The "method" field in each result names the method that resolved, so the
    // caller can tell which path finished the check.
    @PluginMethod
    public void checkRequiredPermissions(PluginCall call) {

        Log.d(TAG, "Checking required permissions ...");

        // Check main audio permission
        if (getPermissionState("audio") != PermissionState.GRANTED) {
            Log.d(TAG, "No audio permissions ... request permission now ...");
            requestPermissionForAlias("audio", call, "permissionAudioCheckCallback");
            return;
        }
        
        // For Android 15+ (API 35+), also check foreground microphone permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && 
            getPermissionState("foregroundMic") != PermissionState.GRANTED) {
            requestPermissionForAlias("foregroundMic", call, "foregroundMicPermsCallback");
            return;
        }
        
        // Return success
        JSObject ret = new JSObject();
        ret.put("method", "checkRequiredPermissions");
        ret.put("granted", true);
        call.resolve(ret);

    }

    // Asks only for the foreground microphone permission, with no API level check;
    // permissionAudioCheckCallback calls it directly as the second step of
    // checkRequiredPermissions.
    @PluginMethod
    public void checkForegroundMicPermission(PluginCall call) {
        if (getPermissionState("foregroundMic") != PermissionState.GRANTED) {
            requestPermissionForAlias("foregroundMic", call, "foregroundMicPermsCallback");
        } else {
            // All permissions granted
            JSObject ret = new JSObject();
            ret.put("method", "checkForegroundMicPermission");
            ret.put("granted", true);
            call.resolve(ret);
        }
    }

    // Ends checkRequiredPermissions and checkForegroundMicPermission once the foreground
    // microphone prompt returns; a denial rejects the call.
    @PermissionCallback
    private void foregroundMicPermsCallback(PluginCall call) {
        if (getPermissionState("foregroundMic") == PermissionState.GRANTED) {
            // All permissions granted
            JSObject ret = new JSObject();
            ret.put("method", "foregroundMicPermsCallback");
            ret.put("granted", true);
            call.resolve(ret);
        } else {
            call.reject("Microphone foreground recording permission not granted");
        }
    }


    // Resumes startRecording after the audio prompt. On API 35+ without the foreground permission
    // it requests that permission next, so startRecordingInternal runs only after both are
    // granted; a denied audio permission rejects the call and nothing is recorded.
    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        if (getPermissionState("audio") == PermissionState.GRANTED) {
            // Permission granted now check the Android 15+ permission before starting
            Log.d(TAG, "Audio perms granted ok..");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && 
                getPermissionState("foregroundMic") != PermissionState.GRANTED) {
                requestPermissionForAlias("foregroundMic", call, "foregroundPermissionCallback");
                return;
            }
            startRecordingInternal(call);
        } else {
            call.reject("Permission denied ...");
        }
    }

    // Resumes checkRequiredPermissions after the audio prompt; when the second permission is still
    // needed it hands the call to checkForegroundMicPermission, whose callback then resolves or
    // rejects it.
    @PermissionCallback
    private void permissionAudioCheckCallback(PluginCall call) {
        if (getPermissionState("audio") == PermissionState.GRANTED) {
            Log.d(TAG, "Audio permission was granted ...");
            // Permission granted now check the Android 15+ permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && 
                getPermissionState("foregroundMic") != PermissionState.GRANTED) {
                Log.d(TAG, "Now check Android 15+ permission ...");
                checkForegroundMicPermission(call);
                return;
            }
            Log.d(TAG, "All good ...");
            JSObject ret = new JSObject();
            ret.put("method", "permissionAudioCheckCallback");
            ret.put("granted", true);
            call.resolve(ret);
        } else {
            Log.e(TAG, "Audio permissions were not granted!");
            call.reject("Audio Permissions denied");
        }
    }


    @PermissionCallback
    private void permissionForegroundMicCheckCallback(PluginCall call) {
        if (getPermissionState("foregroundMic") != PermissionState.GRANTED) {
            call.reject("Foreground Mic Permission denied");
        }
    }


    // Last step of the startRecording chain, reached from startRecording or from
    // permissionCallback after the foreground microphone prompt.
    @PermissionCallback
    private void foregroundPermissionCallback(PluginCall call) {
        if (getPermissionState("foregroundMic") == PermissionState.GRANTED) {
            // All permissions granted, start recording
            startRecordingInternal(call);
        } else {
            call.reject("Microphone foreground recording permission has not been granted");
        }
    }
    
    // Helper method to format time
    private String formatTime(long timeMs) {
        // Integer division drops the milliseconds, and minutes are not wrapped into hours: 125000
        // ms gives 125 s, shown as "02:05", and 3725000 ms gives "62:05".
        int totalSeconds = (int)(timeMs / 1000);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    // Normalize audio level from dB to 0-1 range
    private double normalizeLevel(double dbLevel) {
        // Convert from dB (-60 to 0) to normalized 0-1 range
        return Math.max(0, Math.min(1, (dbLevel + 60) / 60));
    }
    
    // Builds a new recorder on the app context, wires its two callbacks to listener events, then
    // starts it on the chosen input. The call resolves as soon as startRecording returns, so the
    // web side sees levels and elapsed time only through the "audioLevelUpdate" and
    // "recordingTimeUpdate" events.
    private void startRecordingInternal(PluginCall call) {

        // Pass context to recorder 
        currentRecorder = new StereoM4ARecorder(getContext());
        
        // Set up audio level callback
        currentRecorder.setAudioLevelCallback(new StereoM4ARecorder.AudioLevelCallback() {
            @Override
            public void onAudioLevel(double level, double peak) {
                // Create JSON data to send to JavaScript
                JSObject data = new JSObject();
                // Raw dB values go out next to their normalized forms; normalizeLevel maps -60..0
                // dB linearly onto 0..1 and clamps outside that range, so -30 dB becomes 0.5, -80
                // dB becomes 0 and +5 dB becomes 1.
                data.put("level", level);
                data.put("peak", peak);
                data.put("levelNormalized", normalizeLevel(level));
                data.put("peakNormalized", normalizeLevel(peak));
                
                // Send event to JavaScript
                notifyListeners("audioLevelUpdate", data);
            }
        });
        
        // Set up recording timer callback
        currentRecorder.setRecordingTimerCallback(new StereoM4ARecorder.RecordingTimerCallback() {
            @Override
            public void onTimeUpdate(long elapsedTimeMs) {
                // Create JSON data to send to JavaScript
                JSObject data = new JSObject();
                // Fractional seconds, e.g. 2500 ms becomes 2.5, while formattedTime truncates the
                // same value to "00:02".
                data.put("elapsedTime", elapsedTimeMs / 1000.0); // Convert to seconds
                data.put("formattedTime", formatTime(elapsedTimeMs));
                
                // Send event to JavaScript
                notifyListeners("recordingTimeUpdate", data);
            }
        });

        // Stays null when the request has no deviceId; otherwise it is an AudioDeviceInfo id such
        // as the ones getAvailableMicrophones returns.
        Integer deviceId = null;
        if (call.getData().has("deviceId")) {
            deviceId = call.getInt("deviceId");
        }
        
        currentRecorder.startRecording(deviceId);
        call.resolve();
    }
    
    // Resolves with success true whether or not a recorder exists; the path is read before the
    // recorder is stopped and is left out when none has been started. The reference is kept after
    // stopping, so getRecordingPath still returns the same path.
    @PluginMethod
    public void stopRecording(PluginCall call) {
        JSObject result = new JSObject();
        result.put("success", true);
        
        if (currentRecorder != null) {
            result.put("path", currentRecorder.getOutputPath());
            currentRecorder.stopRecording();
        }
        
        call.resolve(result);
    }
    
    @PluginMethod
    public void pauseRecording(PluginCall call) {
        // Needs a recorder from an earlier start; without one the call is rejected.
        if (currentRecorder != null) {
            currentRecorder.pauseRecording();
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("paused", true);
            call.resolve(result);
        } else {
            call.reject("Pause not supported (requires Android 7.0+)");
        }
    }
    
    @PluginMethod
    public void resumeRecording(PluginCall call) {
        if (currentRecorder != null) {
            currentRecorder.resumeRecording();
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("paused", false);
            call.resolve(result);
        } else {
            call.reject("Resume not supported (requires Android 7.0+)");
        }
    }
    
    // Reports live values from the current recorder, or a fixed idle result (not recording, not
    // paused, 0 seconds, "00:00") when no recorder has been created.
    @PluginMethod
    public void getRecordingStatus(PluginCall call) {
        if (currentRecorder != null) {
            long elapsedTimeMs = currentRecorder.getCurrentRecordingTime();
            
            JSObject result = new JSObject();
            result.put("isRecording", currentRecorder.isCurrentlyRecording());
            result.put("isPaused", currentRecorder.isCurrentlyPaused());
            result.put("elapsedTime", elapsedTimeMs / 1000.0);
            result.put("formattedTime", formatTime(elapsedTimeMs));
            call.resolve(result);
        } else {
            JSObject result = new JSObject();
            result.put("isRecording", false);
            result.put("isPaused", false);
            result.put("elapsedTime", 0.0);
            result.put("formattedTime", "00:00");
            call.resolve(result);
        }
    }
    
    @PluginMethod
    public void getRecordingPath(PluginCall call) {
        JSObject ret = new JSObject();
        // Null when no recording has been started in this plugin instance.
        ret.put("path", currentRecorder != null ? currentRecorder.getOutputPath() : null);
        call.resolve(ret);
    }

    // Scans the external files directory for names ending in ".mp4", sorts them newest first and
    // builds one JSON entry per file with size, times, duration and video properties. A failure
    // for one file falls back to lastModified or zero values, so a single unreadable file does not
    // fail the list; only a missing or non-directory folder rejects.
    @PluginMethod
    public void listRecordings(PluginCall call) {


        File recordingsDir = getContext().getExternalFilesDir(null);
        if (recordingsDir != null) {
            if (recordingsDir.exists() && recordingsDir.isDirectory()) {
                File[] recordings = recordingsDir.listFiles((dir, name) -> name.endsWith(".mp4"));
                JSArray recordingsArray = new JSArray();

                if (recordings != null) {
                    // Sort by file creation time using the Files API
                    Arrays.sort(recordings, (f1, f2) -> {
                        try {
                            // Get creation times using Files.readAttributes
                            BasicFileAttributes attrs1 = Files.readAttributes(f1.toPath(), BasicFileAttributes.class);
                            BasicFileAttributes attrs2 = Files.readAttributes(f2.toPath(), BasicFileAttributes.class);
                            
                            FileTime creationTime1 = attrs1.creationTime();
                            FileTime creationTime2 = attrs2.creationTime();
                            
                            // Sort by newest first (descending)
                            return creationTime2.compareTo(creationTime1);
                        } catch (IOException e) {
                            // Fallback to lastModified if we can't get creation time
                            return Long.compare(f2.lastModified(), f1.lastModified());
                        }
                    });

                    for (File file : recordings) {
                        JSObject fileData = new JSObject();
                        fileData.put("fileName", file.getName());
                        fileData.put("filePath", file.getAbsolutePath());
                        fileData.put("fileSize", file.length());
                        fileData.put("lastModified", file.lastModified());

                        // Try to get actual creation time
                        try {
                            BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                            FileTime creationTime = attrs.creationTime();
                            fileData.put("creationDate", creationTime.toMillis());
                        } catch (IOException e) {
                            // Fallback to lastModified if creation time not available
                            fileData.put("creationDate", file.lastModified());
                            Log.w(TAG, "Could not get creation time for " + file.getName() + ", using lastModified");
                        }

                        // Determine file type based on extension
                        boolean isVideo = file.getName().endsWith(".mp4");
                        if (isVideo) {
                            fileData.put("fileType", "mp4");
                            
                            // Check if original audio file exists
                            String originalAudioPath = file.getAbsolutePath().replace("-elterio.mp4", ".m4a");
                            File originalAudioFile = new File(originalAudioPath);
                            if (originalAudioFile.exists()) {
                                fileData.put("originalAudioPath", originalAudioFile.getAbsolutePath());
                            }
                        } else {
                            fileData.put("fileType", "m4a");
                        }

                        // Try to extract metadata using MediaMetadataRetriever
                        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                            retriever.setDataSource(file.getAbsolutePath());

                            // Get duration
                            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            long duration = durationStr != null ? Long.parseLong(durationStr) : 0;
                            fileData.put("duration", duration);

                            if (isVideo) {
                                // Get video dimensions
                                String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                                int width = widthStr != null ? Integer.parseInt(widthStr) : 0;
                                int height = heightStr != null ? Integer.parseInt(heightStr) : 0;

                                fileData.put("width", width);
                                fileData.put("height", height);

                                // Try to get rotation info
                                String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                int rotation = rotationStr != null ? Integer.parseInt(rotationStr) : 0;
                                fileData.put("rotation", rotation);

                                // Try to get frame rate
                                String frameRateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                                // A missing or unparsable frame rate is reported as 0 instead of
                                // being left out, so each entry carries the same set of keys.
                                double frameRate = 0;
                                if (frameRateStr != null) {
                                    try {
                                        frameRate = Float.parseFloat(frameRateStr);
                                        fileData.put("frameRate", frameRate);
                                    } catch (NumberFormatException e) {
                                        fileData.put("frameRate", 0);
                                    }
                                } else {
                                    fileData.put("frameRate", 0);
                                }
                            } else {
                                // For audio files, set default video properties
                                fileData.put("width", 0);
                                fileData.put("height", 0);
                                fileData.put("rotation", 0);
                                fileData.put("frameRate", 0);
                            }

                        } catch (Exception e) {
                            // Log the error but don't fail the entire operation
                            Log.e(TAG, "Error extracting metadata for " + file.getName(), e);

                            // Set default values if metadata extraction fails
                            fileData.put("duration", 0);
                            fileData.put("width", 0);
                            fileData.put("height", 0);
                            fileData.put("rotation", 0);
                            fileData.put("frameRate", 0);
                        }

                        recordingsArray.put(fileData);
                    }
                }

                JSObject ret = new JSObject();
                ret.put("recordings", recordingsArray);
                call.resolve(ret);
            } else {
                call.reject("Recordings directory not found or invalid");
            }
        } else {
            call.reject("No recordings available or invalid path");
        }

    }

    // Deletes a recording and its paired audio file. The audio goes first and its delete result
    // does not affect the reply; the outcome depends on the file at filePath, which is rejected
    // when it does not exist or cannot be deleted.
    @PluginMethod
    public void deleteRecording(PluginCall call) {

        String filePath = call.getString("filePath");

        if (filePath != null && !filePath.isEmpty()) {

            // Also delete the matching audio file if present
            String audioFilePath = filePath.replace("-elterio.mp4", ".m4a");
            File audioFileToDelete = new File(audioFilePath);
            if (audioFileToDelete.exists()) {
                audioFileToDelete.delete();
            }
            File fileToDelete = new File(filePath);
            
            if (fileToDelete.exists()) {
                boolean deleted = fileToDelete.delete();
                
                if (deleted) {
                    call.resolve();
                } else {
                    call.reject("Failed to delete the recording");
                }

            } else {
                call.reject("Recording file not found");
            }

        } else {
            call.reject("No file path provided");
        }

    }


    // Counts SCO, A2DP and, on API 31 and later, BLE headsets as Bluetooth; the SDK guard keeps
    // the BLE constant from being compared on older systems.
    private boolean isBluetoothDevice(AudioDeviceInfo device) {
        int type = device.getType();
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
               type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
               (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                type == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    // Keeps the reported product name only when it is longer than four characters, otherwise uses
    // getDeviceTypeString: a built-in mic named "Mic" shows as "Built-in Microphone", while
    // "Studio Mic" is returned unchanged. A null or blank name counts as empty and also falls
    // through to the type string.
    private String getDeviceProductName(AudioDeviceInfo device) {

        // Get the original product name
        CharSequence productNameSeq = device.getProductName();
        String productName = "";
        if(productNameSeq != null && !productNameSeq.toString().trim().isEmpty()) {
            productName = productNameSeq.toString();
        }

        // Short product names are often not very descriptive, so replace
        // those with the type name
        if(productName.length() > 4) {        
            return productName;        
        }

        // Get the device type and convert to a name
        return getDeviceTypeString(device.getType());
    }

    // Maps AudioDeviceInfo type constants to display names; any unlisted type except BLE headsets
    // on API 31+ comes back as "Unknown Device Type (n)" with the raw number.
    private String getDeviceTypeString(int deviceType) {
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "Bluetooth A2DP";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "Bluetooth SCO";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "Built-in Microphone";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "Wired Headphones";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "Wired Headset";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB Device";
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB Headset";
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "Auxiliary Line";
            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                return "Line In (Analog)";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return "Line In (Digital)";
            case AudioDeviceInfo.TYPE_IP:
                return "IP Device";
            case AudioDeviceInfo.TYPE_FM_TUNER:
                return "FM Tuner";
            case AudioDeviceInfo.TYPE_TV_TUNER:
                return "TV Tuner";
            case AudioDeviceInfo.TYPE_DOCK:
                return "Dock";
            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "Telephony";
            default:
                // TYPE_BLE_HEADSET only exists on API 31+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && deviceType == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                    return "Bluetooth LE Headset";
                }
                return "Unknown Device Type (" + deviceType + ")";
        }
    }

    // Gives the same result as getAvailableMicrophones, which it calls with the same PluginCall.
    @PluginMethod
    public void refreshAvailableMicrophones(PluginCall call) {
        getAvailableMicrophones(call);
    }

    // Lists current input devices of six types, giving each entry its device id for use as
    // deviceId in startRecording.
    @PluginMethod
    public void getAvailableMicrophones(PluginCall call) {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

        JSObject result = new JSObject();
        JSArray micList = new JSArray();

        for (AudioDeviceInfo device : devices) {
            // Only these six types are listed; BLE headsets and other inputs are left out of the
            // reply.
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC ||
                device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE ||
                device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET ||
                device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                ) {

                JSObject mic = new JSObject();
                mic.put("id", device.getId());
                mic.put("type", device.getType());
                mic.put("productName", device.getProductName() != null ? device.getProductName().toString() : "Unknown");
                mic.put("isBluetooth", isBluetoothDevice(device));
                // This second put replaces the productName written two lines above, so the reply
                // carries the name chosen by getDeviceProductName.
                mic.put("productName", getDeviceProductName(device));
                micList.put(mic);

            }
        }

        result.put("microphones", micList);
        call.resolve(result);
    }

    // Opens the system share sheet for the URI passed as filePath, parsed as given. The MIME type
    // comes from the ContentResolver, and any exception while building or starting the intent
    // rejects the call.
    @PluginMethod
    public void shareFile(PluginCall call) {

        String uriString = call.getString("filePath");
        if (uriString == null || uriString.isEmpty()) {
            call.reject("uri is required");
            return;
        }

        try {
            Uri contentUri = Uri.parse(uriString);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(getMimeType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Grant temporary read permission for the target app
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 

            // The title doesn't define the filename
            shareIntent.putExtra(Intent.EXTRA_TITLE, "Share or Save File");

            // Use createChooser to ensure the user always gets the sheet of apps (like Files, Drive, Messages)
            Intent chooser = Intent.createChooser(shareIntent, null);
            // Needed when the context used below is not an Activity, since starting an activity
            // from such a context without this flag throws.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("Error sharing file: " + e.getMessage());
        }

    }

    // Helper to determine the MIME type of the content
    private String getMimeType(Uri uri) {
        // Use the ContentResolver to get the MIME type from the content URI
        ContentResolver cr = getContext().getContentResolver();
        return cr.getType(uri) != null ? cr.getType(uri) : "*/*"; // Default or detected MIME type
    }


    // Copies a private file into shared storage through MediaStore: it inserts a row describing
    // the file, streams the bytes into the URI that row was given, and resolves with that URI as
    // publicUri. mediaType defaults to "video", and any value other than "audio" is handled as
    // video.
    @PluginMethod
    public void copyToPublic(PluginCall call) {
        String filePath = call.getString("filePath");
        String mediaType = call.getString("mediaType", "video");

        if (filePath == null || filePath.isEmpty()) {
            call.reject("filePath is required");
            return;
        }

        File sourceFile = new File(filePath);
        if (!sourceFile.exists()) {
            call.reject("Source file does not exist");
            return;
        }

        assert mediaType != null;
        String mimeType = mediaType.equals("audio") ? "audio/mp4" : "video/mp4";
        String mediaDir = mediaType.equals("audio") ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_MOVIES;

        String displayName = sourceFile.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Places the item in an "Elterio" subfolder of Music or Movies; the display name keeps the
        // source file's name.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, mediaDir + "/Elterio");

        Uri collectionUri = mediaType.equals("audio")
                ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        ContentResolver resolver = getContext().getContentResolver();
        // insert returns null when the row cannot be created, which rejects before any copy
        // starts.
        Uri item = resolver.insert(collectionUri, values);

        if (item == null) {
            call.reject("Failed to insert media into MediaStore");
            return;
        }

        try (InputStream in = new FileInputStream(sourceFile);
             OutputStream out = resolver.openOutputStream(item)) {

            if (out == null) {
                call.reject("Failed to open output stream for MediaStore URI");
                return;
            }

            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            call.resolve(new JSObject()
                    .put("publicUri", item.toString())
            );

        } catch (IOException e) {
            call.reject("Error copying file: " + e.getMessage());
        }

    }

    // Turns an .m4a file into a waveform video with VideoGenerator. It derives the output path,
    // removes any old video there, checks that the audio exists and can be opened, then starts
    // generation; the call stays pending until onSuccess or onFailure resolves or rejects it,
    // while progress goes out as "videoGenerationProgress" events.
    @PluginMethod
    public void convertAudioToVideo(PluginCall call) {
        String audioPath = call.getString("audioPath");

        if (audioPath == null || audioPath.isEmpty()) {
            call.reject("No audio file path provided");
            return;
        }

        // The output sits beside the input with the paired suffix, e.g. "/dir/take.m4a" becomes
        // "/dir/take-elterio.mp4", the same pairing listRecordings and renameFile use.
        String videoPath = audioPath.replace(".m4a", "-elterio.mp4");

        // For imported audio files the filePath will reference a temp audio file
        if(audioPath.contains("bliptemp-")) {
            String timestamp = new SimpleDateFormat(
               "yyyy-MM-dd-HH-mm-ss",
               Locale.getDefault()
            ).format(new Date());
            videoPath = getContext().getExternalFilesDir(null) + "/" + timestamp + "-elterio.mp4";
        }

        // Delete existing mp4 if it exists
        File fileToDelete = new File(videoPath);
        // An old video at the target is removed first; if that delete fails the call is rejected
        // before any audio checks run.
        if (fileToDelete.exists()) {
            boolean deleted = fileToDelete.delete();
            if (!deleted) {
                call.reject("Failed to delete existing video");
                return;
            }
        }

        Log.d(TAG, "convertAudioToVideo *********************************** ");

       // Log the available AVC encoders
       MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
       for (MediaCodecInfo info : list.getCodecInfos()) {
           if (info.isEncoder()) {
               String[] types = info.getSupportedTypes();
               for (String type : types) {
                   if (type.equalsIgnoreCase("video/avc")) {
                       Log.d(TAG, "Found AVC encoder: " + info.getName());
                   }
               }
           }
       }

        File recordingsDir = getContext().getExternalFilesDir(null);
        if (recordingsDir != null) {
            // The audio checks and generation run only when the external files directory exists
            // and is a folder; otherwise one of the two rejects at the end is used.
            if (recordingsDir.exists() && recordingsDir.isDirectory()) {

                Log.d(TAG, "Audio path: " + audioPath);

                // Check if audio file exists
                File audioFile = new File(audioPath);

                if (!audioFile.exists()) {
                    call.reject("Audio file does not exist.");
                    return;
                }

                Log.d(TAG, "Video path: " + videoPath);

                Context context = getContext();
                // Width and height default to 800 pixels; colors default to "#000000" for the
                // background and "#FF9900" for the wave, parsed by Color.parseColor.
                int width = call.getInt("width") != null ? call.getInt("width") : 800;
                int height = call.getInt("height") != null ? call.getInt("height") : 800;
                int backgroundColor = Color.parseColor(call.getString("backgroundColor", "#000000"));
                int waveColor = Color.parseColor(call.getString("waveColor", "#FF9900"));
                // The style name is upper-cased before lookup, so "vertical_bars" also matches; an
                // unknown name falls back to VERTICAL_BARS.
                String styleStr = call.getString("style", "VERTICAL_BARS");
                VideoGenerator.WaveformRenderer.WaveformStyle style;
                try {
                    assert styleStr != null;
                    style = VideoGenerator.WaveformRenderer.WaveformStyle.valueOf(styleStr.toUpperCase());
                } catch (IllegalArgumentException e) {
                   style = VideoGenerator.WaveformRenderer.WaveformStyle.VERTICAL_BARS;
                }

                // Test audio file
                try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                    // Retrieve and log audio duration
                    retriever.setDataSource(audioPath);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Log.d("AudioDuration", "Duration: " + duration);
                    retriever.release();
                } catch (Exception e) {
                    Log.e("MediaMetadataRetriever", "Error setting data source: " + e.getMessage());
                    call.reject("Failed to extract metadata: " + e.getMessage());
                    return;
                }

                // Generate video from audio
                VideoGenerator.generateWaveformVideo(context, audioPath, videoPath, width, height, 10,
                backgroundColor,
                waveColor,
                style,
                new VideoGenerator.VideoGenerationProgressCallback() {
                    @Override
                    public void onProgress(int currentFrame, int totalFrames, int percentage, String message) {
                        JSObject progressData = new JSObject();
                        progressData.put("currentFrame", currentFrame);
                        progressData.put("totalFrames", totalFrames);
                        progressData.put("percentage", percentage);
                        progressData.put("message", message);
                        progressData.put("phase", "video_generation");
                        notifyListeners("videoGenerationProgress", progressData);
                    }
                    

                    @Override
                    public void onSuccess(String videoPath) {
                        JSObject result = new JSObject();
                        result.put("success", true);
                        result.put("path", videoPath);
                        call.resolve(result);
                    }
                    
                    @Override
                    public void onFailure(Exception e) {
                        call.reject("Video generation failed: " + e.getMessage(), e);
                    }
                });


            } else {
                call.reject("Recordings directory does not exist");
            }
        } else {
            call.reject("Recordings directory is not available");
        }
    }

    // Decodes base64Data and writes it into the app cache under filename, resolving with the
    // absolute path. The name is resolved against the cache folder and checked with
    // isInsideDirectory, so "../x" is rejected; a decode error or write failure rejects through
    // the outer catch.
    @PluginMethod
    public void saveBase64ToTempFile(PluginCall call) {
        String base64Data = call.getString("base64Data");
        String filename = call.getString("filename");

        if (base64Data == null || filename == null) {
            call.reject("Missing data or filename");
            return;
        }

        try {
            byte[] data = Base64.decode(base64Data, Base64.DEFAULT);

            File cacheDir = getContext().getCacheDir();
            File outFile = new File(cacheDir, filename);

            if (!isInsideDirectory(cacheDir, outFile)) {
                call.reject("Invalid filename");
                return;
            }

            // Opening the stream creates the file, or truncates an existing one of that name.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                fos.write(data);
            }

            JSObject ret = new JSObject();
            ret.put("filePath", outFile.getAbsolutePath());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to save file: " + e.getMessage());
        }
    }

    // Rejects when the path does not exist; otherwise deletes the file and resolves with
    // deletedFiles set to 1.
    @PluginMethod
    public void deleteFile(PluginCall call) {

        try {

            String filePath = call.getString("filePath");
            assert filePath != null;
            File file = new File(filePath);

            if (!file.exists()) {
                call.reject("File not found");
                return;
            }

            file.delete();
            JSObject result = new JSObject();
            result.put("deletedFiles", 1);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Error deleting file: " + e.getMessage());
        }

    }

    // Renames a video and, unless noAudio is true, its paired audio to a new stem given as
    // fileName: "song" yields "song-elterio.mp4" and "song.m4a" in the video's folder. Existence,
    // folder and name-clash checks all run before any rename, and if the audio rename fails the
    // video is renamed back to its old path.
    @PluginMethod
    public void renameFile(PluginCall call) {
        String oldPath = call.getString("filePath");
        String newName = call.getString("fileName");
        // A missing noAudio counts as false, so the paired audio file is then required.
        boolean noAudio = Boolean.TRUE.equals(call.getBoolean("noAudio"));
        Log.i(TAG, "noAudio = " + noAudio);

        if (oldPath == null) {
            call.reject("Missing required parameter: filePath");
            return;
        }

        if (newName == null) {
            call.reject("Missing required parameter: fileName");
            return;
        }

        String audioNewName = newName + ".m4a";

        newName = newName + "-elterio.mp4";

        File oldFile = new File(oldPath);
        if (!oldFile.exists()) {
            call.reject("File does not exist at path: " + oldPath);
            return;
        }

        File audioFile = null;

        if(!noAudio) {
          String audioOldPath = oldPath.replace("-elterio.mp4", ".m4a");
          audioFile = new File(audioOldPath);

          if (!audioFile.exists()) {
              call.reject("Audio file does not exist at path: " + audioOldPath);
              return;
          }
        }

        File parentDir = oldFile.getParentFile();
        if (parentDir == null) {
            call.reject("Could not determine parent directory");
            return;
        }

        File newFile = new File(parentDir, newName);
        File audioNewFile = null;

        if(!noAudio) {
            audioNewFile = new File(parentDir, audioNewName);
        }

        try {
            // Rejects names that resolve outside the folder, e.g. "../x"; getCanonicalPath can
            // throw, which is reported as a separate rejection.
            if (!isInsideDirectory(parentDir, newFile) ||
                (audioNewFile != null && !isInsideDirectory(parentDir, audioNewFile))) {
                call.reject("Invalid file name: " + newName);
                return;
            }
        } catch (IOException e) {
            call.reject("Could not resolve file name: " + e.getMessage());
            return;
        }

        // Check if a file with the new name already exists
        if (newFile.exists()) {
            call.reject("A file with the name '" + newName + "' already exists");
            return;
        }

        if(!noAudio) {
            if (audioNewFile.exists()) {
                call.reject("An audio file with the name '" + audioNewName + "' already exists");
                return;
            }
        }

        boolean success = oldFile.renameTo(newFile);

        if(!noAudio && success) {
            // The audio file is renamed with its video; if that fails, the video gets its old name
            // back
            success = audioFile.renameTo(audioNewFile);
            if (!success) newFile.renameTo(oldFile);
        }

        if (success) {
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("oldFilePath", oldPath);
            result.put("newFilePath", newFile.getAbsolutePath());
            result.put("fileName", newName);
            call.resolve(result);
        } else {
            call.reject("Failed to rename file. This could be due to insufficient permissions or the file being in use.");
        }
    }

    // Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
    // Appending a separator to the base keeps sibling folders out: with base "/data/cache",
    // "/data/cache2/x" fails the prefix "/data/cache/" while "/data/cache/x" passes. The directory
    // itself does not count as inside.
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    // Removes the shared_audio folder that copyFileToAppDirectory fills: files first, since
    // File.delete does not remove a non-empty directory, then the folder itself. It resolves with
    // deletedFiles 1 also when the folder did not exist; an exception, including listFiles
    // returning null, rejects.
    @PluginMethod
    public void cleanUpTempFiles(PluginCall call) {

        Context context = getContext();

        try {

            File sharedAudioDir = new File(context.getFilesDir(), "shared_audio");

            if (sharedAudioDir.exists()) {
                for (File file : sharedAudioDir.listFiles()) {
                    file.delete();
                }
                sharedAudioDir.delete();
            }
            JSObject result = new JSObject();
            result.put("deletedFiles", 1);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Error cleaning up temp files: " + e.getMessage());
        }
    }

    // Looks for the fixed temp name that copyFileToAppDirectory writes; when it is absent,
    // filePath is null and no size is given.
    @PluginMethod
    public void checkForImportedFile(PluginCall call) {
        try {
            Context context = getContext();
            File sharedAudioDir = new File(context.getFilesDir(), "shared_audio");
            File tempFile = new File(sharedAudioDir, "bliptemp-temp.m4a");

            JSObject result = new JSObject();

            if (tempFile.exists() && tempFile.isFile()) {
                result.put("hasFile", true);
                result.put("filePath", tempFile.getAbsolutePath());
                result.put("fileSize", tempFile.length());
                call.resolve(result);
            } else {
                result.put("hasFile", false);
                result.put("filePath", null);
                call.resolve(result);
            }

        } catch (Exception e) {
            call.reject("Error checking for imported file: " + e.getMessage());
        }
    }


    // Copies the audio behind a content URI, such as the fileUri from isSharedIntent, into app
    // storage and resolves with the local path; any copy error rejects.
    @PluginMethod
    public void processSharedAudioFile(PluginCall call) {
        String fileUriString = call.getString("fileUri");
        if (fileUriString == null) {
            call.reject("No file URI provided");
            return;
        }

        try {
            Uri fileUri = Uri.parse(fileUriString);
            String filePath = copyFileToAppDirectory(fileUri);

            JSObject result = new JSObject();
            result.put("filePath", filePath);
            result.put("success", true);

            call.resolve(result);

        } catch (Exception e) {
            call.reject("Error processing audio file: " + e.getMessage());
        }
    }

    // Each import overwrites the same file, shared_audio/bliptemp-temp.m4a, so only the latest
    // shared file is kept; the "bliptemp-" part of this name is what convertAudioToVideo checks to
    // choose a timestamped output. Errors from opening or reading the URI propagate to the caller.
    private String copyFileToAppDirectory(Uri sourceUri) throws Exception {
        Context context = getContext();
        ContentResolver contentResolver = context.getContentResolver();

        // Create destination directory
        File destDir = new File(context.getFilesDir(), "shared_audio");
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        // Fixed temp filename
        String fileName = "bliptemp-temp.m4a";

        File destFile = new File(destDir, fileName);

        // Always replace an existing temp copied file
        if(destFile.exists()) {
            destFile.delete();
        }

        // Copy file
        try (InputStream inputStream = contentResolver.openInputStream(sourceUri);
             FileOutputStream outputStream = new FileOutputStream(destFile)) {

            byte[] buffer = new byte[4096];
            int bytesRead;
            // The loop continues while read returns a positive count and stops at -1, the end of
            // stream.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }

        return destFile.getAbsolutePath();
    }


    // Finishing runs on the UI thread and also removes the task from recents; the call resolves
    // right away without waiting for it.
    @PluginMethod
    public void closeApp(PluginCall call) {
        // Close the app
        getActivity().runOnUiThread(() -> {
            getActivity().finishAndRemoveTask();
        });
        call.resolve();
    }

    // Reports whether the activity was started by ACTION_SEND with an audio MIME type and, if so,
    // returns the stream URI as fileUri for processSharedAudioFile. Because isShared persists,
    // later calls keep returning true once it is set, but fileUri is only present when the current
    // intent matches.
    @PluginMethod
    public void isSharedIntent(PluginCall call) {

      Intent intent = getActivity().getIntent();

      JSObject result = new JSObject();

      if (Intent.ACTION_SEND.equals(intent.getAction()) &&
          intent.getType() != null &&
          intent.getType().startsWith("audio/")) {

          isShared = true;
          Uri audioUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
          assert audioUri != null;
          result.put("fileUri", audioUri.toString());

      }

      result.put("isSharedIntent", isShared);

      call.resolve(result);

    }

}
