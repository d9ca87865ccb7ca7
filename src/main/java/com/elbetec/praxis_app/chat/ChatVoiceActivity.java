/*
 * Plays one local audio file in a VoicePlayerView. onCreate reads the file path from the
 * "voice_file_uri" intent extra, and initPlayers loads the file into the player only if that file
 * exists on disk. onPause and onStop pass the lifecycle events on to the player view. The
 * on-screen button only closes the screen.
 */
package com.elbetec.praxis_app.chat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elbetec.praxis_app.R;

import java.io.File;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

public class ChatVoiceActivity extends AppCompatActivity {
    private static final String TAG = "ChatVoiceActivity";

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE = 100;
    private VoicePlayerView voicePlayerView;
    private String voiceFilePath;
    private Button btn_refresh;

    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(ChatVoiceActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permissions are requested only when Android says no rationale is needed; if a
            // rationale should be shown, this method does nothing.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(ChatVoiceActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE
                );
            }
        }
    }

    private void initPlayers(){
        long t = System.currentTimeMillis();
        // Resets the player to the "none" placeholder first, so a missing file leaves the player
        // on the placeholder rather than on an earlier audio file.
        voicePlayerView.setAudio("none");

        // The null check must come first because new File(null) throws NullPointerException; the
        // path is null when the intent lacks the extra.
        if(voiceFilePath != null && new File(voiceFilePath).exists()){
            voicePlayerView.setAudio(voiceFilePath);
        }else{
            Log.e(TAG, "voiceFilePath DOESNT EXIST");
        }

        // Logs the time spent loading the player, in milliseconds.
        Log.e("Time",""+String.valueOf(System.currentTimeMillis()-t));
    }

    private void refreshPlayers(){
        long t = System.currentTimeMillis();
        voicePlayerView.refreshPlayer("none");
        // There is no null check here, so voiceFilePath must already be non-null when this runs.
        if (new File(voiceFilePath).exists()) {
            Log.e("EXIST","SONG EXISTS");
            voicePlayerView.refreshPlayer(voiceFilePath);
        }else{
            Log.e("DOESNT EXIST",voiceFilePath);
        }
        Log.e("Time",""+String.valueOf(System.currentTimeMillis()-t));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_voice);
        voicePlayerView = findViewById(R.id.voicePlayerView);
        voicePlayerView.setShareButtonVisibility(false);
        btn_refresh = findViewById(R.id.btn_refresh);

        // The path is null if the starting intent did not carry this extra; initPlayers handles
        // that case.
        voiceFilePath = getIntent().getStringExtra("voice_file_uri");
        Log.d(TAG, "filepath: " + voiceFilePath);

        initPlayers();

        // Despite the field name, tapping this button only finishes the activity.
        btn_refresh.setOnClickListener(v -> {
            ChatVoiceActivity.this.finish();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called after super.onPause so the player view receives the pause as well.
        voicePlayerView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE:

                // Android delivers empty result arrays when the permission request is interrupted,
                // so index 0 is read only when at least one result exists.
                if(grantResults.length > 0)
                {
                    int readPermission = grantResults[0];

                }
                break;
        }
    }

    @Override
    protected void onStop() {
        // The player is stopped before the superclass handles onStop.
        voicePlayerView.onStop();
        super.onStop();
    }
}
