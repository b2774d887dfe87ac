/*
 * Masks sensitive parts of log lines according to the plugin configuration, and every switch is
 * read again on each call. redact applies the player-IP, server-IP and secret patterns, then the
 * custom ones, each to the output of the one before. The custom patterns come from
 * redaction.custom-patterns and change only when reloadPatterns runs.
 */
package com.quabevan.log;

import com.quabevan.config.MCSLConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Replaces player IPs, the server IP, secrets and custom patterns with
 * [REDACTED] before a line leaves the server.
 */
public class LogRedactor {

    private static final String REDACTED = "[REDACTED]";

    /** Vanilla logs player addresses as "/203.0.113.5:51234". */
    private static final Pattern PLAYER_IP = Pattern.compile("(?<=/)\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d+)?");
    private static final Pattern SERVER_IP = Pattern.compile("(Starting Minecraft server on )\\S+");
    private static final Pattern API_KEY   =
            Pattern.compile("(?i)((?:key|token|password|secret)\\s*[=:]\\s*)[^\\s,;]+");

    private final MCSLConfig config;
    private List<Pattern> customPatterns;

    public LogRedactor(MCSLConfig config) {
        this.config = config;
        reloadPatterns();
    }

    /** Compiles redaction.custom-patterns again. */
    public void reloadPatterns() {
        List<Pattern> patterns = new ArrayList<>();
        for (String regex : config.getCustomRedactPatterns()) patterns.add(Pattern.compile(regex));
        // Assigned only after every regex compiles, so an invalid one throws
        // PatternSyntaxException and leaves the previous list in use.
        customPatterns = patterns;
    }

    public String redact(String line) {
        if (!config.isRedactionEnabled()) return line;
        if (config.isRedactPlayerIps()) line = PLAYER_IP.matcher(line).replaceAll(REDACTED);
        // $1 keeps "Starting Minecraft server on " and masks only the address that follows it.
        if (config.isRedactServerIp())  line = SERVER_IP.matcher(line).replaceAll("$1" + REDACTED);
        // Group 1 keeps the label, so "token: abc123;" becomes "token: [REDACTED];" because the
        // value stops at whitespace, a comma or a semicolon.
        if (config.isRedactApiKeys())   line = API_KEY.matcher(line).replaceAll("$1" + REDACTED);
        for (Pattern p : customPatterns) line = p.matcher(line).replaceAll(REDACTED);
        return line;
    }

    public List<String> redactAll(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(redact(line));
        return out;
    }
}
