/*
 * Wraps each HTTP request handled by a Jetty servlet handler in an OpenTelemetry span named after
 * the service, tagging it with the caller's User-Agent and logging method, URI and status at debug
 * level. addFilter builds an instance and registers it on a handler; the container then calls
 * doFilter once per matching dispatch.
 */
package io.seltatro.parser.http;

import io.seltatro.parser.CausalMetrics;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtelFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(OtelFilter.class);

    private final String serviceName;

    public OtelFilter(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;

        // The span name is the service name rather than the path, so every request through this
        // filter produces spans with the same name.
        final Span span = CausalMetrics.TRACER
                .spanBuilder(serviceName)
                .startSpan();

        span.setAttribute("http.user_agent", req.getHeader("User-Agent"));

        // Making the span current lets spans started further down the chain become its children;
        // the scope is closed before the catch and finally blocks run.
        try (Scope scope = span.makeCurrent()) {
            chain.doFilter(request, response);
        } catch (IOException | ServletException e) {
            span.recordException(e);
            throw e;
        } finally {
            logger.debug("Calling {} {} resulted in {}", req.getMethod(), req.getRequestURI(), res.getStatus());

            // Ending in finally closes the span on both normal and exceptional exits.
            span.end();
        }
    }

    public static void addFilter(ServletHandler handler, String serviceName) {
        FilterMapping filterMapping = new FilterMapping();
        filterMapping.setFilterName("OtelFilter");
        filterMapping.setPathSpec("/*");
        // Only direct requests and includes pass through this filter; forward, async and error
        // dispatches are not mapped.
        filterMapping.setDispatcherTypes(EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));

        FilterHolder filterHolder = new FilterHolder(new OtelFilter(serviceName));
        filterHolder.setName("OtelFilter");

        handler.addFilter(filterHolder, filterMapping);
    }

    @Override
    public void destroy() {
    }
}
