// Stand-in for the host program Fendanex: its window tools. Scaling follows the screen's resolution;
// commands handed back by a screen go to the stand-in's command reader; the host's dialog boxes and
// viewer do not exist here, so opening one prints what the host would open.
package com.fendanex.ui;

import com.fendanex.Fendanex;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.Area;

public class UITools {

    /** The screen's resolution over 96 dpi, at least 1. */
    public static double getScaleFactor() {
        if (GraphicsEnvironment.isHeadless()) return 1.0;
        return Math.max(1.0, Toolkit.getDefaultToolkit().getScreenResolution() / 96.0);
    }

    public static int scaleX(int x) {
        return (int) Math.round(x * getScaleFactor());
    }

    public static int scaleY(int y) {
        return (int) Math.round(y * getScaleFactor());
    }

    public static boolean isRetina() {
        return false;
    }

    public static int getJavaMajorVersion() {
        return Runtime.version().feature();
    }

    /** The host sets its own fonts; the stand-in keeps the look and feel's. */
    public static void setupGlobalFonts() {
    }

    /** The host lists its open windows in its Window menu; the stand-in has no menu. */
    public static void registerWindows() {
    }

    /** Native in the host (Windows and Mac only). */
    public static boolean _isDarkThemeAcive() {
        return false;
    }

    /** The desktop's window background as 0xRRGGBB. */
    public static int _getSysWindowBg() {
        return SystemColor.window.getRGB() & 0xFFFFFF;
    }

    /** The last digit of the licence's serial number, c(serial) (`set serial N`; 0 when not set). */
    public static Integer _getSnLast() {
        String sn = Fendanex.state().settings.getOrDefault("serial", "0").trim();
        return sn.isEmpty() ? 0 : Character.digit(sn.charAt(sn.length() - 1), 10);
    }

    /** Centers the window on its owner, or on the screen when it has none. */
    public static void centerOnParent(Window window) {
        Window owner = window.getOwner();
        window.setLocationRelativeTo(owner != null && owner.isShowing() ? owner : null);
    }

    /** Hands a command to the host: echoed if asked, then run by the command reader. */
    public static void queue(String cmd, boolean echo) {
        Fendanex.queue(cmd, echo);
    }

    /** Opens the host's viewer on a command such as "help import_delimited". */
    public static void view(String cmd) {
        Fendanex.out().println("(viewer: " + cmd + ")");
        Fendanex.out().flush();
    }

    /** Opens the host's dialog box {@code name}; {@code altname} and {@code arg} go to the dialog. */
    public static void showDialog(String name, String altname, String arg) {
        StringBuilder sb = new StringBuilder("(dialog box: ").append(name);
        if (altname != null) sb.append(", altname ").append(altname);
        if (arg != null) sb.append(", argument ").append(arg);
        Fendanex.out().println(sb.append(")"));
        Fendanex.out().flush();
    }

    /** True while the host runs a command. */
    public static boolean isStataBusy() {
        return Fendanex.isBusy();
    }

    /** True while one of the host's modal dialogs is open; the stand-in has none. */
    public static boolean isStataModal() {
        return false;
    }

    /** True when the rectangle lies on the screens in full. */
    public static boolean isRectFullyVisible(Rectangle r) {
        if (GraphicsEnvironment.isHeadless()) return false;
        Area screens = new Area();
        for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
            screens.add(new Area(d.getDefaultConfiguration().getBounds()));
        return screens.contains(r);
    }

    /** Runs a command now, through the command reader. */
    public static void execute(String cmd) {
        Fendanex.run(cmd);
    }
}
