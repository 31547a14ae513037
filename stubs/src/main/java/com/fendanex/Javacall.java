// Stand-in for the host program Fendanex: its javacall class loader. The plug-ins (packages
// com.fendanex.plugins and com.fendanex.h2o) are loaded by a loader of their own that jars can
// be added to; the host's API and the libraries come from the parent.
package com.fendanex;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class Javacall {

    static class PluginLoader extends URLClassLoader {

        PluginLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }

        static boolean isPlugin(String name) {
            return name.startsWith("com.fendanex.plugins.") || name.startsWith("com.fendanex.h2o.");
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!isPlugin(name)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c == null) c = findClass(name);
                if (resolve) resolveClass(c);
                return c;
            }
        }

        void addJar(URL url) {
            addURL(url);
        }
    }

    private static PluginLoader loader;

    static synchronized PluginLoader loader() {
        if (loader == null) {
            URL classes = Javacall.class.getProtectionDomain().getCodeSource().getLocation();
            loader = new PluginLoader(new URL[] { classes }, Javacall.class.getClassLoader());
        }
        return loader;
    }

    /** Adds a jar (resolved against the working directory) to the loader that loaded {@code owner}. */
    public static void addToClasspath(Class<?> owner, String jar) throws IOException {
        File f = com.fendanex.sfi.SFIToolkit.resolvePath(jar);
        if (!f.isFile()) throw new IOException("file " + jar + " not found");
        ClassLoader cl = owner.getClassLoader();
        if (!(cl instanceof PluginLoader)) throw new IOException(owner.getName() + " was not loaded by javacall");
        try {
            ((PluginLoader) cl).addJar(f.toURI().toURL());
        } catch (MalformedURLException e) {
            throw new IOException(e);
        }
    }

    public static ClassLoader getClassLoader(String className) {
        try {
            return loader().loadClass(className).getClassLoader();
        } catch (ClassNotFoundException e) {
            return loader();
        }
    }
}
