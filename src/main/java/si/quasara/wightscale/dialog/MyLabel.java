/*
 * A label whose font is scaled by a settable factor and which follows the component it labels.
 * setFont keeps the unscaled font, so that setFontSizeFactor can derive the scaled font again from
 * it. setLabelFor moves a single reused property-change listener onto the new target. That
 * listener copies the target's visibility onto the label and reapplies the text when the target's
 * required property changes.
 */
package si.quasara.wightscale.dialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A label with a resizable font that follows the visibility of the component it labels.
 */
class MyLabel extends JLabel {
	private int counter = 0;
	private int wrapWidth;
	private float fontSizeFactor;
	/**
	 * This is the last font passed to setFont, before scaling; rescaling always starts from it, so
	 * factors never compound.
	 */
	private Font unresizedFont;
	private boolean wrapStyleWord = true;
	private static final JComponent TEMPLATE_COMPONENT = new JComboBox();
	private MyFieldPropertyChangeListener myFieldPropertyChangeListener;

	public MyLabel(String s) {
		super(s);
	}

	public MyLabel(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension minimumSize = super.getMinimumSize();

		// add some extra vertical space
		return new Dimension(minimumSize.width, minimumSize.height + 8);
	}

	@Override
	public Dimension getPreferredSize() {
		// Combines the padded minimum size with the superclass preferred size through
		// MyWidgetUtils.max, so the extra 8 pixels of height also reach the preferred size.
		return MyWidgetUtils.max(getMinimumSize(), super.getPreferredSize());
	}

	@Override
	public void setFont(Font font) {
		// Stored before resizing, so a later factor change is applied to the original font rather
		// than to an already scaled one.
		unresizedFont = font;
		font = MyWidgetUtils.resizeFont(font, fontSizeFactor);
		super.setFont(font);
	}

	public float getFontSizeFactor() {
		return fontSizeFactor;
	}

	public void setFontSizeFactor(float fontSizeFactor) {
		this.fontSizeFactor = fontSizeFactor;
		// Running the stored unscaled font through setFont again is what makes the new factor take
		// effect.
		setFont(unresizedFont);
	}

	@Override
	public void addNotify() {
		super.addNotify();
	}

	public int getWrapWidth() {
		return wrapWidth;
	}

	public boolean isWrapStyleWord() {
		return wrapStyleWord;
	}

	public void setWrapStyleWord(boolean wrapStyleWord) {
		this.wrapStyleWord = wrapStyleWord;
	}

	public void setWrapWidth(int wrapWidth) {
		this.wrapWidth = wrapWidth;
	}

	@Override
	public void setLabelFor(Component labelledComponent) {
		// Detaches the listener from the previous target before switching, so events from the old
		// component stop changing this label.
		if (getLabelFor() != null && myFieldPropertyChangeListener != null) {
			getLabelFor().removePropertyChangeListener(myFieldPropertyChangeListener);
		}

		super.setLabelFor(labelledComponent);
		if (labelledComponent == null) {
			// With null the label is detached from every component and keeps whatever visibility
			// it last had.
			return;
		}

		// One listener instance is created lazily and reused for every later target.
		if (myFieldPropertyChangeListener == null) {
			myFieldPropertyChangeListener = new MyFieldPropertyChangeListener();
		}

		labelledComponent.addPropertyChangeListener(myFieldPropertyChangeListener);
		// Syncs at once, so the label takes on the new component's current visibility without
		// waiting for an event.
		myFieldPropertyChangeListener.updateAll();

		if (labelledComponent instanceof JComponent) {
			JComponent jComponent = (JComponent) labelledComponent;
			MyWidgetUtils.addLabel(jComponent, this);
		}
	}

	private class MyFieldPropertyChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if ("required".equals(evt.getPropertyName())) {
				updateRequiredFlag();
			} else if ("visible".equals(evt.getPropertyName())) {
				updateVisibility();
			}
		}

		public void updateAll() {
			updateRequiredFlag();
			updateVisibility();
		}

		private void updateRequiredFlag() {
			// Setting the text to its current value makes setText run again after a required-flag
			// change.
			MyLabel.this.setText(MyLabel.this.getText());
		}

		private void updateVisibility() {
			// Reads the target through getLabelFor, so it always follows the component that is
			// currently labelled.
			MyLabel.this.setVisible(MyLabel.this.getLabelFor().isVisible());
		}
	}
}
