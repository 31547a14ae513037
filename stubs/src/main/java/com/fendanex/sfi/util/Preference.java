// Stand-in for the host program Fendanex: saved preferences, kept in a properties file
// (the system property fendanex.prefs, else ~/.fendanex/prefs.properties) so that they outlive the session.
package com.fendanex.sfi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Preference {

    private static Properties load() {
        Properties p = new Properties();
        File f = file();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                // unreadable preferences count as none
            }
        }
        return p;
    }

    private static void save(Properties p) {
        File f = file();
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "Fendanex saved preferences");
        } catch (IOException e) {
            System.err.println("preferences not saved: " + e.getMessage());
        }
    }

    static File file() {
        String path = System.getProperty("fendanex.prefs");
        return path != null ? new File(path) : new File(System.getProperty("user.home"), ".fendanex/prefs.properties");
    }

    public static synchronized String getSavedPref(String section, String key, String dflt) {
        return load().getProperty(section + "/" + key, dflt);
    }

    public static synchronized void setSavedPref(String section, String key, String value) {
        Properties p = load();
        p.setProperty(section + "/" + key, value);
        save(p);
    }

    public static synchronized void deleteSavedPref(String section, String key) {
        Properties p = load();
        p.remove(section + "/" + key);
        save(p);
    }
}
