package si.quasara.wightscale.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * One-pixel line border of a single colour, painted only on the sides whose flag is set.
 */
class MyLineBorder extends AbstractBorder {

	private final Color color;
	private final boolean top;
	private final boolean left;
	private final boolean bottom;
	private final boolean right;

	public MyLineBorder(Color color, boolean top, boolean left, boolean bottom, boolean right) {
		this.color = color;
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color prevColor = g.getColor();
		g.setColor(color);
		if (top)
			g.fillRect(x, y, width, 1);
		if (left)
			g.fillRect(x, y, 1, height);
		if (bottom)
			g.fillRect(x, y + height - 1, width, 1);
		if (right)
			g.fillRect(x + width - 1, y, 1, height);
		g.setColor(prevColor);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(top ? 1 : 0, left ? 1 : 0, bottom ? 1 : 0, right ? 1 : 0);
		return insets;
	}
}
