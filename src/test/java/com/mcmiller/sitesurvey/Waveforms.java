package com.mcmiller.sitesurvey;

import android.app.Activity;
import android.widget.EditText;

import com.pelsavik.android.mcmlibs.PromptActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import app.device.DeviceManager;
import app.math.MeasurementResult;

/**
 * For the waveform and GPS tests: the state a Bluetooth meter connect leaves in DeviceManager,
 * and readings handed to DeviceManager as its meter parsers hand them on.
 */
final class Waveforms {
    private Waveforms() {
    }

    /** What IbtvmConnection leaves after connecting to an iBTVM. */
    static void connect() {
        DeviceManager.activeType = "IBTVM";
        synchronized (DeviceManager.ibtvmConnection) {
            DeviceManager.ibtvmConnection.connected = true;
        }
    }

    static void disconnect() {
        synchronized (DeviceManager.ibtvmConnection) {
            DeviceManager.ibtvmConnection.connected = false;
        }
        DeviceManager.activeType = null;
        DeviceManager.nextType = null;
        DeviceManager.reconnecting = false;
        DeviceManager.getInstance().settings.meterMode = 0;
        DeviceManager.getInstance().settings.range = 2;
        DeviceManager.readingsStarted = false;
        DeviceManager.readingsStopped = false;
        DeviceManager.readingsRetrier.markSucceeded();
    }

    /** One single-mode reading as the meter parser reports it. */
    static void reading(double volts, long time) {
        MeasurementResult result = new MeasurementResult();
        result.started = true;
        result.measuredValue = volts;
        result.secondaryValue = volts;
        result.startTime = time;
        result.endTime = time;
        DeviceManager.handleEvent(result);
        MainScreen.idle();
    }

    /**
     * Answers the prompt the caller started last by typing the input and pressing OK, or by
     * pressing Cancel for null, and hands the prompt's result back to the caller.
     */
    static void answerPrompt(Activity caller, String input) {
        ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        PromptActivity prompt = Robolectric.buildActivity(PromptActivity.class, asked.intent).setup().get();
        if (input != null) {
            EditText field = prompt.findViewById(R.id.editInput);
            field.setText(input);
        }
        prompt.findViewById(input != null ? R.id.btnOK : R.id.btnCancel).performClick();
        ShadowActivity answered = shadowOf(prompt);
        shadowOf(caller).receiveResult(asked.intent, answered.getResultCode(), answered.getResultIntent());
        MainScreen.idle();
    }

    static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    /** A reading, then one 200 ms tick of the waveform screen's sampling timer. */
    static void sample(double volts, long time) {
        reading(volts, time);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper until the condition holds (other threads take part), at most 5 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            MainScreen.idle();
        }
    }
}
