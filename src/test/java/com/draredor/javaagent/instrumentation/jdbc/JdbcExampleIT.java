/*
 * Each test runs JdbcExample in a child JVM through runExample, then searches the captured output.
 * span picks an exported span by its SQL text, and attribute pulls one key's value out of it. The
 * tests cover bound values by index and by name, the switch that turns capture off, and a failed
 * statement, which needs the OTLP JSON exporter.
 */
package com.draredor.javaagent.instrumentation.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Starts the example under the real agent with the extension, as the README's start command does,
 * and reads the JDBC spans that the console exporter prints.
 */
class JdbcExampleIT {

    @Test
    void boundValuesAreOnEachJdbcSpan() throws Exception {
        List<String> output = runExample();
        assertTrue(output.contains("selected name: apple"), String.join("\n", output));

        String insert = span(output, "INSERT INTO items");
        assertEquals("7", attribute(insert, "db.bind_parameter.1"));
        assertEquals("apple", attribute(insert, "db.bind_parameter.2"));
        // H2 prints an NClob as "clob<id>: ...", not its text.
        assertTrue(attribute(insert, "db.bind_parameter.3").startsWith("clob"), insert);

        assertEquals("7", attribute(span(output, "SELECT name FROM items"), "db.bind_parameter.1"));

        // The named setter's value, and the SQL type code (Types.INTEGER) of the named OUT parameter.
        String call = span(output, "SELECT ?, ?");
        assertEquals("pear", attribute(call, "db.bind_parameter.?1"));
        assertEquals("4", attribute(call, "db.bind_parameter.?2"));
    }

    @Test
    void captureTurnedOffLeavesTheSpansWithoutBoundValues() throws Exception {
        // The spans must still exist, because span fails the test if one is missing; only the bind
        // attributes may be gone.
        List<String> output = runExample("-Dotel.instrumentation.bind-parameter-values.enabled=false");
        for (String statement : Arrays.asList("INSERT INTO items", "SELECT name FROM items", "SELECT ?, ?")) {
            assertFalse(span(output, statement).contains("db.bind_parameter"), statement);
        }
    }

    @Test
    void failedStatementKeepsItsErrorOnTheSpan() throws Exception {
        // The console exporter prints no status; the OTLP JSON one does, one span per "traceId".
        List<String> output = runExample("-Dotel.traces.exporter=logging-otlp");
        assertTrue(output.contains("second insert refused: 23505"), String.join("\n", output));
        // Splitting on the traceId opening gives one piece per span. The quoted full statement
        // then picks the two-column insert, not the three-column one. A status code of 2 in OTLP
        // means error.
        String failed = Arrays.stream(String.join("\n", output).split("\\{\"traceId\":"))
                .filter(span -> span.contains("\"INSERT INTO items (id, name) VALUES (?, ?)\""))
                .findFirst()
                .orElseThrow(() -> new AssertionError("no span for the failed insert in\n" + String.join("\n", output)));
        assertTrue(failed.contains("\"key\":\"db.bind_parameter.2\",\"value\":{\"stringValue\":\"pear\"}"), failed);
        assertTrue(failed.contains("\"status\":{\"code\":2}"), failed);
    }

    private static List<String> runExample(String... switches) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-javaagent:target/otel/opentelemetry-javaagent.jar",
                "-Dotel.javaagent.extensions=target/otel-jdbc-bind-parameter-extension.jar",
                "-Dotel.traces.exporter=console",
                "-Dotel.metrics.exporter=none",
                "-Dotel.logs.exporter=none"));
        // Switches sit before -cp, so they are JVM options. A later -D for the same property, as
        // with otel.traces.exporter, overrides the console setting above.
        command.addAll(Arrays.asList(switches));
        command.addAll(Arrays.asList(
                "-cp", "target/test-classes" + File.pathSeparator + "target/otel/h2.jar",
                "com.draredor.example.JdbcExample"));
        // Standard error is merged in, so exporter lines are captured whichever stream they are
        // written to.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> output;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            // Reading to the end before waiting keeps the child from blocking on a full pipe.
            output = reader.lines().collect(Collectors.toList());
        }
        assertTrue(process.waitFor(2, TimeUnit.MINUTES), "the example did not end");
        assertEquals(0, process.exitValue(), String.join("\n", output));
        return output;
    }

    /**
     * The statement text directly follows "db.statement=", so it works as a prefix. For the two
     * inserts that share one, the first matching line in the output wins.
     */
    private static String span(List<String> output, String statement) {
        return output.stream()
                .filter(line -> line.contains("LoggingSpanExporter") && line.contains("db.statement=" + statement))
                .findFirst()
                .orElseThrow(() -> new AssertionError("no span for " + statement + " in\n" + String.join("\n", output)));
    }

    private static String attribute(String span, String key) {
        // The key must follow '{' or a space, so it is not matched as the tail of a longer key.
        // The value runs to the next comma or closing brace: in "{db.bind_parameter.1=7, ..." it
        // is "7".
        Matcher matcher = Pattern.compile("[{ ]" + Pattern.quote(key) + "=([^,}]*)").matcher(span);
        assertTrue(matcher.find(), key + " missing in " + span);
        return matcher.group(1);
    }
}
