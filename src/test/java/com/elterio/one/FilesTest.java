/*
 * Drives the plugin's file methods end to end on a Robolectric device. Each test writes files
 * under the app's external files or cache directory, calls a plugin method through the message
 * handler, and checks both the answer and what is left on disk. A video carries the '-elterio.mp4'
 * suffix, and its audio is the '.m4a' with the same stem; listing, renaming and deleting pair
 * files this way. The shared-audio test builds the app from a send intent instead of calling
 * launch.
 */
package com.elterio.one;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.elterio.one.stubs.Phone;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private Phone phone;

    @After
    public void close() {
        phone.close();
    }

    private void launch() throws Exception {
        phone = new Phone(null);
    }

    /**
     * Gives the path of a name in the app's external files directory, where the recordings and
     * their audio live.
     */
    private static String files(String name) {
        return Phone.app().getExternalFilesDir(null) + "/" + name;
    }

    /**
     * Writes the text as UTF-8 bytes at the path and returns the path, so a file can be made and
     * named in one expression.
     */
    private static String place(String path, String text) throws Exception {
        Phone.placeFile(path, text.getBytes(StandardCharsets.UTF_8));
        return path;
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * Asserts that the call succeeded, showing the whole answer if it did not, and returns its
     * data object.
     */
    private JSObject data(String methodName, JSObject options) throws Exception {
        JSObject answer = phone.call(methodName, options);
        assertTrue(answer.toString(), answer.getBool("success"));
        return answer.getJSObject("data");
    }

    /**
     * Asserts that the call failed and returns the error message, so the plugin's exact text can
     * be compared.
     */
    private String error(String methodName, JSObject options) throws Exception {
        JSObject answer = phone.call(methodName, options);
        assertFalse(answer.getBool("success"));
        return answer.getJSObject("error").getString("message");
    }

    @Test
    public void listRecordingsGivesTheVideosNewestFirstWithTheirAudioAndMetadata() throws Exception {
        launch();
        // This audio pairs with the older video by stem: drop '-elterio.mp4' and add '.m4a'.
        String older = place(files("2026-12-01-10-00-00-elterio.mp4"), "video one");
        String audio = place(files("2026-12-01-10-00-00.m4a"), "audio one");
        // Metadata is registered only for the older video, so the newer one reports a zero
        // duration.
        ShadowMediaMetadataRetriever.addMetadata(older, MediaMetadataRetriever.METADATA_KEY_DURATION, "4150");
        ShadowMediaMetadataRetriever.addMetadata(older, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(older, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(older, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(older, MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE, "30");
        // Gives the second video a later modification time than the first.
        Thread.sleep(20);
        place(files("2026-12-02-09-30-00-elterio.mp4"), "video two");

        JSONArray recordings = data("listRecordings", new JSObject()).getJSONArray("recordings");
        assertEquals(2, recordings.length());
        // Newest comes first, so the video written second is at index 0; it has no audio of its
        // stem, so its entry has no originalAudioPath key.
        assertEquals("2026-12-02-09-30-00-elterio.mp4", recordings.getJSONObject(0).getString("fileName"));
        assertFalse(recordings.getJSONObject(0).has("originalAudioPath"));
        assertEquals(0, recordings.getJSONObject(0).getLong("duration"));
        JSObject first = JSObject.fromJSONObject(recordings.getJSONObject(1));
        assertEquals(older, first.getString("filePath"));
        // The size is the byte count of the text 'video one', which is 9.
        assertEquals(9, (long) first.getLong("fileSize"));
        assertEquals("mp4", first.getString("fileType"));
        assertEquals(audio, first.getString("originalAudioPath"));
        assertEquals(4150, (long) first.getLong("duration"));
        assertEquals(640, (int) first.getInteger("width"));
        assertEquals(360, (int) first.getInteger("height"));
        assertEquals(90, (int) first.getInteger("rotation"));
        // The capture frame rate string '30' comes back as the double 30.0.
        assertEquals(30.0, first.getDouble("frameRate"), 0);
    }

    @Test
    public void renameFileRenamesTheVideoAndItsAudioOrOnlyTheVideo() throws Exception {
        launch();
        String video = place(files("a-elterio.mp4"), "video");
        place(files("a.m4a"), "audio");
        // The new name is a bare stem: 'Morning' becomes 'Morning-elterio.mp4' and its audio
        // becomes 'Morning.m4a', and both keep their contents.
        JSObject renamed = data("renameFile", new JSObject().put("filePath", video).put("fileName", "Morning"));
        assertEquals(files("Morning-elterio.mp4"), renamed.getString("newFilePath"));
        assertEquals("Morning-elterio.mp4", renamed.getString("fileName"));
        assertEquals("video", new String(read(files("Morning-elterio.mp4")), StandardCharsets.UTF_8));
        assertEquals("audio", new String(read(files("Morning.m4a")), StandardCharsets.UTF_8));
        assertFalse(new File(video).exists());

        String lone = place(files("b-elterio.mp4"), "lone video");
        // With noAudio set, only the video is renamed and no audio file appears under the new
        // stem.
        data("renameFile", new JSObject().put("filePath", lone).put("fileName", "Evening").put("noAudio", true));
        assertTrue(new File(files("Evening-elterio.mp4")).exists());
        assertFalse(new File(files("Evening.m4a")).exists());
    }

    @Test
    public void renameFileRejectsAMissingFileATakenNameAndANameOutsideTheDirectory() throws Exception {
        launch();
        String video = place(files("a-elterio.mp4"), "video");
        place(files("a.m4a"), "audio");
        place(files("taken-elterio.mp4"), "another video");
        place(files("sound.m4a"), "another audio");
        // Each rejection below has a single cause: a missing source, a video name already taken,
        // an audio name already taken, and a name that climbs out of the directory.
        assertEquals("File does not exist at path: " + files("gone-elterio.mp4"),
                error("renameFile", new JSObject().put("filePath", files("gone-elterio.mp4")).put("fileName", "x")));
        assertEquals("A file with the name 'taken-elterio.mp4' already exists",
                error("renameFile", new JSObject().put("filePath", video).put("fileName", "taken")));
        // 'sound-elterio.mp4' is free but 'sound.m4a' exists, so the audio's target alone blocks
        // the rename.
        assertEquals("An audio file with the name 'sound.m4a' already exists",
                error("renameFile", new JSObject().put("filePath", video).put("fileName", "sound")));
        // noAudio is set so that only the video's target name is checked.
        assertEquals("Invalid file name: ../escape-elterio.mp4",
                error("renameFile", new JSObject().put("filePath", video).put("fileName", "../escape").put("noAudio", true)));
        // After all four rejections, the source video is still in place with its contents.
        assertEquals("video", new String(read(video), StandardCharsets.UTF_8));
    }

    @Test
    public void deleteRecordingDeletesTheVideoAndItsAudioAndDeleteFileOneFile() throws Exception {
        launch();
        String video = place(files("a-elterio.mp4"), "video");
        String audio = place(files("a.m4a"), "audio");
        // Deleting a video by its path also removes the audio of its stem.
        assertTrue(phone.call("deleteRecording", new JSObject().put("filePath", video)).getBool("success"));
        assertFalse(new File(video).exists());
        assertFalse(new File(audio).exists());

        String temp = place(Phone.app().getCacheDir() + "/temp.txt", "temp");
        // deleteFile takes any path, here one in the cache directory, and counts the one file it
        // removed.
        assertEquals(1, (int) data("deleteFile", new JSObject().put("filePath", temp)).getInteger("deletedFiles"));
        assertFalse(new File(temp).exists());
    }

    @Test
    public void deletingAMissingPathOrFileIsAnswered() throws Exception {
        launch();
        // A call with no filePath at all is answered with an error, not a silent success.
        assertEquals("No file path provided", error("deleteRecording", new JSObject()));
        assertEquals("Recording file not found", error("deleteRecording", new JSObject().put("filePath", files("gone-elterio.mp4"))));
        assertEquals("File not found", error("deleteFile", new JSObject().put("filePath", files("gone.txt"))));
    }

    @Test
    public void shareFileStartsAChooserOfTheUriAndRejectsAnEmptyPath() throws Exception {
        launch();
        String uri = "file://" + place(files("a-elterio.mp4"), "video");
        phone.call("shareFile", new JSObject().put("filePath", uri));
        // The share shows up as the next activity Robolectric records as started: a chooser whose
        // inner intent sends the given URI as its stream.
        Intent chooser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse(uri), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // An empty path is rejected with a message that names the uri.
        assertEquals("uri is required", error("shareFile", new JSObject().put("filePath", "")));
    }

    @Test
    public void copyToPublicCopiesAVideoOrAnAudioFileIntoMediaStore() throws Exception {
        launch();
        String video = place(files("a-elterio.mp4"), "video bytes");
        String audio = place(files("a.m4a"), "audio bytes");
        // Without mediaType, the file goes to the video collection; with mediaType 'audio', it
        // goes to the audio collection.
        Uri videoUri = Uri.parse(data("copyToPublic", new JSObject().put("filePath", video)).getString("publicUri"));
        Uri audioUri = Uri.parse(data("copyToPublic", new JSObject().put("filePath", audio).put("mediaType", "audio")).getString("publicUri"));
        assertTrue(videoUri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()));
        assertTrue(audioUri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        // Reading each public URI back through the content resolver must give the source file's
        // exact bytes.
        try (InputStream in = Phone.app().getContentResolver().openInputStream(videoUri)) {
            assertArrayEquals(read(video), in.readAllBytes());
        }
        try (InputStream in = Phone.app().getContentResolver().openInputStream(audioUri)) {
            assertArrayEquals(read(audio), in.readAllBytes());
        }
        assertEquals("Source file does not exist", error("copyToPublic", new JSObject().put("filePath", files("gone.mp4"))));
    }

    @Test
    public void saveBase64ToTempFileWritesTheBytesInsideTheCacheDirectoryOnly() throws Exception {
        launch();
        // The base64 payload decodes to the text read back by the assert below, written in the
        // cache directory under the given name.
        String path = data("saveBase64ToTempFile", new JSObject().put("base64Data", "aGVsbG8=").put("filename", "hello.txt")).getString("filePath");
        assertEquals(Phone.app().getCacheDir() + "/hello.txt", path);
        assertEquals("hello", new String(read(path), StandardCharsets.UTF_8));
        // A filename with a parent step is refused, so nothing is written outside the cache
        // directory.
        assertEquals("Invalid filename", error("saveBase64ToTempFile", new JSObject().put("base64Data", "aGVsbG8=").put("filename", "../hello.txt")));
    }

    @Test
    public void aSharedAudioFileIsImportedConvertedAndCleanedUp() throws Exception {
        String shared = place(Phone.app().getCacheDir() + "/shared.m4a", "shared audio");
        // The app is built from a send intent carrying the file URI of an audio file, as another
        // app's share would deliver it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(shared)));
        phone = new Phone(send);
        JSObject intent = data("isSharedIntent", new JSObject());
        assertTrue(intent.getBool("isSharedIntent"));
        String fileUri = intent.getString("fileUri");
        assertEquals("file://" + shared, fileUri);

        // Importing copies the shared file to a fixed temp name in a shared_audio directory under
        // the internal files directory.
        String imported = data("processSharedAudioFile", new JSObject().put("fileUri", fileUri)).getString("filePath");
        assertEquals(Phone.app().getFilesDir() + "/shared_audio/bliptemp-temp.m4a", imported);
        assertArrayEquals(read(shared), read(imported));
        JSObject found = data("checkForImportedFile", new JSObject());
        assertTrue(found.getBool("hasFile"));
        assertEquals(imported, found.getString("filePath"));

        // Registers WAV content for the imported path so that the conversion can read a duration
        // from it.
        Phone.knowAudio(imported, getClass().getResourceAsStream("/silence-then-tone.wav").readAllBytes());
        String video = data("convertAudioToVideo", new JSObject().put("audioPath", imported).put("width", 32).put("height", 32)).getString("path");
        // A temp import gets a video named from the current time (a four-digit year, then five
        // two-digit fields) rather than from its own stem.
        assertTrue(video, video.matches(Phone.app().getExternalFilesDir(null) + "/\\d{4}(-\\d\\d){5}-elterio\\.mp4"));

        // Clean-up removes the one imported file and its directory, after which no imported file
        // is found.
        assertEquals(1, (int) data("cleanUpTempFiles", new JSObject()).getInteger("deletedFiles"));
        assertFalse(data("checkForImportedFile", new JSObject()).getBool("hasFile"));
        assertFalse(new File(imported).getParentFile().exists());
    }

    @Test
    public void aLauncherStartIsNoShareAndCloseAppFinishesTheTask() throws Exception {
        launch();
        // Started with no intent, the app reports no share and leaves fileUri out of the answer.
        JSObject intent = data("isSharedIntent", new JSObject());
        assertFalse(intent.getBool("isSharedIntent"));
        assertFalse(intent.has("fileUri"));
        // The test reads nothing from this answer; it only checks that the activity is then
        // finishing.
        phone.call("closeApp", new JSObject());
        assertTrue(phone.activity.isFinishing());
    }
}
