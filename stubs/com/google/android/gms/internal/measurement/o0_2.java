// Stands in for the measurement client (not rebuilt): its listeners, its service and its own thread. Java, because its caller reads the field f straight after its null check.
package com.google.android.gms.internal.measurement;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import java.util.ArrayList;
import java.util.List;
import listeners.EventListener;

public class o0_2 {
    public final List<Pair<EventListener, l0_2>> c = new ArrayList<>();
    public volatile MeasurementService f;
    private final Handler handler;

    public o0_2(Looper looper) {
        handler = new Handler(looper);
    }

    /** Queues work to run on the client's own thread. */
    public void a(Runnable work) {
        handler.post(work);
    }
}
