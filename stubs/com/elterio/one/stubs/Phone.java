// Stand-in for the phone that the app runs on, with Robolectric as the Android host. It sets what
// a person's phone holds (permissions granted at install or answered at the prompt, input devices,
// files, audio that the media stand-ins can decode), launches MainActivity with its Capacitor
// bridge, lets time pass, and waits for the bridge's answers to the web layer.
package com.elterio.one.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.elterio.one.MainActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class Phone implements AutoCloseable {
    private static final long ANSWER_TIMEOUT_MS = 60000;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebLayer web;
    private final Looper pluginLooper;
    private PermissionsRequest answeredPrompt;

    /** Launches MainActivity as the launcher does (launchIntent null) or as a share does. */
    public Phone(Intent launchIntent) throws InterruptedException {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Normal permissions are granted when the app is installed.
        grant(Manifest.permission.INTERNET, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE);

        controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        activity = controller.get();
        Bridge bridge = activity.getBridge();
        if (bridge == null) {
            throw new IllegalStateException("The Capacitor bridge did not start");
        }
        web = Shadow.extract(bridge.getWebView());
        AtomicReference<Looper> looper = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        bridge.execute(() -> {
            looper.set(Looper.myLooper());
            latch.countDown();
        });
        latch.await();
        pluginLooper = looper.get();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** Posts a call as the web layer does and waits for its answer (see await). */
    public JSObject call(String methodName, JSONObject options) throws Exception {
        return await(web.post(methodName, options));
    }

    /**
     * Runs the bridge until the call is answered or a permission prompt waits for the user, and
     * returns the answer, or null. An addListener call is kept open and gets no answer of its own.
     */
    public JSObject await(String callbackId) throws InterruptedException {
        long end = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
        do {
            settle();
            if (web.answer(callbackId) != null || promptWaiting() || web.isListener(callbackId)) {
                break;
            }
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return web.answer(callbackId);
    }

    /** Runs what the plugin thread and the main thread have to do now. */
    public void settle() {
        shadowOf(pluginLooper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, so timers and polls posted there run. */
    public void waitMs(long ms) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    public boolean promptWaiting() {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request != null && request != answeredPrompt;
    }

    /** Answers the waiting permission prompt with Allow or Deny, as the user does. */
    public void answerPrompt(boolean allow) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        answeredPrompt = request;
        if (allow) {
            grant(request.requestedPermissions);
        } else {
            shadowOf(app()).denyPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Delivered as the system does, as the result of the REQUEST_PERMISSIONS activity, which
        // ends the activity's pending request so that later requests show their prompt again.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        Intent prompt = app().getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer);
    }

    /**
     * Connects an audio input. Robolectric's device builder sets only the type, and as an output
     * device's, so the input type, id and name are set on the device's port here.
     */
    public static void addInputDevice(int type, int id, String name) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type));
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mName", name);
        AudioManager audioManager = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).addInputDevice(device, false);
    }

    public static void placeFile(String path, byte[] content) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** Places an audio file at path (its bytes are the WAV's) that the media stand-ins decode. */
    public static void placeAudio(String path, byte[] wav) throws IOException {
        placeFile(path, wav);
        knowAudio(path, wav);
    }

    /**
     * Tells the media stand-ins what the file at path decodes to: the 16-bit PCM, sample rate and
     * channel count of a WAV file, as an AAC track, and its duration.
     */
    public static void knowAudio(String path, byte[] wav) {
        ByteBuffer bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0;
        int sampleRate = 0;
        byte[] pcm = new byte[0];
        for (int at = 12; at + 8 <= wav.length; ) {
            String chunk = new String(wav, at, 4, StandardCharsets.US_ASCII);
            int size = bytes.getInt(at + 4);
            if (chunk.equals("fmt ")) {
                channels = bytes.getShort(at + 10);
                sampleRate = bytes.getInt(at + 12);
            } else if (chunk.equals("data")) {
                pcm = Arrays.copyOfRange(wav, at + 8, at + 8 + size);
            }
            at += 8 + size + (size & 1);
        }
        long durationMs = pcm.length * 1000L / (2L * channels * sampleRate);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
    }
}
