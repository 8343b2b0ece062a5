/*
 * Static helpers that read JVM system properties, join paths, fill named placeholders in text,
 * open classpath resources, copy a stream into a file and Base64-encode a string through
 * EncodeServiceImpl; none of them keep state between calls.
 */
package com.calrorel.commons.helper;

import com.calrorel.commons.base64.EncodeServiceImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Helper {

    /**
     * Matches a brace pair around a name that holds no braces itself, so "{greeting}" gives group
     * 1 "greeting", while in "{{a}}" only the inner "{a}" matches.
     */
    private static final Pattern NAMED_PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

    public static final class OS {
        public static final String OS = System.getProperty("os.name");
    }

    public static String getCurrentDir() {
        // Resolving the empty path against the process's working directory gives that directory as
        // an absolute path.
        return Paths.get("").toAbsolutePath().toString();
    }

    public static String getUserDir() {
        return System.getProperty("user.dir");
    }

    public static String getUserHome(String fallback) {
        String userHome = System.getProperty("user.home");
        // The fallback is returned when Strings.containsValue rejects the property, for example
        // when user.home is not set.
        return Strings.containsValue(userHome) ? userHome : fallback;
    }

    public static String getUserName() {
        return System.getProperty("user.name");
    }

    public static String joinPath(String... parts) {
        // At least one part is required: an empty array fails on parts[0]; on Unix joinPath("a",
        // "b", "c") gives "a/b/c".
        return Paths.get(parts[0], Arrays.copyOfRange(parts, 1, parts.length)).toString();
    }

    public static String getCurrentAgentProcessId() {
        return String.valueOf(ProcessHandle.current().pid());
    }

    /**
     * Replaces each {name} with the value of the property of that name; all other text stays as it is
     */
    public static String formatNamedPlaceholders(String text, Map<String, Object> properties) {
        Matcher matcher = NAMED_PLACEHOLDER.matcher(text);
        StringBuilder formatted = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1);
            // A name missing from the map keeps its whole match, so "{x}" stays "{x}"; a key that
            // is present but maps to null still goes through Strings.trimNull.
            String value = properties.containsKey(name) ? Strings.trimNull(properties.get(name)) : matcher.group();
            // quoteReplacement makes '$' and '\' in the value literal, since appendReplacement
            // would otherwise read them as group references.
            matcher.appendReplacement(formatted, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(formatted);
        return formatted.toString();
    }

    public static InputStream loadResourceFileStream(String resource) {
        return Helper.class.getResourceAsStream(resource);
    }

    public static void copyFileUsingStream(InputStream source, File dest) throws IOException {
        // The try block closes the caller's stream, so the stream can't be reused after this call;
        // REPLACE_EXISTING overwrites a file already at dest.
        try (InputStream input = source) {
            Files.copy(input, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static String encodeToBase64(String value) {
        return new EncodeServiceImpl().encode(value);
    }
}
