/*
 * Starts the Python vehicle stub as a child process on data written to a fresh temp directory,
 * then reads its output to learn the port and any startup lines. Tests pass origin to the app, use
 * printed to look up values announced at startup and mails to read the outbox, and must call close
 * to end the process.
 */
package de.tk.automaterial;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Runs stubs/vehicle_server.py on a free localhost port with the test's own data file. */
final class Stub implements AutoCloseable {
    static final String TOKEN = "T0123456789012345678901234567890123";
    static final String FLEET = "0123456789abcdef0123456789abcdef";
    final Process process;
    final String origin;
    final File outbox;
    final List<String> printed = new ArrayList<>();

    Stub(String json) throws Exception { this(json, 0); }

    Stub(String json, int port) throws Exception {
        File dir = Files.createTempDirectory("vehicle-server").toFile();
        File data = new File(dir, "data.json");
        Files.writeString(data.toPath(), json);
        outbox = new File(dir, "outbox");
        // The first output line must be the port the server bound, and stderr is merged into
        // stdout so error text shares that one stream.
        process = new ProcessBuilder("python3", "stubs/vehicle_server.py", data.getPath(), "--port", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        origin = "https://localhost:" + out.readLine().trim();
        // Lines up to the "Bereit." marker are kept for printed, and reading stops there.
        for (String line; (line = out.readLine()) != null && !line.equals("Bereit."); ) printed.add(line);
    }

    /** A printed line that starts with the given words, without them. */
    String printed(String words) {
        // Returns the text after the first ": " found past the given words, so "Code: X" with
        // words "Code" gives "X". Throws, listing every kept line, when no line starts with the
        // words.
        for (String line : printed) if (line.startsWith(words)) return line.substring(line.indexOf(": ", words.length()) + 2);
        throw new AssertionError(words + " not in " + printed);
    }

    /** The mails written so far, oldest first. */
    List<String> mails() throws Exception {
        List<String> out = new ArrayList<>();
        // listFiles gives null when the outbox does not exist, which yields an empty list. Files
        // are sorted by name and read as ISO-8859-1, so each byte becomes one character.
        File[] files = outbox.listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File file : files) out.add(Files.readString(file.toPath(), StandardCharsets.ISO_8859_1));
        }
        return out;
    }

    @Override public void close() { process.destroy(); }
}
