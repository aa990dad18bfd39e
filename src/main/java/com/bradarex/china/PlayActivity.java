package com.bradarex.china;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays a vital's video with its audio; the "videofile" and "audiofile" extras index the
 * fragment's file arrays.
 */
public class PlayActivity extends Activity {

    private MediaPlayer audioPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle b = getIntent().getExtras();
        File dir = getExternalFilesDir(null);

        VideoView videoView = findViewById(R.id.video);
        videoView.setVideoPath(new File(dir, EnergizeFragment.videoFiles[b.getInt("videofile")]).getPath());
        videoView.start();

        // create returns null when the file can't be played; the video then plays alone.
        audioPlayer = MediaPlayer.create(this, Uri.fromFile(new File(dir, EnergizeFragment.audioFiles[b.getInt("audiofile")])));
        if (audioPlayer != null) {
            audioPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen releases the audio.
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }
}
