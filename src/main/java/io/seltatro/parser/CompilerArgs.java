/*
 * Holds the compiler's command-line options, filled in by JCommander from the @Parameter
 * annotation on each field. A field keeps its initialiser value when its flag is absent. The
 * fields choose which outputs are written, such as Java, Ruby, Swift, Kotlin, TypeScript, Hive,
 * Redshift, Snowflake and templates. They also set how server pushes, partial compiles and
 * compatibility checks behave.
 */
package io.seltatro.parser;

import com.beust.jcommander.Parameter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class CompilerArgs {

    /**
     * With no names, this is JCommander's main parameter: every positional argument is collected
     * here and converted to a Path.
     */
    @Parameter(required = false)
    public List<Path> files = new ArrayList<>();

    @Parameter(names = "--push-fdl", description = "Push the fdl code to the tools endpoint after compiling suceeds.")
    public boolean pushFdl = false;

    @Parameter(names = "--partial", description = "Add (or replace) the given files with those that have already been pushed to Causal. This allows you to compile a subset of files for your project, leaving everything else in place. The files you specify will be added or replace the server-side files, which are stored locally in the .causal/fdl directory. Can be combined with --push-fdl to do the same on the server.")
    public boolean partial = false;

    /**
     * Repeatable: each occurrence of --delete adds one file name. When the flag is not given, the
     * list stays empty.
     */
    @Parameter(names = "--delete", description = "When using --partial. In addition to replacing the specified files, delete this file. May be used more than once on the command line.")
    public List<String> deletePartial = List.of();

    @Parameter(names = "--typescript", description = "Write the typescript module to the given file.")
    public Path typescriptFile = null;

    @Parameter(names = "--environment", description = "The environment we are generating code for (only for Hive).")
    public String environmentId = null;

    /**
     * Holds a file name as a String, unlike the Path-typed output options.
     */
    @Parameter(names = "--hive", description = "File to write Hive warehouse ddl file. Will emit Hive statements, unless --redshift-schema is specified, in which case redshift DDL is emitted")
    public String hiveFile = null;

    @Parameter(names = "--redshift", description = "File to write Redshift warehouse ddl file. Will emit Redshift PSQL statements. You must also specify --redshift-schema.")
    public String redshiftFile = null;

    @Parameter(names = "--snowflake", description = "File to write Snowflake warehouse ddl file. Will emit snowsql statements.")
    public String snowflakeFile = null;

    /**
     * Used together with --redshift, whose description requires it.
     */
    @Parameter(names = "--redshift-schema", description = "Defines the redshift external schema in which we should generate Causal external tables.")
    public String redshiftSchema = null;

    @Parameter(names = "--java", description = "Directory to write java code. Default is not to emit java.")
    public Path javaDirectory = null;

    @Parameter(names = "--ruby", description = "File to write ruby API code. Default is not to emit ruby.")
    public Path rubyFile = null;

    @Parameter(names = "--swift", description = "(alpha prerelase) Directory to write swift code for the iOS client. Default is not to emit swift.")
    public Path swiftDirectory = null;

    @Parameter(names = "--kotlin", description = "(alpha prerelease) Directory to write kotlin code for the Android client. Default is not to emit kotlin.")
    public Path kotlinDirectory = null;

    /**
     * The default comes from Parser.getDefaultIngress() each time a CompilerArgs is constructed,
     * and --webhook-server below uses the same default.
     */
    @Parameter(names = "--config-server", description = "Use the given configuration server. (ONLY FOR CAUSAL DEBUGGING)")
    public String configServerURL = Parser.getDefaultIngress();

    @Parameter(names = "--webhook-server", description = "Use the given hook server. (ONLY FOR CAUSAL DEBUGGING)")
    public String hookServerURL = Parser.getDefaultIngress();

    /**
     * Per its description, compilation stops if the configuration server cannot be reached when
     * this is set.
     */
    @Parameter(names = "--force-requery", description = "Force grabbing data from the configuration server. Die if we cannot connect.")
    public boolean forceRequery = false;

    @Parameter(names = "--token", description = "The authorization token with which to access data on Causal.")
    public String token = null;

    @Parameter(names = "--no-compatibility-check", description = "Don't check that the FDL is compatible with the current state of the data warehouse.")
    public boolean noCompatibilityCheck = false;

    /**
     * Turns warehouse compatibility failures into warnings; --no-compatibility-check above skips
     * the check entirely.
     */
    @Parameter(names = "--warn", description = "Only warn on warn on warehouse compatibility checks, do not error out")
    public boolean warnOnly = false;

    @Parameter(names = "--no-control-check", description = "Only warn if the current control values are incompatible with the FDL file. Default is a compile error.")
    public boolean noControlCheck = false;

    @Parameter(names = "--template", description = "Name of a mustache file to expand.")
    public Path templateFile = null;

    @Parameter(names = "--template-params", description = "Name of json file to feed to the template in the 'params' context. The file should contain a single JSON object, and the object's fields are available as top level variables in the template ")
    public Path templateParamFile = null;

    @Parameter(names = "--template-out", description = "Where the expanded template is written to. Default is standard out.")
    public Path templateOutFile = null;

    public boolean reformat = false;

    @Parameter(names = "--gen-internal", description = "For debugging purposes only. Generate the internal templates into the given directory")
    public Path genInternal = null;

    @Parameter(names = "--load-dao", description = "For debugging purposes only. Compile and load the java data access objects.")
    public boolean loadDao = false;

    /**
     * A null value means the current classpath is used. Otherwise the text uses javac's -cp
     * syntax, meaning entries joined by the platform path separator.
     */
    @Parameter(names = "--compiler-classpath", description = "Where the Java system compiler gets the Causal runtime and dependencies when compiling FDL java classes. Default is to use the current classpath, which is correct in most situations. Same format as the -cp option to javac")
    public String compilerClasspath = null;

    /**
     * When the flag is absent, partitions are looked up over the last 14 days.
     */
    @Parameter(names = "--number-of-days-of-partitions", description = "This parameter controls the number of days to look back for partitions.")
    public int numberOfDaysOfPartitions = 14;

    /**
     * Boolean options take no value in JCommander: naming the flag sets it to true.
     */
    @Parameter(names = "--version", description = "Print the compiler version and exit.")
    public boolean version = false;

    @Parameter(names = "--help", description = "Print this message.")
    public boolean showUsage = false;
}
