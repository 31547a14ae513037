// Stand-in for the host program Fendanex: renders the SMCL-like markup that the plug-ins
// hand to display/error as plain text for stdout.
package com.fendanex;

public class Smcl {

    private static int column = 0;

    /** Plain text of {@code s}; {@code {col N}} pads to the column of the current line. */
    public static synchronized String toText(String s) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            int end = ch == '{' ? closing(s, i) : -1;
            if (end < 0) {
                append(out, String.valueOf(ch));
                i++;
                continue;
            }
            tag(out, s.substring(i + 1, end));
            i = end + 1;
        }
        return out.toString();
    }

    private static int closing(String s, int open) {
        int depth = 0;
        for (int j = open; j < s.length(); j++) {
            if (s.charAt(j) == '{') depth++;
            else if (s.charAt(j) == '}' && --depth == 0) return j;
        }
        return -1;
    }

    private static void tag(StringBuilder out, String tag) {
        int colon = tag.indexOf(':', tag.startsWith("browse \"") ? tag.indexOf('"', 8) : 0);
        String name = (colon < 0 ? tag : tag.substring(0, colon)).trim();
        String[] words = name.split("\\s+");
        if (colon >= 0 && !name.startsWith("c ")) {
            // {bf:x}, {text:x}, {browse "url":x}, {helpb cmd:x}, {right:x}, ...
            String text = toTextNested(tag.substring(colon + 1));
            if (name.equals("right")) append(out, " ".repeat(Math.max(1, 80 - column - text.length())));
            append(out, text);
            return;
        }
        switch (words[0]) {
            case "hline":
                append(out, "-".repeat(words.length > 1 ? parse(words[1], 1) : Math.max(1, 80 - column)));
                break;
            case "space":
                append(out, " ".repeat(words.length > 1 ? parse(words[1], 1) : 1));
                break;
            case "col":
                int col = words.length > 1 ? parse(words[1], 1) - 1 : 0;
                append(out, " ".repeat(Math.max(col > column ? col - column : 0, 0)));
                break;
            case "c":
                String c = tag.substring(1).trim();
                append(out, c.equals("|") ? "|" : c.equals("-") ? "-" : "+");
                break;
            case "p_end":
                if (column > 0) append(out, "\n");
                break;
            case "p": case "text": case "txt": case "result": case "res": case "error": case "err":
            case "input": case "bf": case "it": case "sf": case "reset":
                break;
            default:
                append(out, "{" + tag + "}");
        }
    }

    private static String toTextNested(String s) {
        int saved = column;
        String text = toText(s);
        column = saved;
        return text;
    }

    private static int parse(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static void append(StringBuilder out, String text) {
        out.append(text);
        int nl = text.lastIndexOf('\n');
        column = nl < 0 ? column + text.length() : text.length() - nl - 1;
    }
}
