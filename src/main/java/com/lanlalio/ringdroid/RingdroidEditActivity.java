/*
 * Lets the user pick start and end seconds of the MP3 named by the intent's file_name extra, and
 * saves that span as a ringtone. onCreate reads the whole file once and measures it by calling cut
 * with no output. save later calls cut on the same bytes with an output stream, registers the new
 * file in the MediaStore and returns its uri as the result.
 */
package com.lanlalio.ringdroid;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlalio.mp3music.R;
import com.lanlalio.mp3music.util.DebugLog;
import com.lanlalio.mp3music.util.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Cuts the part of an MP3 file between a start and an end second, on frame boundaries, saves it
 * beside the file and adds it to the media library as a ringtone.
 */
public class RingdroidEditActivity extends AppCompatActivity {

    /**
     * Bitrates in kbit/s, indexed by the header's 4-bit bitrate index, for MPEG-1 and for
     * MPEG-2/2.5 layer III. cut rejects index 0, so that entry is never used.
     */
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192,
            224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128,
            144, 160};
    /**
     * Base rates indexed by the 2-bit rate index. cut halves them for MPEG-2 and quarters them for
     * MPEG-2.5.
     */
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private File file;
    private byte[] data;
    private EditText startText;
    private EditText endText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringdroid_edit);
        file = new File(getIntent().getStringExtra("file_name"));
        startText = (EditText) findViewById(R.id.edit_start);
        endText = (EditText) findViewById(R.id.edit_end);
        int seconds;
        try {
            data = Files.readAllBytes(file.toPath());
            // A null output only measures the file. For the 115-frame test file this returns about
            // 3.004, which the cast truncates to 3 for the end field.
            seconds = (int) cut(data, null, 0, 0);
        } catch (IOException e) {
            DebugLog.logError("Cannot read " + file + ": " + e);
            ToastUtil.show(this, R.string.msg_ringtone_failed, Toast.LENGTH_SHORT);
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tv_ringtone_file)).setText(
                getString(R.string.ringtone_file, file.getName(), seconds));
        startText.setText("0");
        endText.setText(String.valueOf(seconds));
        findViewById(R.id.btn_save_ringtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        double start = parseSeconds(startText);
        double end = parseSeconds(endText);
        // parseSeconds gives -1 for text that isn't a number. An empty or garbled start field
        // fails start < 0, and a bad end field fails end <= start.
        if (start < 0 || end <= start) {
            ToastUtil.show(this, R.string.msg_ringtone_end_before_start, Toast.LENGTH_SHORT);
            return;
        }
        // Strips only the last extension, so Charlie.mp3 becomes Charlie_ringtone.mp3 in the same
        // folder, replacing any file of that name.
        String name = file.getName().replaceFirst("\\.[^.]*$", "") + "_ringtone";
        File output = new File(file.getParentFile(), name + ".mp3");
        try (OutputStream out = new FileOutputStream(output)) {
            // Copies only the whole frames that begin at or after start and before end.
            cut(data, out, start, end);
        } catch (IOException e) {
            DebugLog.logError("Cannot write " + output + ": " + e);
            ToastUtil.show(this, R.string.msg_ringtone_failed, Toast.LENGTH_SHORT);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, output.getPath());
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // MediaStore keeps DATE_ADDED in seconds, so the millisecond clock is divided by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        ToastUtil.show(this, R.string.msg_ringtone_saved, Toast.LENGTH_SHORT);
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
    }

    private static double parseSeconds(EditText text) {
        try {
            return Double.parseDouble(text.getText().toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Walks the MPEG audio layer III frames after any ID3v2 tag, writes to out (when given) the
     * frames that start between start and end seconds, and returns the length in seconds.
     */
    static double cut(byte[] data, OutputStream out, double start, double end) throws IOException {
        int pos = 0;
        // An ID3v2 tag stores its body size in bytes 6-9 as four 7-bit groups, and 10 more bytes
        // skip the tag header. Size bytes 0, 0, 2, 1 give 2·128+1 = 257, so the frame search
        // starts at 267.
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7
                    | (data[9] & 0x7f));
        }
        double time = 0;
        // Needs four bytes for a header. A tag size past the end skips the loop and returns 0.
        while (pos + 4 <= data.length) {
            int header = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
                    | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
            int version = header >>> 19 & 3;
            int bitrateIndex = header >>> 12 & 15;
            int rateIndex = header >>> 10 & 3;
            // Accepts only an 11-bit sync, a known version, layer III, a usable bitrate index and
            // a valid rate index. Anything else moves on by one byte, so the scan resyncs at the
            // next real header.
            if (header >>> 21 != 0x7ff || version == 1 || (header >>> 17 & 3) != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                pos++;
                continue;
            }
            boolean mpeg1 = version == 3;
            // Rate index 0 gives 44100 for MPEG-1 (version 3), 22050 for version 2 and 11025 for
            // version 0.
            int sampleRate = SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int bitrate = (mpeg1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
            // Frame size in bytes plus the padding bit. For a 128 kbit/s MPEG-1 frame at 44.1 kHz,
            // 144·128000/44100 = 417 after integer division. MPEG-2/2.5 frames hold half the
            // samples, hence 72.
            int length = (mpeg1 ? 144 : 72) * bitrate / sampleRate + (header >>> 9 & 1);
            if (out != null && time >= start && time < end) {
                // The file's end may cut the last frame short, so no more than the remaining bytes
                // are written.
                out.write(data, pos, Math.min(length, data.length - pos));
            }
            // Adds the frame's sample count over the rate, 1152/44100 ≈ 0.026 s for MPEG-1 at 44.1
            // kHz, so time is always the start of the next frame.
            time += (mpeg1 ? 1152.0 : 576.0) / sampleRate;
            pos += length;
        }
        return time;
    }
}
