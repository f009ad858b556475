/*
 * Checks the metric helpers of CausalMetrics against the in-memory reader that TestTelemetry
 * registers globally. Counters sum their adds, and a gauge callback's recorded value is collected.
 * timed hands back the supplier's result and records one histogram point, or rethrows the
 * supplier's exception without recording.
 */
package io.seltatro.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.LongHistogram;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricReader;

import org.junit.jupiter.api.Test;

class CausalMetricsTest {

    /** Read in the static initializer, so the global SDK is in place before CausalMetrics loads. */
    private static final InMemoryMetricReader METRICS = TestTelemetry.METRICS;

    /**
     * Each call collects from the shared reader and returns the first metric with the given name,
     * or null when none was collected, which the failure test relies on.
     */
    private static MetricData collect(String name) {
        return METRICS.collectAllMetrics().stream()
                .filter(m -> m.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    @Test
    void counterAddsAndGaugeCallbackAreCollected() {
        LongCounter counter = CausalMetrics.longCounter("test.requests", "requests");
        counter.add(2);
        counter.add(3);
        CausalMetrics.longGaugeObserverCallBack("test.queue", "queue length", m -> m.record(7));

        // The two adds of 2 and 3 collect as a single sum point of 5.
        assertEquals(5, collect("test.requests").getLongSumData().getPoints().iterator().next().getValue());
        assertEquals(7, collect("test.queue").getLongGaugeData().getPoints().iterator().next().getValue());
    }

    @Test
    void timedReturnsTheValueAndRecordsOneDuration() {
        LongHistogram histogram = CausalMetrics.longHistogram("test.timed", "call time");
        Object value = new Object();

        assertSame(value, CausalMetrics.timed(histogram, () -> value));
        assertEquals(1, collect("test.timed").getHistogramData().getPoints().iterator().next().getCount());
    }

    @Test
    void timedPassesOnTheExceptionAndRecordsNothing() {
        LongHistogram histogram = CausalMetrics.longHistogram("test.failed", "call time");
        IllegalStateException failure = new IllegalStateException("down");

        assertSame(failure, assertThrows(IllegalStateException.class,
                () -> CausalMetrics.timed(histogram, () -> { throw failure; })));
        // The histogram was created but never recorded to, so the reader reports no metric under
        // its name.
        assertNull(collect("test.failed"));
    }
}
