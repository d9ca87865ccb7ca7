package me.jagar.chatvoiceplayerlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Stand-in for the ChatVoicePlayer library's VoicePlayerView (served only from JitPack). It shows
 * the name of the audio file it was given and plays nothing: sound output is the device's part.
 * Only the members the app calls are here.
 */
public class VoicePlayerView extends LinearLayout {
    private final TextView fileLabel;

    public VoicePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fileLabel = new TextView(context);
        addView(fileLabel);
    }

    /**
     * "none" means no file.
     */
    public void setAudio(String path) {
        fileLabel.setText(path == null || path.equals("none") ? "" : new File(path).getName());
    }

    public void refreshPlayer(String path) {
        setAudio(path);
    }

    /**
     * This stand-in has no share button.
     */
    public void setShareButtonVisibility(boolean visible) {
    }

    /**
     * Nothing plays, so there is nothing to pause or stop.
     */
    public void onPause() {
    }

    public void onStop() {
    }
}
