package io.seltatro.parser;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Start of the FDL compiler: parses the command line into CompilerArgs.
 */
public class Parser {

    /**
     * Environment variable naming the ingress that the configuration and hook servers default to.
     */
    public static final String INGRESS_ENV = "FDL_INGRESS_URL";

    public static String getDefaultIngress() {
        String ingress = System.getenv(INGRESS_ENV);
        return ingress != null ? ingress : "http://localhost:8080";
    }

    /**
     * Prints the usage with --help and the build's version with --version; a bad option prints
     * the error and the usage on standard error and exits with status 1.
     */
    public static void main(String[] args) throws IOException {
        CompilerArgs compilerArgs = new CompilerArgs();
        JCommander jc = JCommander.newBuilder()
                .programName("fdl-compiler")
                .addObject(compilerArgs)
                .build();
        try {
            jc.parse(args);
            // JCommander takes an unknown flag for a file, since CompilerArgs collects the files.
            for (Path file : compilerArgs.files) {
                if (file.toString().startsWith("-")) {
                    throw new ParameterException("Unknown option: " + file);
                }
            }
        } catch (ParameterException e) {
            StringBuilder usage = new StringBuilder();
            jc.getUsageFormatter().usage(usage);
            System.err.println(e.getMessage());
            System.err.print(usage);
            System.exit(1);
        }
        if (compilerArgs.showUsage) {
            jc.usage();
        } else if (compilerArgs.version) {
            System.out.println(getVersion());
        }
    }

    /**
     * The project's version, written into this resource by the build.
     */
    private static String getVersion() throws IOException {
        try (InputStream in = Parser.class.getResourceAsStream("version.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
