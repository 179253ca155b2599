// The start: runs the app on the phone stand-in and plays the web layer's part, no more. It reads
// a file of steps, one JSON object a line (README), sets the host stand-ins as a person with a
// phone would, posts each call to the bridge as the web layer does, and prints every message the
// bridge sends back, in order, as JSON. Run: mvn -q test -Dtest=Start -Dcalls=FILE
package com.elterio.one.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final Map<String, Integer> METADATA_KEYS = Map.of(
            "duration", MediaMetadataRetriever.METADATA_KEY_DURATION,
            "width", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
            "height", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
            "rotation", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
            "frameRate", MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);

    private Phone phone;
    private String waitingCall;
    private int printed;
    private boolean finishing;

    @Test
    public void run() throws Exception {
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                if (!line.isBlank()) {
                    step(new JSONObject(line
                            .replace("{files}", Phone.app().getExternalFilesDir(null).getPath())
                            .replace("{cache}", Phone.app().getCacheDir().getPath())
                            .replace("{data}", Phone.app().getFilesDir().getPath())));
                }
                print();
            }
        } finally {
            if (phone != null) {
                phone.close();
            }
        }
    }

    private void step(JSONObject step) throws Exception {
        // The kind is the first key of the line's object, and a call step reads its other key,
        // options, by name, so "call" is written first.
        String kind = step.keys().next();
        switch (kind) {
            case "launch": // {"launch": {"action", "type", "stream"}}, or {} for the launcher
                JSONObject launch = step.getJSONObject(kind);
                Intent intent = new Intent(launch.optString("action", Intent.ACTION_MAIN));
                if (launch.has("type")) {
                    intent.setType(launch.getString("type"));
                }
                if (launch.has("stream")) {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(launch.getString("stream")));
                }
                if (phone != null) {
                    phone.close();
                }
                phone = new Phone(intent);
                // A new Phone brings a new WebLayer whose message list starts empty, so the count
                // of printed messages starts again from zero.
                printed = 0;
                break;
            case "grant": // {"grant": ["android.permission.RECORD_AUDIO"]}, at install
                JSONArray permissions = step.getJSONArray(kind);
                for (int i = 0; i < permissions.length(); i++) {
                    Phone.grant(permissions.getString(i));
                }
                break;
            case "prompt": // {"prompt": "allow"} or "deny", then the waiting call goes on
                phone.answerPrompt(step.getString(kind).equals("allow"));
                // answerPrompt only delivers the result; awaiting the call that raised the prompt
                // runs the bridge until that call is answered.
                phone.await(waitingCall);
                break;
            case "inputDevice": // {"inputDevice": {"type": 7, "id": 21, "name": "Headset"}}
                JSONObject device = step.getJSONObject(kind);
                Phone.addInputDevice(device.getInt("type"), device.getInt("id"), device.optString("name", null));
                break;
            case "amplitude": // {"amplitude": 3277}: what the microphone hears from now on
                Microphone.setAmplitude(step.getInt(kind));
                break;
            case "audio": // {"audio": {"path", "wav"}}: an audio file placed at path
            case "media": // {"media": {"path", "wav"}}: what the file the app wrote at path decodes to
                JSONObject audio = step.getJSONObject(kind);
                byte[] wav = Files.readAllBytes(Paths.get(audio.getString("wav")));
                if (kind.equals("audio")) {
                    Phone.placeAudio(audio.getString("path"), wav);
                } else {
                    Phone.knowAudio(audio.getString("path"), wav);
                }
                break;
            case "file": // {"file": {"path", "text"}}
                JSONObject file = step.getJSONObject(kind);
                Phone.placeFile(file.getString("path"), file.getString("text").getBytes(StandardCharsets.UTF_8));
                break;
            case "metadata": // {"metadata": {"path", "duration", "width", "height", "rotation", "frameRate"}}
                JSONObject metadata = step.getJSONObject(kind);
                for (Map.Entry<String, Integer> key : METADATA_KEYS.entrySet()) {
                    if (metadata.has(key.getKey())) {
                        ShadowMediaMetadataRetriever.addMetadata(metadata.getString("path"), key.getValue(), metadata.getString(key.getKey()));
                    }
                }
                break;
            case "wait": // {"wait": 500}: milliseconds pass
                phone.waitMs(step.getLong(kind));
                break;
            case "call": // {"call": "methodName", "options": {...}}
                if (phone == null) {
                    phone = new Phone(null);
                }
                waitingCall = phone.web.post(step.getString(kind), step.has("options") ? step.getJSONObject("options") : new JSONObject());
                phone.await(waitingCall);
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + step);
        }
    }

    /** Prints the messages that came back since the last step, and what else the app did. */
    private void print() throws Exception {
        if (phone == null) {
            return;
        }
        List<JSObject> messages = phone.web.messages();
        for (; printed < messages.size(); printed++) {
            JSObject message = messages.get(printed);
            String event = phone.web.eventOf(message);
            System.out.println(event == null ? message : new JSONObject().put("event", event).put("message", message));
        }
        if (phone.promptWaiting()) {
            System.out.println(new JSONObject().put("prompt", new JSONArray(shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions)));
        }
        // getNextStartedActivity removes each intent it returns, so every started activity is
        // printed once.
        for (Intent started; (started = shadowOf(Phone.app()).getNextStartedActivity()) != null; ) {
            System.out.println(new JSONObject().put("startedActivity", describe(started)));
        }
        if (phone.activity.isFinishing() && !finishing) {
            finishing = true;
            System.out.println(new JSONObject().put("activityFinishing", true));
        }
        VideoEncoder.FrameSurface surface = VideoEncoder.takeSurface();
        if (surface != null && !surface.frames.isEmpty()) {
            // With 5 frames on the surface, middle is 2, the third frame; takeSurface hands a
            // surface out only once, so its frame is printed after one step only.
            int middle = surface.frames.size() / 2;
            File png = new File("target/start-frame.png").getAbsoluteFile();
            try (OutputStream out = new FileOutputStream(png)) {
                surface.frames.get(middle).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(new JSONObject().put("frame", new JSONObject().put("index", middle).put("of", surface.frames.size()).put("png", png.getPath())));
        }
        for (Map.Entry<Integer, List<Muxer.Sample>> track : Muxer.tracks.entrySet()) {
            List<Muxer.Sample> samples = track.getValue();
            long keyFrames = samples.stream().filter(sample -> (sample.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0).count();
            System.out.println(new JSONObject().put("muxedTrack", new JSONObject().put("track", track.getKey()).put("samples", samples.size())
                    .put("firstTimeUs", samples.get(0).timeUs).put("lastTimeUs", samples.get(samples.size() - 1).timeUs).put("syncSamples", keyFrames)));
        }
        // Clearing here makes each muxedTrack line cover only the samples written since the step
        // before.
        Muxer.tracks.clear();
    }

    private static JSONObject describe(Intent intent) throws Exception {
        JSONObject described = new JSONObject().put("action", intent.getAction()).put("type", intent.getType()).put("flags", intent.getFlags());
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
            described.put("stream", stream.toString());
        }
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner == null ? described : described.put("intent", describe(inner));
    }
}
