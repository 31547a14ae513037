// Stand-in for the host program Fendanex: its localized user-interface texts. A key's text comes from
// Resource.properties beside this class; a key the file does not hold gives the key itself, so every
// key still gives its own distinct string (combo boxes compare these texts). A system property
// fendanex.ui.KEY replaces the key's text (e.g. -Dfendanex.ui.ANNOUNCEMENT_POPUP_URL=http://127.0.0.1:PORT/...).
package com.fendanex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class Resource {

    private static final Properties texts = new Properties();

    static {
        try (InputStream in = Resource.class.getResourceAsStream("Resource.properties")) {
            if (in != null) texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // no texts: every key gives itself
        }
    }

    /** The text of a dialog or window element. */
    public static String getUIEX(String key) {
        return System.getProperty("fendanex.ui." + key, texts.getProperty(key, key));
    }

    /** The text of a menu item. */
    public static String getMenu(String key) {
        return texts.getProperty(key, key);
    }

    /** Fills {0}, {1}, ... of a message; a message without them gets the arguments appended. */
    public static String getMsgFormat(String fmt, String[] args) {
        if (args == null || args.length == 0) return fmt;
        if (!fmt.contains("{0")) return fmt + " (" + String.join(", ", args) + ")";
        return MessageFormat.format(fmt.replace("'", "''"), (Object[]) args);
    }

    /** A control's label as it reads inside a message: no mnemonic marker, no trailing colon. */
    public static String fixLabel(String label) {
        if (label == null) return "";
        return label.replaceAll("<[^>]*>", "").replace("&", "").trim().replaceAll(":$", "").trim();
    }
}
