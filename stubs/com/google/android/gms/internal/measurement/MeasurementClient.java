// Stands in for the measurement client (not rebuilt): its listeners, its service and its own thread. Java, because its caller reads the field service straight after its null check.
package com.google.android.gms.internal.measurement;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import java.util.ArrayList;
import java.util.List;
import listeners.EventListener;

public class MeasurementClient {
    public final List<Pair<EventListener, EventListenerWrapper>> listeners = new ArrayList<>();
    public volatile MeasurementService service;
    private final Handler handler;

    public MeasurementClient(Looper looper) {
        handler = new Handler(looper);
    }

    /** Queues work to run on the client's own thread. */
    public void queue(Runnable work) {
        handler.post(work);
    }
}
