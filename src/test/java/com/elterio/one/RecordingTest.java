/*
 * Exercises recording through the plugin's calls on a Robolectric device. It covers permissions
 * (granted up front or through a prompt the test answers), the MediaRecorder settings a start
 * chooses, the time and level events sent while recording, pausing, Bluetooth input and the
 * microphone list. A call posted with phone.web.post stays pending until its prompt is answered,
 * and phone.waitMs advances time so that timed events fire. The Microphone shadow sets the
 * amplitude the recorder reports, and the level events are computed from it.
 */
package com.elterio.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.elterio.one.stubs.Microphone;
import com.elterio.one.stubs.Phone;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Phone(null);
    }

    @After
    public void close() {
        phone.close();
    }

    /**
     * Returns the data object without checking success, so callers assert on its fields directly.
     */
    private JSObject data(String methodName) throws Exception {
        return phone.call(methodName, new JSObject()).getJSObject("data");
    }

    private String error(JSObject answer) {
        assertFalse(answer.getBool("success"));
        return answer.getJSObject("error").getString("message");
    }

    /**
     * Reaches the live MediaRecorder by reflection, through the plugin's currentRecorder field and
     * then that object's mediaRecorder field; renaming either field breaks this helper.
     */
    private ShadowMediaRecorder recorder() {
        Object plugin = phone.activity.getBridge().getPlugin("StereoRecorderPlugin").getInstance();
        Object stereoRecorder = ReflectionHelpers.getField(plugin, "currentRecorder");
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(stereoRecorder, "mediaRecorder"));
    }

    /**
     * Registers for both event names; phone.web.events then returns what was sent under each name.
     */
    private void listen() throws Exception {
        phone.call("addListener", new JSObject().put("eventName", "recordingTimeUpdate"));
        phone.call("addListener", new JSObject().put("eventName", "audioLevelUpdate"));
    }

    @Test
    public void grantedPermissionsAreReported() throws Exception {
        // With RECORD_AUDIO granted beforehand, both checks succeed without a prompt.
        Phone.grant(Manifest.permission.RECORD_AUDIO);
        assertTrue(data("checkRequiredPermissions").getBool("granted"));
        assertTrue(data("checkForegroundMicPermission").getBool("granted"));
    }

    @Test
    public void aDeniedPromptRejectsThePermissionCheckAndTheNextCheckPromptsAgain() throws Exception {
        String callbackId = phone.web.post("checkRequiredPermissions", new JSObject());
        // A null answer means the call is still pending while the permission prompt waits.
        assertNull(phone.await(callbackId));
        assertTrue(phone.promptWaiting());
        phone.answerPrompt(false);
        assertEquals("Audio Permissions denied", error(phone.await(callbackId)));

        // A denial is not remembered: the next check prompts again, and granting then succeeds.
        callbackId = phone.web.post("checkRequiredPermissions", new JSObject());
        assertNull(phone.await(callbackId));
        assertTrue(phone.promptWaiting());
        phone.answerPrompt(true);
        assertTrue(phone.await(callbackId).getJSObject("data").getBool("granted"));
    }

    @Test
    public void recordsStereoAacWithTimeAndLevelEventsThenStops() throws Exception {
        listen();
        // An amplitude of 3277 against the full scale of 32767 is a tenth, and 20·log10(0.1) = -20
        // dBFS; on the -60 to 0 scale this normalises to (-20 + 60) / 60 ≈ 0.667.
        Microphone.setAmplitude(3277);
        String callbackId = phone.web.post("startRecording", new JSObject());
        assertNull(phone.await(callbackId));
        phone.answerPrompt(true);
        assertTrue(phone.await(callbackId).getBool("success"));

        ShadowMediaRecorder recorder = recorder();
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        // The default microphone records stereo AAC in MPEG-4 at 44.1 kHz and 128 kbit/s.
        assertEquals(2, recorder.getAudioChannels());
        assertEquals(44100, recorder.getAudioSamplingRate());
        assertEquals(128000, recorder.getAudioEncodingBitRate());
        String path = data("getRecordingPath").getString("path");
        assertEquals(recorder.getOutputPath(), path);
        // The output file is named from the start time (a four-digit year, then five two-digit
        // fields) and is placed in the external files directory.
        assertTrue(path.matches(Phone.app().getExternalFilesDir(null) + "/\\d{4}(-\\d\\d){5}\\.m4a"));

        phone.waitMs(1250);
        List<JSObject> times = phone.web.events("recordingTimeUpdate");
        // After 1250 ms, the last time event reads 1.2 s while the status below reads 1.25 s, so
        // time events are sent on a coarser step than the status reports; 1.2 s is formatted as
        // 00:01.
        assertEquals(1.2, times.get(times.size() - 1).getDouble("elapsedTime"), 1e-9);
        assertEquals("00:01", times.get(times.size() - 1).getString("formattedTime"));
        JSObject level = phone.web.events("audioLevelUpdate").get(20);
        assertEquals(-20.0, level.getDouble("level"), 0.01);
        assertEquals(0.667, level.getDouble("levelNormalized"), 0.001);
        assertEquals(-20.0, level.getDouble("peak"), 0.01);

        JSObject status = data("getRecordingStatus");
        assertTrue(status.getBool("isRecording"));
        assertEquals(1.25, status.getDouble("elapsedTime"), 1e-9);
        JSObject stopped = data("stopRecording");
        assertTrue(stopped.getBool("success"));
        assertEquals(path, stopped.getString("path"));
        // No message arrives in the 500 ms after stopping, so the event timers stopped together
        // with the recording.
        int events = phone.web.messages().size();
        phone.waitMs(500);
        assertEquals(events, phone.web.messages().size());
        assertFalse(data("getRecordingStatus").getBool("isRecording"));
    }

    @Test
    public void aBluetoothScoInputRecordsMonoFromVoiceCommunication() throws Exception {
        Phone.grant(Manifest.permission.RECORD_AUDIO);
        // Choosing the SCO device by its id 21 switches to the voice-communication source in mono
        // and keeps Bluetooth SCO on until the recording stops.
        Phone.addInputDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 21, "Headset");
        phone.call("startRecording", new JSObject().put("deviceId", 21));
        ShadowMediaRecorder recorder = recorder();
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, recorder.getAudioSource());
        assertEquals(1, recorder.getAudioChannels());
        AudioManager audioManager = (AudioManager) Phone.app().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audioManager.isBluetoothScoOn());
        data("stopRecording");
        assertFalse(audioManager.isBluetoothScoOn());
    }

    @Test
    public void pauseStopsTheTimerAndResumeGoesOnFromTheBankedTime() throws Exception {
        // Before any recording has started, pause and resume are answered with the unsupported
        // message.
        assertEquals("Pause not supported (requires Android 7.0+)", error(phone.call("pauseRecording", new JSObject())));
        assertEquals("Resume not supported (requires Android 7.0+)", error(phone.call("resumeRecording", new JSObject())));
        Phone.grant(Manifest.permission.RECORD_AUDIO);
        phone.call("startRecording", new JSObject());
        phone.waitMs(500);
        assertTrue(data("pauseRecording").getBool("paused"));
        phone.waitMs(2000);
        JSObject paused = data("getRecordingStatus");
        assertTrue(paused.getBool("isPaused"));
        assertFalse(paused.getBool("isRecording"));
        // Time spent paused is not counted: 0.5 s banked before the pause plus 0.7 s after
        // resuming gives 1.2 s.
        assertEquals(0.5, paused.getDouble("elapsedTime"), 1e-9);
        assertFalse(data("resumeRecording").getBool("paused"));
        phone.waitMs(700);
        assertEquals(1.2, data("getRecordingStatus").getDouble("elapsedTime"), 1e-9);
    }

    @Test
    public void levelsAreDbfsClampedToMinus60AndThePeakHoldsTheLoudest() throws Exception {
        Phone.grant(Manifest.permission.RECORD_AUDIO);
        listen();
        phone.call("startRecording", new JSObject());
        // The first level event comes right at the start, with amplitude 0 clamped to the -60 dB
        // floor and a peak that normalises to 0.
        JSObject silent = phone.web.events("audioLevelUpdate").get(0);
        assertEquals(-60.0, silent.getDouble("level"), 0);
        assertEquals(-60.0, silent.getDouble("peak"), 0);
        assertEquals(0.0, silent.getDouble("peakNormalized"), 0);
        Microphone.setAmplitude(32767);
        phone.waitMs(16);
        List<JSObject> levels = phone.web.events("audioLevelUpdate");
        // Full scale, 32767, is 0 dBFS and normalises to 1.0.
        assertEquals(0.0, levels.get(levels.size() - 1).getDouble("level"), 1e-9);
        assertEquals(1.0, levels.get(levels.size() - 1).getDouble("levelNormalized"), 1e-9);
        // Amplitude 10 is about -70 dBFS, so the level is clamped to -60, while the peak keeps the
        // 0 dB reached before.
        Microphone.setAmplitude(10);
        phone.waitMs(16);
        levels = phone.web.events("audioLevelUpdate");
        assertEquals(-60.0, levels.get(levels.size() - 1).getDouble("level"), 0);
        assertEquals(0.0, levels.get(levels.size() - 1).getDouble("peak"), 1e-9);
    }

    @Test
    public void microphonesOfTheListedTypesGetTheTypeNameWhenTheirOwnIsShort() throws Exception {
        Phone.addInputDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC, 3, "Pixel microphone");
        Phone.addInputDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 21, "JBL");
        Phone.addInputDevice(AudioDeviceInfo.TYPE_USB_HEADSET, 9, "UAC2");
        // The telephony input is left out of the list, so three of the four devices remain.
        Phone.addInputDevice(AudioDeviceInfo.TYPE_TELEPHONY, 30, "Telephony line");
        JSONArray microphones = data("getAvailableMicrophones").getJSONArray("microphones");
        assertEquals(3, microphones.length());
        // A long device name is kept, while short ones such as 'JBL' and 'UAC2' are replaced by
        // the name of their type.
        assertEquals("Pixel microphone", microphones.getJSONObject(0).getString("productName"));
        assertFalse(microphones.getJSONObject(0).getBoolean("isBluetooth"));
        assertEquals(21, microphones.getJSONObject(1).getInt("id"));
        assertEquals("Bluetooth SCO", microphones.getJSONObject(1).getString("productName"));
        assertTrue(microphones.getJSONObject(1).getBoolean("isBluetooth"));
        assertEquals("USB Headset", microphones.getJSONObject(2).getString("productName"));
        // Refreshing gives the same list as the first listing.
        assertEquals(microphones.toString(), data("refreshAvailableMicrophones").getJSONArray("microphones").toString());
    }
}
