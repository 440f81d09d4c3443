package com.quanozo.saassdk.tts;

import android.speech.tts.Voice;

/**
 * The host's settings for spoken subtitles. A pitch or rate of zero or below keeps the engine's
 * default.
 */
public class TTSConfig {

    public Voice voice;
    public String enginePackageName;
    public float pitch;
    public float speechRate;
}
