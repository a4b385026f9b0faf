// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): the translation recognizer. It reads its push stream on its own thread and recognizes
// stand-in speech (standin.StandInSpeech); the translation of text into L is "[L] text".
package com.microsoft.cognitiveservices.speech.translation;

import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig;
import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.PropertyCollection;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import standin.StandInSpeech;

public final class TranslationRecognizer implements AutoCloseable {
    /** 100-ns ticks in one sample at 16 kHz. */
    private static final long TICKS_PER_SAMPLE = 10_000_000L / StandInSpeech.SAMPLE_RATE;

    public final EventHandlerImpl<TranslationRecognitionEventArgs> recognizing = new EventHandlerImpl<>();
    public final EventHandlerImpl<TranslationRecognitionEventArgs> recognized = new EventHandlerImpl<>();
    public final EventHandlerImpl<TranslationRecognitionCanceledEventArgs> canceled = new EventHandlerImpl<>();
    public final EventHandlerImpl<SessionEventArgs> speechStartDetected = new EventHandlerImpl<>();
    public final EventHandlerImpl<SessionEventArgs> sessionStopped = new EventHandlerImpl<>();

    private final SpeechTranslationConfig config;
    private final AutoDetectSourceLanguageConfig autoDetect;
    private final PushAudioInputStream input;
    private volatile boolean running;
    private Thread worker;

    public TranslationRecognizer(SpeechTranslationConfig config, AudioConfig audioConfig) {
        this(config, null, audioConfig);
    }

    public TranslationRecognizer(SpeechTranslationConfig config, AutoDetectSourceLanguageConfig autoDetect, AudioConfig audioConfig) {
        this.config = config;
        this.autoDetect = autoDetect;
        this.input = (PushAudioInputStream) audioConfig.getInputStream();
    }

    /**
     * Only the first call starts a session, because worker is never cleared. A later call, even
     * after stop, does nothing here, whereas the SDK's recognizer can start again.
     */
    public synchronized Future<Void> startContinuousRecognitionAsync() {
        if (worker == null) {
            running = true;
            worker = new Thread(this::recognize, "StandInRecognizer");
            worker.start();
        }
        return CompletableFuture.completedFuture(null);
    }

    /** Ends the session; sessionStopped has fired when the returned future is done. */
    public Future<Void> stopContinuousRecognitionAsync() {
        Thread stopping;
        synchronized (this) {
            stopping = worker;
            running = false;
        }
        if (stopping != null && stopping != Thread.currentThread()) {
            try {
                stopping.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close() {
        running = false;
    }

    private void recognize() {
        String silence = config.getProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs);
        StandInSpeech.Utterances utterances = new StandInSpeech.Utterances(
                silence.isEmpty() ? 500 : Integer.parseInt(silence), new StandInSpeech.Sink() {
            @Override
            public void onSpeechStart(long startSample) {
                speechStartDetected.fire(TranslationRecognizer.this, new SessionEventArgs());
            }

            @Override
            public void onPartial(String text) {
                // Partial results carry offset and duration 0 here, whereas the SDK gives them the
                // position of the speech heard so far.
                recognizing.fire(TranslationRecognizer.this, new TranslationRecognitionEventArgs(
                        result(ResultReason.TranslatingSpeech, text, 0, 0, new PropertyCollection())));
            }

            @Override
            public void onFinal(String text, long startSample, long endSample) {
                PropertyCollection properties = new PropertyCollection();
                if (autoDetect != null) {
                    properties.setProperty(PropertyId.SpeechServiceConnection_AutoDetectSourceLanguageResult.name(),
                            autoDetect.detect(text));
                }
                recognized.fire(TranslationRecognizer.this, new TranslationRecognitionEventArgs(result(
                        ResultReason.TranslatedSpeech, text, startSample * TICKS_PER_SAMPLE,
                        (endSample - startSample) * TICKS_PER_SAMPLE, properties)));
            }
        });
        try {
            while (running) {
                byte[] chunk = input.poll(50);
                if (chunk == null) continue;
                if (chunk.length == 0) {
                    utterances.flush();
                    canceled.fire(this, new TranslationRecognitionCanceledEventArgs(
                            CancellationReason.EndOfStream, CancellationErrorCode.NoError, ""));
                    break;
                }
                utterances.feed(chunk, chunk.length);
            }
        } catch (InterruptedException ignored) {
        }
        running = false;
        sessionStopped.fire(this, new SessionEventArgs());
    }

    private TranslationRecognitionResult result(ResultReason reason, String text, long offset, long duration,
                                                PropertyCollection properties) {
        Map<String, String> translations = new LinkedHashMap<>();
        for (String language : config.getTargetLanguages()) translations.put(language, "[" + language + "] " + text);
        return new TranslationRecognitionResult(reason, text, offset, duration, translations, properties);
    }
}
