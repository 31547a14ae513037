package com.fendanex.plugins.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An ImageIcon for HiDPI screens. IconLoader picks an image of up to size x scale pixels, so the
 * icon reports and paints the image at its size divided by the scale factor.
 */
public class BetterImageIcon extends ImageIcon {
	private static final long serialVersionUID = 1L;

	private final double scale;

	public BetterImageIcon(Image image) {
		super(image);
		// The scale is taken once, so later changes to the scale factor do not affect this icon.
		scale = IconLoader.getScaleFactor();
	}

	@Override
	public int getIconWidth() {
		// E.g. a 48-pixel image at a scale of 1.5 reports 32.
		return (int) Math.round(super.getIconWidth() / scale);
	}

	@Override
	public int getIconHeight() {
		return (int) Math.round(super.getIconHeight() / scale);
	}

	@Override
	public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
		// A copy, so the interpolation hint does not leak into the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.drawImage(getImage(), x, y, getIconWidth(), getIconHeight(), getImageObserver() == null ? c : getImageObserver());
		g2.dispose();
	}

	/**
	 * The icon as a BetterImageIcon (null stays null), e.g. the disabled or rollover icon that the
	 * look and feel made from a BetterImageIcon's full-size image.
	 */
	public static BetterImageIcon iconToBetterImageIcon(Icon icon) {
		if (icon == null || icon instanceof BetterImageIcon) {
			return (BetterImageIcon) icon;
		}
		return new BetterImageIcon(iconToImage(icon));
	}

	/**
	 * The full-size image of an icon, e.g. for a window icon.
	 */
	public static Image iconToImage(Icon icon) {
		// For any ImageIcon, including a BetterImageIcon, this is the unscaled image.
		if (icon instanceof ImageIcon) {
			return ((ImageIcon) icon).getImage();
		}
		// BufferedImage rejects zero sizes, hence at least 1 x 1. The icon is painted with a null
		// component.
		BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return image;
	}
}
