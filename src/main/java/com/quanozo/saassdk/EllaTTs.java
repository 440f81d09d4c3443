/*
 * Speaks single strings through the Android TextToSpeech engine, choosing Chinese or US English
 * for each string. The constructor binds the engine asynchronously, and its init callback runs
 * applyConfig, which pushes the TTSConfig voice, engine, pitch and rate onto that engine. speak,
 * stopSpeaking and release all act on the one engine held in tts, and release shuts it down for
 * good.
 */
package com.quanozo.saassdk;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.util.Log;

import com.quanozo.saassdk.data.Sentence;
import com.quanozo.saassdk.tts.TTSConfig;

import java.util.Locale;

class EllaTTs {
    private TextToSpeech tts;
    private IEllaReaderUse readerUse;
    private boolean engineSwitched;

    @SuppressWarnings("ConstantConditions")
    public EllaTTs(IEllaReaderUse ellaReaderUse, TTSConfig config) {
        readerUse = ellaReaderUse;
        // On ERROR only a log is written, so neither the config nor the progress listener is
        // applied.
        tts = new TextToSpeech(SaasApp.getAppContext(), status -> {
            if (status == TextToSpeech.ERROR) {
                Log.e("EllaTTs", "TTS init fail");
            } else {
                applyConfig(config);
            }
        });
    }

    /**
     * A null config skips every setting but still installs the listener; each setting is applied
     * only when it is set, and the returned statuses are only logged.
     */
    private void applyConfig(TTSConfig config) {
        if (config != null) {
            Voice voice = config.voice;
            // TextToSpeech.setVoice exists only from API 21, so older devices keep the engine's
            // default voice.
            if (voice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int status = tts.setVoice(voice);
                ReaderUtils.logDebug("EllaTTs", "setVoice status =" + status);
            }
            // The switch rebinds the engine, whose init callback applies the config again, to the
            // new engine; it is asked for once, so that the rebinding ends there.
            if (!TextUtils.isEmpty(config.enginePackageName) && !engineSwitched) {
                engineSwitched = true;
                int status = tts.setEngineByPackageName(config.enginePackageName);
                ReaderUtils.logDebug("EllaTTs", "setEngineByPackageName status =" + status);
            }
            // Zero or below counts as unset and leaves the current pitch; 1.0 is normal pitch, and
            // speechRate below follows the same rule.
            if (config.pitch > 0) {
                int status = tts.setPitch(config.pitch);
                ReaderUtils.logDebug("EllaTTs", "setPitch status =" + status);
            }
            if (config.speechRate > 0) {
                int status = tts.setSpeechRate(config.speechRate);
                ReaderUtils.logDebug("EllaTTs", "setSpeechRate status =" + status);
            }
        }
        // Runs on every init callback, so each new engine binding gets a listener that replaces
        // the previous one.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {

            }

            @Override
            public void onError(String utteranceId) {

            }
        });
    }

    public void release(){
        if (tts != null){
            tts.stop();
            tts.shutdown();
        }
    }

    public void stopSpeaking(){
        if (tts != null && tts.isSpeaking()){
            tts.stop();
        }
    }

    /**
     * The language is chosen per call: text that Sentence.isChinese accepts uses Locale.CHINA, and
     * anything else uses Locale.US.
     */
    public void speak(String text) {
        if (tts.isSpeaking()) {
            tts.stop();
        }
        int result;
        if (Sentence.isChinese(text)) {
            result = tts.setLanguage(Locale.CHINA);
        } else {
            result = tts.setLanguage(Locale.US);
        }
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.e("EllaTTs", "language not supported or missing data");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_FLUSH drops anything still queued; the utterance ID is the current time in
                // milliseconds, so two calls in one millisecond share an ID.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(System.currentTimeMillis()));
            } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH,  null);
            }
        }
    }
}
