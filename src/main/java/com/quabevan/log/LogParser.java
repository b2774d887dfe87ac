package com.quabevan.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses log content into categorised sections: errors, warnings,
 * player events, plugin events, and crash context blocks.
 */
public class LogParser {

    /** Structured holder for parsed log results. */
    public static final class ParseResult {
        public final List<String> errors        = new ArrayList<>();
        public final List<String> warnings      = new ArrayList<>();
        public final List<String> playerEvents  = new ArrayList<>();
        public final List<String> pluginEvents  = new ArrayList<>();
        public final List<String> crashLines    = new ArrayList<>();
        public final List<String> allLines;

        ParseResult(List<String> allLines) {
            this.allLines = allLines;
        }

        public int errorCount()   { return errors.size(); }
        public int warningCount() { return warnings.size(); }
    }

    /**
     * Parses the supplied log lines into a {@link ParseResult}.
     *
     * @param lines the raw log lines
     * @return populated ParseResult
     */
    public ParseResult parse(List<String> lines) {
        ParseResult result = new ParseResult(lines);
        boolean inStackTrace = false;

        for (String line : lines) {
            String upper = line.toUpperCase();

            // Detect stack trace continuations
            if (inStackTrace) {
                result.crashLines.add(line);
                if (!line.trim().startsWith("at ") && !line.trim().startsWith("...")
                        && !line.trim().startsWith("Caused by:")) {
                    inStackTrace = false;
                }
            }

            // Error / severe
            if (upper.contains("[ERROR]") || upper.contains("[SEVERE]")
                    || upper.contains("EXCEPTION") || upper.contains("CAUSED BY:")) {
                result.errors.add(line);
                if (upper.contains("EXCEPTION") || upper.contains("CAUSED BY:")) {
                    inStackTrace = true;
                    if (!result.crashLines.contains(line)) result.crashLines.add(line);
                }
            }
            // Warning
            else if (upper.contains("[WARN]") || upper.contains("[WARNING]")) {
                result.warnings.add(line);
            }

            // Player events
            if (upper.contains("JOINED THE GAME") || upper.contains("LEFT THE GAME")
                    || upper.contains("LOST CONNECTION") || upper.contains("WAS KICKED")
                    || upper.contains("WAS BANNED") || upper.contains("UUID OF PLAYER")) {
                result.playerEvents.add(line);
            }

            // Plugin events
            if (upper.contains("ENABLING ") || upper.contains("DISABLING ")
                    || upper.contains("COULD NOT LOAD") || upper.contains("ERROR ENABLING")
                    || upper.contains("ERROR DISABLING") || upper.contains("PLUGIN MANAGER")
                    || upper.contains("FAILED TO LOAD")) {
                result.pluginEvents.add(line);
            }

            // Crash blocks
            if (upper.contains("---- MINECRAFT CRASH REPORT ----")
                    || upper.contains("A FATAL ERROR HAS BEEN DETECTED")) {
                result.crashLines.add(line);
                inStackTrace = true;
            }
        }

        return result;
    }

    /**
     * Extracts only error and warning lines from a list of lines.
     *
     * @param lines input lines
     * @return filtered list
     */
    public List<String> filterErrorsAndWarnings(List<String> lines) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            String upper = line.toUpperCase();
            if (upper.contains("[ERROR]") || upper.contains("[SEVERE]")
                    || upper.contains("[WARN]") || upper.contains("[WARNING]")
                    || upper.contains("EXCEPTION")
                    || upper.contains("CAUSED BY:")) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Extracts lines that are directly related to plugin errors / messages.
     *
     * @param lines input lines
     * @return filtered list
     */
    public List<String> extractPluginErrors(List<String> lines) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            String upper = line.toUpperCase();
            if ((upper.contains("[ERROR]") || upper.contains("[SEVERE]"))
                    && (upper.contains("PLUGIN") || upper.contains("COULD NOT LOAD")
                    || upper.contains("ENABLING") || upper.contains("DISABLING"))) {
                result.add(line);
            }
        }
        return result;
    }
}
