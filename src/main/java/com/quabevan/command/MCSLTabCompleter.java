/*
 * Answers tab completion for the command by choosing a suggestion list from the argument position
 * and, after the first word, from that first word. The filter helper then narrows the chosen list
 * to entries that begin with what the sender has typed so far. Senders lacking the permission
 * check get nothing at any position.
 */
package com.quabevan.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Provides tab-completion for /mcsl and all its sub-commands.
 */
public class MCSLTabCompleter implements TabCompleter {

    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "help", "upload", "info", "errors", "players",
            "plugins", "mods", "share", "crash", "config", "reload"
    );

    private static final List<String> UPLOAD_ARGS = Arrays.asList(
            "100", "200", "500", "1000", "all", "errors"
    );

    private static final List<String> CONFIG_KEYS = Arrays.asList(
            "redaction.enabled", "redaction.redact-player-ips",
            "redaction.redact-server-ip", "redaction.redact-api-keys",
            "upload.default-lines", "upload.include-server-info-header",
            "upload.include-plugin-list", "upload.include-mod-list",
            "upload.async", "auto.upload-on-crash",
            "auto.upload-on-start", "auto.notify-ops-on-crash-upload",
            "share.include-server-ip", "share.include-port",
            "share.include-player-count", "share.include-performance"
    );

    private static final List<String> BOOL_VALUES = Arrays.asList(
            "true", "false"
    );

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Without the permission no sub-command names are revealed, since every later branch is
        // skipped.
        if (!sender.hasPermission("mcsl.use")) return Collections.emptyList();

        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }

        if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                case "upload": return filter(UPLOAD_ARGS, args[1]);
                // Offers the same line counts as upload but without the "all" and "errors"
                // choices.
                case "errors": return filter(Arrays.asList("100", "200", "500", "1000"), args[1]);
                case "config": return filter(CONFIG_KEYS, args[1]);
                default:       return Collections.emptyList();
            }
        }

        // Third-position suggestions exist only for config; any other first word falls through to
        // an empty list.
        if (args.length == 3 && args[0].equalsIgnoreCase("config")) {
            String key = args[1].toLowerCase();
            // Any key under one of these four prefixes gets true/false, whatever its actual type;
            // a key outside them gets no suggestions.
            if (key.startsWith("redaction.") || key.startsWith("auto.")
                    || key.startsWith("upload.") || key.startsWith("share.")) {
                return filter(BOOL_VALUES, args[2]);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Matches prefixes case-insensitively but returns entries in their original casing and list
     * order; an empty partial matches everything, and "RE" against the sub-commands yields only
     * "reload".
     */
    private List<String> filter(List<String> options, String partial) {
        String lp = partial.toLowerCase();
        List<String> result = new ArrayList<>();
        for (String s : options) {
            if (s.toLowerCase().startsWith(lp)) result.add(s);
        }
        return result;
    }
}
