// Stand-in for the Bukkit API (not Bukkit itself): the colour codes the plugin uses.
package org.bukkit;

public enum ChatColor {
    BLUE('9'), GREEN('a'), RED('c'), GOLD('6'), YELLOW('e'), GRAY('7'), BOLD('l'), UNDERLINE('n'), RESET('r');

    public static final char COLOR_CHAR = '§';
    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "" + COLOR_CHAR + code; }

    /** Turns altChar followed by a colour or format code into a § code. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        return text.replaceAll("\\Q" + altChar + "\\E(?=[0-9a-fk-orA-FK-OR])", String.valueOf(COLOR_CHAR));
    }

    /** Used by the stand-in server to print what players see without colour codes. */
    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll(COLOR_CHAR + "[0-9a-fk-orA-FK-OR]", "");
    }
}
