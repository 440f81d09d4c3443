/*
 * Tests the subtitle features of an open reader. It covers splitting subtitle words into
 * sentences, the dialog shown for selected Chinese text and its buttons in English and Chinese
 * locales, the errors when no sign is available, speaking text in its own language, and EllaTTs
 * switching to a configured engine. In one test BindingTextToSpeech replaces Robolectric's speech
 * shadow so that engine binds can be counted.
 */
package com.quanozo.saassdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.quanozo.saassdk.tts.TTSConfig;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

public class SubtitleTest extends SdkTestBase {

    @Test
    public void englishSubtitlesSplitIntoSentences() throws Exception {
        openReader(0, "BOOK_PLAY,BOOK_READ");
        host.received.clear();
        // The words break after "world." and after "you?". onSubtitleStart is the first thing the
        // host receives.
        ReaderControl2.getInstance().onSubtitleSplit(1, 2, new Object[]{"Hello", "world.", "How", "are", "you?"}, "s1.mp3");
        await("onSubtitleSentence [Sentence[Hello, world.], Sentence[How, are, you?]]");
        assertEquals("onSubtitleStart", host.received.get(0));
    }

    /**
     * Selects 你好 and returns the dialog that shows it, after checking its text: the AES of
     * "你好#" under the host's sign, in Base64.
     */
    private Dialog selectChinese() throws Exception {
        host.received.clear();
        // Selecting text asks the host for the book's sign, which is recorded as "getSign B1".
        ReaderControl2.getInstance().onSubtitleSelect(new Object[]{"你", "好"});
        await("getSign B1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.ella_dialog_message)).getText().toString();
        // The text is decrypted with AES/ECB/PKCS5Padding using the sign's UTF-8 bytes as the key,
        // so the host's sign must be 16, 24 or 32 bytes long.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(host.sign.getBytes(StandardCharsets.UTF_8), "AES"));
        assertEquals("你好#", new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8));
        return dialog;
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void chineseSubtitleDialogInEnglish() throws Exception {
        openReader(0, "BOOK_PLAY,BOOK_READ");
        Dialog dialog = selectChinese();
        // In an English locale the separator line is shown. OK asks the host to translate and
        // closes the dialog, while Cancel reports onSubtitleCancel.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ella_dialog_line).getVisibility());
        dialog.findViewById(R.id.ella_dialog_ok).performClick();
        await("onSubtitleTranslate");
        assertFalse(dialog.isShowing());

        selectChinese().findViewById(R.id.ella_dialog_cancel).performClick();
        await("onSubtitleCancel");
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseSubtitleDialogInChinese() throws Exception {
        openReader(0, "BOOK_PLAY,BOOK_READ");
        Dialog dialog = selectChinese();
        // In a Chinese locale the line is hidden, and OK reports onSubtitleCancel without asking
        // for a translation.
        assertEquals(View.GONE, dialog.findViewById(R.id.ella_dialog_line).getVisibility());
        dialog.findViewById(R.id.ella_dialog_ok).performClick();
        await("onSubtitleCancel");
        assertFalse(host.received.contains("onSubtitleTranslate"));
    }

    @Test
    public void chineseSubtitleWithoutSign() throws Exception {
        openReader(0, "BOOK_PLAY,BOOK_READ");
        // A host that returns no sign gets onSubtitleErr naming the book.
        host.sign = null;
        ReaderControl2.getInstance().onSubtitleSelect(new Object[]{"你", "好"});
        await("onSubtitleErr no sign for B1");

        Bundle extras = new Bundle();
        extras.putString("bookCode", "B1");
        // Initialising with a null sign provider gives a different error, raised before any sign
        // is requested.
        ReaderControl2.getInstance().init(activity, host, null, extras);
        ReaderControl2.getInstance().onSubtitleSelect(new Object[]{"你", "好"});
        await("onSubtitleErr mEllaSign is null,please implements and init");
    }

    @Test
    public void deaconSpeaksInTheTextsLanguage() throws Exception {
        // Both locales must be registered as available, or the shadow engine will not accept them.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        openReader(0, "BOOK_PLAY,BOOK_READ");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // English text is spoken with Locale.US and Chinese text with Locale.CHINA, so the
        // language is chosen from each text.
        ReaderControl2.getInstance().onSubtitleDeacon("Good morning");
        assertEquals("Good morning", tts.getLastSpokenText());
        assertEquals(Locale.US, tts.getCurrentLanguage());
        ReaderControl2.getInstance().onSubtitleDeacon("早上好");
        assertEquals("早上好", tts.getLastSpokenText());
        assertEquals(Locale.CHINA, tts.getCurrentLanguage());

        // Destroying the reader shuts the speech engine down.
        reader.pause().stop().destroy();
        assertTrue(tts.isShutdown());
    }

    /**
     * A speech engine that binds as Android's does: each bind, at construction and after each
     * engine switch, reports its init to the listener afterwards.
     */
    @Implements(TextToSpeech.class)
    public static class BindingTextToSpeech extends ShadowTextToSpeech {
        /**
         * The count is static and shared by every instance, so the test resets it before building
         * an engine.
         */
        static int binds;

        @Implementation
        protected int initTts() {
            binds++;
            // The init result is posted to the main looper instead of being called inline, so the
            // listener only sees it when the looper runs.
            new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
            return TextToSpeech.SUCCESS;
        }
    }

    @Test
    @Config(shadows = BindingTextToSpeech.class)
    public void deaconSwitchesToTheConfiguredEngineOnce() {
        TTSConfig config = new TTSConfig();
        config.enginePackageName = "com.example.tts";
        BindingTextToSpeech.binds = 0;
        // A config naming an engine package makes EllaTTs bind a second time after the first init.
        // Running ten main-looper tasks gives any further switch a chance to happen, and a count
        // of 2 shows the switch happens once.
        new EllaTTs(host, config);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(2, BindingTextToSpeech.binds);
    }
}
