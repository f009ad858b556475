/*
 * Builds a request body from a Mustache template and turns the JSON reply into a Tenant. The
 * constructor renders the template with the environment id and day count, then stores it in the
 * inherited body field. convert parses the reply with the shared mapper and returns the authed
 * tenant, or throws an IOException listing every error message.
 */
package io.seltatro.parser.http;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import io.seltatro.parser.Parser;
import io.seltatro.parser.http.model.DataResponse;
import io.seltatro.parser.http.model.Message;
import io.seltatro.parser.http.model.Tenant;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TenantHttpConverter extends HttpConverter<Tenant> {

    public static final int ALL_PARTITIONS = -1;
    private static final Mustache.Compiler m_mustacheCompiler = Mustache.compiler()
            .strictSections(true);
    /**
     * The template is compiled once, when the class loads; requireNonNull turns a missing resource
     * into a NullPointerException there.
     */
    private static final Template envQuery = m_mustacheCompiler.compile(
            new InputStreamReader(Objects.requireNonNull(
                    TenantHttpConverter.class.getResourceAsStream("/EnvironmentQuery.mustache"))));

    public TenantHttpConverter(final String environmentId, final int numberOfDays) {
        super();
        // Map.of rejects nulls, so a null environmentId throws here.
        final Map<String, String> params = Map.of("environmentId", environmentId, "numberOfDays",
                Integer.toString(numberOfDays));
        // Newlines become spaces, so a line break between two lines of the template becomes a
        // single space in the body.
        body = envQuery.execute(params).replace("\n", " ");
    }

    @Override
    public Tenant convert(final String body) throws IOException {

        final DataResponse dataResponse = Parser.m_mapper.readValue(body, DataResponse.class);

        final List<Message> errors = dataResponse.getErrors();

        // A null or empty error list counts as success.
        if (errors != null && !errors.isEmpty()) {
            final StringBuilder errorMessages = new StringBuilder();
            for (final Message message : errors) {
                // Each message ends with a newline, so two errors give "a\nb\n".
                errorMessages.append(message.getMessage()).append("\n");
            }
            throw new IOException(errorMessages.toString());
        }
        return dataResponse.getData().getAuthedTenant();
    }
}
