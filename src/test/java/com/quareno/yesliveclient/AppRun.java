package com.quareno.yesliveclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app's main looper under Robolectric while its network threads answer. */
public class AppRun {

    /** Idles the main looper, moving its clock on, until the value is there (or 20 s have passed). */
    public static <T> T until(Supplier<T> value) {
        // The limit is wall-clock time, because idleFor moves the looper's clock on its own.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // idleFor runs due main-thread tasks and moves the looper clock 100 ms. Network
            // threads answer in real time, hence the sleep below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T v = value.get();
            // FALSE counts as not there, so Boolean conditions can be waited on. Any other
            // non-null value ends the wait.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the next activity of the app's that it starts (passing over system ones), and starts it. */
    public static Activity next() {
        Intent intent = until(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // getNextStartedActivity consumes each intent. An intent with no component is dropped
            // and the wait goes on; null also keeps waiting.
            return started == null || started.getComponent() != null ? started : null;
        });
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs the activity through create, start and resume and makes it visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
