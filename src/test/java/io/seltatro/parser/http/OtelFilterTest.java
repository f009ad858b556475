/*
 * Runs a Jetty server on a loopback address with two servlets, one answering ok and one throwing,
 * behind the filter that OtelFilter.addFilter installs with a service name. The tests inspect the
 * spans that the in-memory exporter from TestTelemetry receives. The server starts once for the
 * class and stops after all tests, and the exporter is cleared before each test so the span counts
 * see only that test's request.
 */
package io.seltatro.parser.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.seltatro.parser.TestTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.data.SpanData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OtelFilterTest {

    /**
     * Reading this field loads TestTelemetry, whose static initializer registers the global SDK
     * with this exporter.
     */
    private static final InMemorySpanExporter SPANS = TestTelemetry.SPANS;

    private static Server server;

    public static class OkServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().print("ok");
        }
    }

    public static class FailingServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
            throw new ServletException("broken");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port; get reads the bound port back from the first
        // connector.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletHandler handler = new ServletHandler();
        handler.addServletWithMapping(OkServlet.class, "/ok");
        handler.addServletWithMapping(FailingServlet.class, "/fail");
        OtelFilter.addFilter(handler, "my-service");
        server.setHandler(handler);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @BeforeEach
    void clearSpans() {
        // The exporter is a static shared by every test class in the JVM, so spans from earlier
        // requests would otherwise be counted.
        SPANS.reset();
    }

    private static int get(String path) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("User-Agent", "fdl-test/1.0")
                .build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test
    void requestGivesOneEndedSpanWithTheUserAgent() throws Exception {
        assertEquals(200, get("/ok"));

        List<SpanData> spans = SPANS.getFinishedSpanItems();
        assertEquals(1, spans.size());
        // The span takes the service name given to addFilter, and the User-Agent header sent by
        // get shows up as the http.user_agent attribute.
        assertEquals("my-service", spans.get(0).getName());
        assertEquals("fdl-test/1.0", spans.get(0).getAttributes().get(AttributeKey.stringKey("http.user_agent")));
    }

    @Test
    void servletExceptionIsRecordedAndStillReachesJetty() throws Exception {
        // The servlet's exception still reaches Jetty, which answers 500, while the span ends with
        // an event named exception.
        assertEquals(500, get("/fail"));

        List<SpanData> spans = SPANS.getFinishedSpanItems();
        assertEquals(1, spans.size());
        assertEquals("exception", spans.get(0).getEvents().get(0).getName());
    }
}
