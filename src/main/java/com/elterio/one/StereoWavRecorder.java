/*
 * Records 16-bit stereo microphone audio at 44.1 kHz into a WAV file under the app's external
 * Music directory. startRecording opens the device and the file, writes a header with empty size
 * fields and starts a worker thread running recordLoop. The worker copies PCM chunks until
 * stopRecording clears the shared volatile flag. It then releases the device, closes the file and
 * patches the sizes through updateWavHeader.
 */
package com.elterio.one;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StereoWavRecorder implements AudioRecorder {
    /**
     * writeWavHeader hardcodes 2 channels and 16 bits, so changing these constants needs a
     * matching header change.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord audioRecord;
    /**
     * Volatile, so the worker thread sees the false that stopRecording writes on the caller's
     * thread and leaves its loop.
     */
    private volatile boolean isRecording = false;
    private FileOutputStream outputStream;
    private File outputFile;

    private final Context context;

    public StereoWavRecorder(Context context) {
        this.context = context;
    }

    private boolean hasRecordAudioPermission() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void startRecording(Integer audioDeviceId) {
        try {
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);

            // Returns quietly when the permission is missing, and getOutputPath then gives null.
            outputFile = null;
            if (!hasRecordAudioPermission()) {
                Log.e("StereoWavRecorder", "Missing RECORD_AUDIO permission!");
                return;
            }

            // A SecurityException here also returns quietly and leaves outputFile null.
            try {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, minBufferSize);
            } catch (SecurityException e) {
                Log.e("StereoWavRecorder", "SecurityException while creating AudioRecord: " + e.getMessage());
                return;
            }

            File outputDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            if (outputDir != null && !outputDir.exists()) outputDir.mkdirs();

            // Names have second resolution, as the M4A recordings' do.
            String fileName = generateTimestampFilename();
            outputFile = new File(outputDir, fileName);
            // Opening the stream creates the file or truncates one with the same name, so two
            // starts within one second overwrite the earlier recording.
            outputStream = new FileOutputStream(outputFile);

            // Audio must begin at byte 44, because updateWavHeader takes the data length as the
            // file length minus 44.
            writeWavHeader(outputStream);

            audioRecord.startRecording();
            // The flag is set before the worker starts, so the worker's first loop check already
            // sees true.
            isRecording = true;

            new Thread(this::recordLoop).start();

        } catch (Exception e) {
            e.printStackTrace();
            // What was opened is let go, and the caller learns that no recording runs.
            if (audioRecord != null) audioRecord.release();
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException ignored) {
            }
            throw new IllegalStateException("Recording could not start", e);
        }
    }
    private void recordLoop() {
        // 4096 bytes hold 1024 stereo 16-bit frames, about 23 ms at 44100 Hz.
        byte[] buffer = new byte[4096];
        while (isRecording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            // Zero or negative results, which include AudioRecord error codes, are skipped; a
            // failed write is logged and capture goes on.
            if (read > 0) {
                try {
                    outputStream.write(buffer, 0, read);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Closing first means no more appends follow, so the length that updateWavHeader reads is
        // final.
        try {
            audioRecord.stop();
            audioRecord.release();
            outputStream.close();
            updateWavHeader(outputFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopRecording() {
        // This only signals the worker; the file is finished later, when recordLoop leaves its
        // loop and patches the header, so it may be incomplete right after this returns.
        isRecording = false;
    }

    @Override
    public void resumeRecording() {

        Log.i("StereoWavRecorder", "Not implemented for WAV recording");
    }

    @Override
    public void pauseRecording() {

        Log.i("StereoWavRecorder", "Not implemented for WAV recording");
    }

    @Override
    public String getOutputPath() {
        // Null before any start and after a start that failed its permission check or device
        // creation.
        return outputFile != null ? outputFile.getAbsolutePath() : null;
    }


    private String generateTimestampFilename() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        return "Recording-" + timestamp + ".wav";
    }


    /**
     * Builds the 44-byte PCM header with little-endian fields; bytes not set stay zero, including
     * both size fields at offsets 4 and 40, which updateWavHeader fills after recording.
     */
    private void writeWavHeader(FileOutputStream out) throws IOException {
        int channels = 2;
        long sampleRate = SAMPLE_RATE;
        int bitsPerSample = 16;
        long byteRate = sampleRate * channels * bitsPerSample / 8;

        byte[] header = new byte[44];

        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // Leave total file size as placeholder for now
        header[8] = 'W'; // WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // fmt
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; // PCM header size
        header[20] = 1; // PCM format
        header[22] = (byte) channels;
        // 44100 is 0xAC44, so the low bytes 0x44 and 0xAC hold the whole rate and bytes 26 and 27
        // stay zero.
        header[24] = (byte) (sampleRate & 0xff);
        header[25] = (byte) ((sampleRate >> 8) & 0xff);
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        header[32] = (byte) (channels * bitsPerSample / 8);
        header[34] = (byte) bitsPerSample;
        header[36] = 'd'; // data
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';

        out.write(header, 0, 44);
    }

    private void updateWavHeader(File wavFile) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(wavFile, "rw");
        // Everything after the 44-byte header is audio, and the RIFF size is the file length minus
        // its first 8 bytes; one second of audio gives 176400 data bytes, a 176444-byte file and a
        // chunk size of 176436.
        long totalAudioLen = raf.length() - 44;
        long totalDataLen = totalAudioLen + 36;

        raf.seek(4); // ChunkSize
        // Little-endian; only the low 32 bits are written, so both fields wrap once the data
        // passes 4 GiB.
        raf.write((byte) (totalDataLen & 0xff));
        raf.write((byte) ((totalDataLen >> 8) & 0xff));
        raf.write((byte) ((totalDataLen >> 16) & 0xff));
        raf.write((byte) ((totalDataLen >> 24) & 0xff));

        raf.seek(40); // Subchunk2Size
        raf.write((byte) (totalAudioLen & 0xff));
        raf.write((byte) ((totalAudioLen >> 8) & 0xff));
        raf.write((byte) ((totalAudioLen >> 16) & 0xff));
        raf.write((byte) ((totalAudioLen >> 24) & 0xff));

        raf.close();
    }
}
