/*
 * Runs Parser.main in process for --help and --version and captures standard output; a bad option
 * runs in a separate JVM because that path calls System.exit.
 */
package io.seltatro.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ParserTest {

    /**
     * Standard output is swapped for a buffer and restored in finally, so a throwing main does not
     * leave later tests printing into the buffer.
     */
    private static String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            Parser.main(args);
        } finally {
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    @Test
    void helpPrintsTheOptions() throws Exception {
        String usage = run("--help");
        assertTrue(usage.contains("--number-of-days-of-partitions"), usage);
        assertTrue(usage.contains("Default: 14"), usage);
    }

    @Test
    void versionPrintsTheBuildVersion() throws Exception {
        // The expected version comes from the project.version system property, which the test run
        // must set; trim drops the newline that println adds.
        assertEquals(System.getProperty("project.version"), run("--version").trim());
    }

    /** main exits on a bad option, so it runs in a child JVM. */
    @Test
    void badOptionFailsWithTheMessage() throws Exception {
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                Parser.class.getName(), "--no-such-flag")
                .redirectErrorStream(true)
                .start();
        // The output is read to its end before waitFor. Because of redirectErrorStream, the error
        // message and usage that main prints on standard error arrive in this stream.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.waitFor());
        assertTrue(output.contains("Unknown option: --no-such-flag"), output);
        assertTrue(output.contains("Usage:"), output);
    }
}
