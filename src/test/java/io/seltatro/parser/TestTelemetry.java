package io.seltatro.parser;

import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.testing.exporter.InMemoryMetricReader;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;

/**
 * Installs an in-memory SDK as the global OpenTelemetry once per test JVM; tests touch this class
 * before CausalMetrics loads and binds its meter and tracer.
 */
public class TestTelemetry {

    public static final InMemorySpanExporter SPANS = InMemorySpanExporter.create();

    public static final InMemoryMetricReader METRICS = InMemoryMetricReader.create();

    static {
        OpenTelemetrySdk.builder()
                .setTracerProvider(SdkTracerProvider.builder()
                        .addSpanProcessor(SimpleSpanProcessor.create(SPANS))
                        .build())
                .setMeterProvider(SdkMeterProvider.builder().registerMetricReader(METRICS).build())
                .buildAndRegisterGlobal();
    }
}
