/*
 * Loads multi-image .ico resources from the classpath and picks the image that best fits a
 * requested size on the current display, for use on buttons and as window images. A constructor
 * reads the whole resource, switching to a "-dark" variant under a dark theme, and parses every
 * contained image into a list sorted by bit depth, width and height, largest first. The static
 * helpers check a shared cache keyed by resource and size, build a loader on a miss, and store the
 * chosen image. The cache is discarded whenever the detected theme flips between light and dark,
 * so images are reloaded for the new theme.
 */
package com.fendanex.plugins.ui;

import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Platform;
import com.fendanex.ui.UITools;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.UIManager;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.common.bytesource.ByteSource;
import org.apache.commons.imaging.common.bytesource.ByteSourceArray;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class IconLoader {

	/**
	 * Parsed images of this resource, kept sorted by loadIcons so getBestIcon can take the first
	 * one that fits.
	 */
	private List<IcoData> iconList;
	/**
	 * Path actually loaded, which may be the "-dark" variant; getBestIcon(Dimension) builds its
	 * cache key from it.
	 */
	private String resource;
	private boolean debug = false;
	/**
	 * Logical size for each icon constant; overloads without a size unbox this map's value, so a
	 * path not listed here throws NullPointerException before any try block is reached.
	 */
	private static Map<String, Integer> defaultSizeMap = new HashMap<String, Integer>();
	/**
	 * Shared by all loaders and keyed by getKey; getCachedImage replaces it wholesale on a theme
	 * change.
	 */
	private static Map<String, BufferedImage> iconCache = new HashMap<String, BufferedImage>(); 
	private final static String uipath = "/com/fendanex/plugins/ui/icons/";
	public final static String ICON_STATA_BADGE = uipath+"stata-badge.ico";
	public final static String ICON_BULLETPOINT = uipath+"bullet.ico";
	public final static String ICON_BACK = uipath+"back.ico";
	public final static String ICON_FORWARD = uipath+"forward.ico";
	public final static String ICON_CALENDAR = uipath+"calendar.ico";
	public final static String ICON_CUT = uipath+"cut.ico";
	public final static String ICON_COPY = uipath+"copy.ico";
	public final static String ICON_PASTE = uipath+"paste.ico";
	public final static String ICON_DIALOG = uipath+"dialog.ico";
	public final static String ICON_DIALOGHELP = uipath+"help.ico";
	public final static String ICON_RELOAD = uipath+"reload.ico";
	public final static String ICON_FIRST = uipath+"first.ico";
	public final static String ICON_LAST = uipath+"last.ico";
	public final static String ICON_PREV = uipath+"prev.ico";
	public final static String ICON_NEXT = uipath+"next.ico";
	public final static String ICON_RPT_DOWNLOAD = uipath+"report-download.ico";
	public final static String ICON_RPT_DOWNLOAD_OFF = uipath+"report-download-disabled.ico";
	public final static String ICON_DROPDOWN_ARROW = uipath+"dropdown-arrow.ico";
	public final static String ICON_DROPDOWN_ARROW_SEL = uipath+"dropdown-arrow-selected.ico";
	public final static String ICON_GEAR = uipath+"gear.ico";
	public final static String ICON_OPEN = uipath+"open.ico";
	public final static String ICON_TABLE_ADD_PLUS = uipath+"add-plain.ico";
	public final static String ICON_SORT_AZ = uipath+"sort-az.ico";
	

	/**
	 * Every listed icon defaults to 16 by 16 logical pixels, before display scaling.
	 */
	static
	{
		defaultSizeMap.put(ICON_STATA_BADGE, 16);
		defaultSizeMap.put(ICON_BULLETPOINT, 16);
		defaultSizeMap.put(ICON_BACK, 16);
		defaultSizeMap.put(ICON_FORWARD, 16);
		defaultSizeMap.put(ICON_CALENDAR, 16);
		defaultSizeMap.put(ICON_CUT, 16);
		defaultSizeMap.put(ICON_COPY, 16);
		defaultSizeMap.put(ICON_PASTE, 16);
		defaultSizeMap.put(ICON_DIALOG, 16);
		defaultSizeMap.put(ICON_DIALOGHELP, 16);
		defaultSizeMap.put(ICON_RELOAD, 16);
		defaultSizeMap.put(ICON_FIRST, 16);
		defaultSizeMap.put(ICON_LAST, 16);
		defaultSizeMap.put(ICON_PREV, 16);
		defaultSizeMap.put(ICON_NEXT, 16);
		defaultSizeMap.put(ICON_RPT_DOWNLOAD, 16);
		defaultSizeMap.put(ICON_RPT_DOWNLOAD_OFF, 16);
		defaultSizeMap.put(ICON_DROPDOWN_ARROW, 16);
		defaultSizeMap.put(ICON_DROPDOWN_ARROW_SEL, 16);
		defaultSizeMap.put(ICON_GEAR, 16);
		defaultSizeMap.put(ICON_OPEN, 16);
		defaultSizeMap.put(ICON_TABLE_ADD_PLUS, 16);
		defaultSizeMap.put(ICON_SORT_AZ, 16);
	}
	
	/**
	 * Theme seen at the last cache lookup; it starts light, so a dark theme at the first lookup
	 * empties the still-empty cache and records dark.
	 */
	private static boolean lastDark = false;
	
	/**
	 * Throws NullPointerException when the resource path cannot be found and lets
	 * ImageReadException through; an IOException while reading or parsing is only logged, leaving
	 * iconList empty or partly filled.
	 */
	public IconLoader(String resource) throws NullPointerException, ImageReadException {
		iconList = new ArrayList<>();

		if (isDark()) {
			// The parameter is reassigned too, so the lookup below opens the dark file when one
			// exists.
			this.resource = resource = getDarkResource(resource);
		} else {
			this.resource = resource;
		}
		
		InputStream is = getClass().getResourceAsStream(resource);
		
		if (is == null) {
			throw new NullPointerException("Unable to find resource: " + resource);
		}

		try {
			// The parser takes an in-memory byte source, so the stream is read to the end first.
			byte b[] = getBytes(is);
			ByteSourceArray bs = new ByteSourceArray(b);
			loadIcons(bs);
		} catch (IOException e) {
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
		}
		try { is.close(); } catch (IOException e) {}
	}
	
	public List<IcoData> getIcons() {
		return iconList;
	}

	/**
	 * Utilise a dark icon instead of a light one if possible
	 */
	private String getDarkResource(String resource) {
		// For ".../gear.ico" this tries ".../gear-dark.ico"; a path with no extension is returned
		// unchanged.
		String ext = FilenameUtils.getExtension(resource);
		
		if (!ext.isEmpty()) {
			ext = "." + ext;
			String s = StringUtils.removeEnd(resource, ext);
			s = s + "-dark" + ext;
			
			InputStream is = getClass().getResourceAsStream(s);
			
			if (is != null) {
				try {
					// The dark file is read fully only to confirm it can be read; the bytes are
					// discarded and the constructor opens it again. If this read fails, the light
					// path is kept.
					getBytes(is);
					resource = s;
				} catch (IOException e) {}
				
				try { is.close(); } catch (IOException e) {}
			}
		}
		
		return resource;
	}

	/**
	 * Utility functions for altering ui components
	 */
	
	public static void makeIconicButton(JButton button, String icon)
	{
		int sz = defaultSizeMap.get(icon);
		makeIconicButton(button, icon, new Dimension(sz, sz));
	}

	public static void makeIconicButton(JButton button, String icon, String disabledIcon)
	{
		int sz = defaultSizeMap.get(icon);
		makeIconicButton(button, icon, disabledIcon, new Dimension(sz, sz));
	}
	
	public static void makeIconicButton(JButton button, String icon, int defaultIconSize)
	{
		int sz = defaultIconSize;
		makeIconicButton(button, icon, new Dimension(sz, sz));
	}
	
	public static void makeIconicButton(JButton button, String icon, Dimension defaultIconSize)
	{
		makeIconicButton(button, icon, null, defaultIconSize);
	}
	
	public static void makeIconicButton(JButton button, String icon, String disabledIcon, Dimension defaultIconSize)
	{
		// The margin is zeroed only when the main icon was set; a disabled icon that fails to load
		// is logged and the button keeps its previous disabled icon.
		if (setButtonIcon(button, icon, defaultIconSize))
		{
			button.setMargin(new Insets(0, 0, 0, 0));
			
			if (disabledIcon != null) {
				try
				{
					
					// The disabled image is looked up at the same logical size as the main icon
					// and cached under its own path.
					String key = getKey(disabledIcon, defaultIconSize.width, defaultIconSize.height);
				
					BufferedImage bi = getCachedImage(key);
					
					if (bi == null) {
						IconLoader il = new IconLoader(disabledIcon);
						bi = il.getBestIcon(defaultIconSize);
						iconCache.put(key, bi);
					}
					
					BetterImageIcon disabledImageIcon = new BetterImageIcon(bi);
					button.setDisabledIcon(disabledImageIcon);
				}
				catch (NullPointerException | ImageReadException e)
				{				
					SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
				}
			}
		}
	}
	
	/**
	 * Fetches a value from the cache ensuring that we clear the cache and reload all
	 * values if the current theme changes between light and dark
	 */
	private static BufferedImage getCachedImage(String key) {
		// If we're dark, we need to clear the cache and reload all values
		if (isDark() != lastDark) {
			// isDark is checked again on every lookup, so a theme switch is noticed at the next
			// lookup of any key.
			lastDark = isDark();
			// Clear cache and fetch
			iconCache = new HashMap<>();
		}
		
		return iconCache.get(key);
	}

	public static boolean setButtonIcon(AbstractButton button, String icon)
	{
		int sz = defaultSizeMap.get(icon);
		return setButtonIcon(button, icon, new Dimension(sz, sz));
	}
	
	public static boolean setButtonIcon(AbstractButton button, String icon, int defaultIconSize)
	{
		int sz = defaultIconSize;
		return setButtonIcon(button, icon, new Dimension(sz, sz));
	}
	
	/**
	 * Keys join path and logical size, e.g. a 16x16 request gives "<path>_16_16"; the display
	 * scale is not part of the key.
	 */
	private static String getKey(String resource, int width, int height) {
		return resource+"_"+width+"_"+height;
	}
	
	public static boolean setButtonIcon(AbstractButton button, String icon, Dimension defaultIconSize)
	{
		// Returns true only if an image was obtained and set; a missing resource or a parse
		// failure is logged and the button's icons are left as they were.
		boolean success = false;
		try
		{
			String key = getKey(icon, defaultIconSize.width, defaultIconSize.height);
		
			BufferedImage bi = getCachedImage(key);
			
			if (bi == null) {
				IconLoader il = new IconLoader(icon);
				bi = il.getBestIcon(defaultIconSize);
				iconCache.put(key, bi);
			}
			
			BetterImageIcon defaultIcon = new BetterImageIcon(bi);
			button.setIcon(defaultIcon);
			// The pressed state shows the same image as the normal state.
			button.setPressedIcon(defaultIcon);

			// Existing state icons are rewrapped as BetterImageIcon; each conversion has its own
			// try, so an exception in one does not skip the others.
			try{ button.setDisabledIcon(BetterImageIcon.iconToBetterImageIcon(button.getDisabledIcon())); } catch (Exception e) {}
			try{ button.setDisabledSelectedIcon(BetterImageIcon.iconToBetterImageIcon(button.getDisabledSelectedIcon())); } catch (Exception e) {}
			try{ button.setRolloverIcon(BetterImageIcon.iconToBetterImageIcon(button.getRolloverIcon())); } catch (Exception e) {}
			try{ button.setRolloverSelectedIcon(BetterImageIcon.iconToBetterImageIcon(button.getRolloverSelectedIcon())); } catch (Exception e) {}
			try{ button.setSelectedIcon(BetterImageIcon.iconToBetterImageIcon(button.getSelectedIcon())); } catch (Exception e) {}
			
			success = true;
		}
		catch (NullPointerException | ImageReadException e)
		{
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
		}
		return success;
	}

	public static Image getBestImage(String resource)
	{
		// Same lookup as getBestIcon, returned as an Image through BetterImageIcon; an unlisted
		// resource without an explicit size, or one that cannot be loaded, surfaces as
		// NullPointerException.
		BufferedImage bi = getBestIcon(resource);
		BetterImageIcon icon = new BetterImageIcon(bi);
		return BetterImageIcon.iconToImage(icon);
	}

	public static Image getBestImage(String resource, int defaultIconSize)
	{
		BufferedImage bi = getBestIcon(resource, defaultIconSize);
		BetterImageIcon icon = new BetterImageIcon(bi);
		return BetterImageIcon.iconToImage(icon);
	}

	public static Image getBestImage(String resource, Dimension defaultIconSize)
	{
		BufferedImage bi = getBestIcon(resource, defaultIconSize);
		BetterImageIcon icon = new BetterImageIcon(bi);
		return BetterImageIcon.iconToImage(icon);
	}
	
	private static BufferedImage getBestIcon(String resource)
	{
		int sz = defaultSizeMap.get(resource);
		return getBestIcon(resource, new Dimension(sz, sz));
	}
	
	private static BufferedImage getBestIcon(String resource, int defaultIconSize)
	{
		int sz = defaultIconSize;
		return getBestIcon(resource, new Dimension(sz, sz));
	}
	
	private static BufferedImage getBestIcon(String resource, Dimension defaultIconSize)
	{
		BufferedImage bi = null;

		String key = getKey(resource, defaultIconSize.width, defaultIconSize.height);
		
		bi = getCachedImage(key);
		
		if (bi != null) {
			return bi;
		}
		
		try
		{
			IconLoader il = new IconLoader(resource);
			bi = il.getBestIcon(defaultIconSize);
		}
		catch (NullPointerException | ImageReadException e)
		{				
			SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e));
		}
		
		// Unlike setButtonIcon, a load failure is logged and then turned into a bare
		// NullPointerException, so callers get an exception rather than null.
		if (bi == null) {
			throw new NullPointerException();
		}

		iconCache.put(key, bi);
		
		return bi;
	}

	/**
	 * Instance functions
	 */
	
	private BufferedImage getBestIcon(Dimension d) throws ImageReadException {
		
		String key = getKey(resource, d.width, d.height);
	
		BufferedImage bi = getCachedImage(key);
		
		if (bi != null) {
			return bi;
		}
		
		// The target is in device pixels: a 16x16 request at 144 dpi on Windows becomes 24x24.
		double scaleFactor = getScaleFactor();

		int width =  (int) (d.width * scaleFactor);
		int height =  (int) (d.height * scaleFactor);

		int maxbits = 0;
		
		if (debug) {
			SFIToolkit.displayln(Arrays.toString(iconList.toArray()));
		}

		// Since the list is ordered by bit depth before size, the first fit is the largest fitting
		// image of the highest bit depth that has any fit. Example: entries 32-bit 32x32, 32-bit
		// 16x16 and 8-bit 24x24 with a 24x24 target give the 32-bit 16x16.
		for (int i=0;i< iconList.size();i++ ) {
			IcoData data = iconList.get(i);

			// Track the highest bit depth seen
			if ( data.bits > maxbits) {
				maxbits =  data.bits;
			}
			
			// When nothing fits, the loop falls through to the first entry, the largest image of
			// the highest bit depth, which is not cached; an empty list throws
			// IndexOutOfBoundsException there.
			if (data.width <= width && data.height <= height) {
				if (debug) {
					SFIToolkit.displayln("loading:" + data);
				}
				
				iconCache.put(key, data.image);
				return data.image;
			} 
		}
		
		// Should be at least one image when we load an ico
		return iconList.get(0).image;
	}

	/**
	 * When on, getBestIcon prints the parsed list and the entry it picks.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Each image's size, pixels and bit count are fetched from the parser by index;
	 * ImageReadException and IOException pass up to the constructor.
	 */
	private void loadIcons(ByteSource bs) throws ImageReadException, IOException {

		IcoImageParser parser = new IcoImageParser();
		int count = parser.getImageCount(bs);

		for (int i=0; i<count; i++) {
			IcoData data = new IcoData();
			Dimension size = parser.getImageSize(bs,i);
			data.image = parser.getBufferedImage(bs,i);
			data.width = size.width;
			data.height = size.height;
			data.bits = parser.getImageBitCount(bs,i);
			iconList.add(data);
			// Keep sorted by bit depth, then width, then height, largest first
			Collections.sort(iconList, new Comparator< IcoData >()
			{
				public int compare(IcoData item1, IcoData item2)
				{
					// Subtracting item1 from item2 gives descending order, e.g. 32-bit before
					// 8-bit, then 48 wide before 16 wide, then taller before shorter.
					if (item2.bits == item1.bits) {
						if (item2.width == item1.width) {
							return item2.height-item1.height;
						} else {
							return item2.width-item1.width;
						}
					} else {
						return item2.bits-item1.bits;
					}	
				}
			});
		}
	}


	/**
	 * Reads in entire contents of an InputStream without closing it. Works where
	 * -mark- and -reset()- are not supported
	 * */
	private byte[] getBytes(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		// Reads in 16 KiB chunks; a read may return fewer bytes, and only nRead bytes are copied.
		byte[] data = new byte[16384];

		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		buffer.flush();

		return buffer.toByteArray();
	}
	
	static double getScaleFactor() {
		// Windows and other systems use reported dpi over 96, e.g. 120 dpi gives 1.25; macOS uses
		// 2.0 only on Retina. The floor of 1.0 keeps 72 dpi at 1.0, so icons are never sought
		// below logical size.
		int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
		double scale = 1.0;
		if (Platform.isWindows()) {
			scale = screenRes/96.0;
		} else if (Platform.isMac()) {
			if (UITools.isRetina()) {
				scale = 2.0;
			}
		} else {
			scale = screenRes/96.0;
		}
		
		return Math.max(scale, 1.0);
	}
	
	// Crude detection of a dark theme from the button background colour
	static boolean isDark() {
		return Utils.isDarkColor(UIManager.getColor("Button.background"));
	}
	
}
