/*
 * Gives the code shared OpenTelemetry instruments. Every histogram, counter and gauge here is
 * built from one Meter named "causal", and TRACER is a tracer under the same name, both taken from
 * GlobalOpenTelemetry. timed wraps a call and records how long it took in a given histogram.
 */
package io.seltatro.parser;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.LongHistogram;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableLongGauge;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.api.trace.Tracer;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Utility class for open telemetry metrics
 */
public class CausalMetrics {

    /**
     * Resolved once, when the class is initialised, from whatever global provider is registered at
     * that moment.
     */
    private static final Meter METER = GlobalOpenTelemetry.getMeterProvider().get("causal");

    public static final Tracer TRACER = GlobalOpenTelemetry.getTracer("causal");

    public static LongHistogram longHistogram(String name, String description) {
        return METER
                .histogramBuilder(name)
                .setDescription(description)
                .ofLongs()
                .build();
    }

    public static LongCounter longCounter(String name, String description) {
        return METER
                .counterBuilder(name)
                .setDescription(description)
                .build();
    }

    /**
     * Returns a measurement without a callback; values are recorded through it from a batch
     * callback registered elsewhere on the meter.
     */
    public static ObservableLongMeasurement longGaugeObserver(String name, String description) {
        return METER
                .gaugeBuilder(name)
                .setDescription(description)
                .ofLongs()
                .buildObserver();
    }

    /**
     * The callback is run at each metric collection and reports the gauge's current value through
     * the measurement it receives.
     */
    public static ObservableLongGauge longGaugeObserverCallBack(String name, String description,
            Consumer<ObservableLongMeasurement> callback) {
        return METER
                .gaugeBuilder(name)
                .setDescription(description)
                .ofLongs()
                .buildWithCallback(callback);
    }

    /**
     * Measures wall-clock milliseconds, for example a start at 1000 and an end at 1250 records
     * 250. If call.get() throws, nothing is recorded.
     */
    public static <T> T timed(LongHistogram histogram, Supplier<T> call) {
        long startTime = System.currentTimeMillis();
        T response = call.get();
        histogram.record(System.currentTimeMillis() - startTime);
        return response;
    }

}
