/*
 * Wraps one TextToSpeech engine that becomes usable only through the asynchronous onInit callback;
 * each spoken text replaces whatever is still playing.
 */
package app.wind;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Speaks texts with the system's TextToSpeech engine. Texts given before the engine is ready are
 * dropped. After {@link #shutdown()} the next text starts a new engine.
 */
public class SpeechAnnouncer implements TextToSpeech.OnInitListener {

    private final Context context;
    private TextToSpeech textToSpeech;
    private boolean ready = false;

    public SpeechAnnouncer(Context context) {
        this.context = context;
        // Start-up is asynchronous; ready stays false until onInit reports success.
        textToSpeech = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        // A failed init leaves ready false, so every later text is silently dropped.
        if (status == TextToSpeech.SUCCESS) {
            textToSpeech.setLanguage(Locale.getDefault());
            ready = true;
        }
    }

    public void speak(String text) {
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(context, this);
        } else if (ready) {
            // QUEUE_FLUSH discards speech still playing, so only the newest text is heard.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "speed");
        }
    }

    public void shutdown() {
        // Cleared first so a restarted engine is not used before its own onInit.
        ready = false;
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
    }
}
