// Stand-in for the Microsoft Speech SDK (its cloud service cannot be reached and its native core
// cannot load on the JVM): the synthesizer. It speaks an SSML document's text as stand-in speech (standin.StandInSpeech)
// into its pull stream, on its own thread.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.PullAudioOutputStream;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import standin.StandInSpeech;

public final class SpeechSynthesizer implements AutoCloseable {
    private static final List<VoiceInfo> CATALOGUE = List.of(
            new VoiceInfo("en-US-AvaNeural", SynthesisVoiceGender.Female, "Ava"),
            new VoiceInfo("en-US-AndrewNeural", SynthesisVoiceGender.Male, "Andrew"),
            new VoiceInfo("zh-CN-XiaoxiaoNeural", SynthesisVoiceGender.Female, "晓晓"),
            new VoiceInfo("zh-CN-YunxiNeural", SynthesisVoiceGender.Male, "云希"),
            new VoiceInfo("ja-JP-NanamiNeural", SynthesisVoiceGender.Female, "七海"));

    public final EventHandlerImpl<SpeechSynthesisEventArgs> SynthesisStarted = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechSynthesisEventArgs> SynthesisCompleted = new EventHandlerImpl<>();
    public final EventHandlerImpl<SpeechSynthesisEventArgs> SynthesisCanceled = new EventHandlerImpl<>();

    private final PullAudioOutputStream output;
    private SpeechSynthesisResult running;

    /**
     * The config is ignored here, so its voice and output format have no effect, whereas the SDK
     * synthesizes with the configured voice and format.
     */
    public SpeechSynthesizer(SpeechConfig config, AudioConfig audioConfig) {
        this.output = audioConfig.getOutputStream();
    }

    public Future<SpeechSynthesisResult> StartSpeakingSsmlAsync(String ssml) {
        SpeechSynthesisResult result = new SpeechSynthesisResult(UUID.randomUUID().toString(), null);
        synchronized (this) {
            running = result;
        }
        CompletableFuture<SpeechSynthesisResult> done = new CompletableFuture<>();
        new Thread(() -> {
            SynthesisStarted.fire(this, new SpeechSynthesisEventArgs(result));
            synchronized (this) {
                // Tags are stripped and only the plain text is spoken, so voice, prosody and other
                // SSML markup change nothing here, unlike the SDK.
                if (running == result) output.write(StandInSpeech.encode(textOf(ssml)));
            }
            try {
                while (isRunning(result) && output.pending() > 0) Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
            if (finish(result)) SynthesisCompleted.fire(this, new SpeechSynthesisEventArgs(result));
            done.complete(result);
        }, "StandInSynthesizer").start();
        return done;
    }

    public Future<Void> StopSpeakingAsync() {
        SpeechSynthesisResult stopped;
        synchronized (this) {
            stopped = running;
            running = null;
            output.clear();
        }
        if (stopped != null) {
            SynthesisCanceled.fire(this, new SpeechSynthesisEventArgs(
                    new SpeechSynthesisResult(stopped.getResultId(), "Synthesis stopped by StopSpeakingAsync")));
        }
        return CompletableFuture.completedFuture(null);
    }

    public Future<SynthesisVoicesResult> getVoicesAsync(String locale) {
        List<VoiceInfo> voices = new ArrayList<>();
        // The voices come from the fixed five-voice catalogue above, not from the service as in
        // the SDK.
        for (VoiceInfo voice : CATALOGUE) {
            if (locale.isEmpty() || voice.getLocale().equalsIgnoreCase(locale)) voices.add(voice);
        }
        return CompletableFuture.completedFuture(new SynthesisVoicesResult(voices));
    }

    @Override
    public synchronized void close() {
        running = null;
        output.clear();
    }

    private synchronized boolean isRunning(SpeechSynthesisResult result) {
        return running == result;
    }

    private synchronized boolean finish(SpeechSynthesisResult result) {
        if (running != result) return false;
        running = null;
        return true;
    }

    /** The document's text: tags dropped, XML entities unescaped, trimmed. */
    private static String textOf(String ssml) {
        return ssml.replaceAll("<[^>]*>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&")
                .trim();
    }
}
