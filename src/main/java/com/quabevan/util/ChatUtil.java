/*
 * Static helpers for messages to a Bukkit command sender: '&' colour codes translated to Minecraft
 * formatting codes, repeated strings, blank lines and a message ending in a clickable link.
 */
package com.quabevan.util;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;

/**
 * Chat helpers: '&' colour codes, blank lines, rules and clickable links.
 */
public final class ChatUtil {

    private ChatUtil() {}

    public static String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    public static void newLine(CommandSender sender) {
        sender.sendMessage("");
    }

    /**
     * Gives "" when n is zero or negative, as the loop never runs.
     */
    public static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }

    /** Sends prefix + text, followed by linkText, which opens url when clicked. */
    public static void sendWithLink(CommandSender sender, String prefix, String text,
                                    String linkText, String url) {
        TextComponent link = new TextComponent(linkText);
        link.setColor(ChatColor.AQUA);
        link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        // The prefix and text pass through legacy-code parsing so their colours carry into
        // components; the added space keeps the link apart from the text.
        sender.spigot().sendMessage(
                new TextComponent(TextComponent.fromLegacyText(color(prefix + text + " "))), link);
    }
}
