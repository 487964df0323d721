/*
 * Adapts a Swing component tree for touch input. Fonts are set to FONT_SIZE, components marked
 * Touchable get at least the minimum touchable size from MyTouchableSizeProvider, and buttons,
 * text components and titled panels get type-specific changes. decorate is the entry point.
 * decorateDescendants recurses through children and popup menus and registers one shared
 * ContainerListener on each container, so that components added later are decorated as well.
 * Client properties such as TouchScreenDecorationAllowed, AdjustFontSize, FontSizeFactor,
 * Touchable and Padding let components opt out or adjust. Decorated components are marked
 * TouchScreenDecorated, which isDecorated searches for up the parent chain.
 */
package si.quasara.wightscale.dialog;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.metal.MetalComboBoxButton;
import javax.swing.text.JTextComponent;

/**
 * Decorates component hierarchies for touch-screen use: larger fonts and
 * components that are at least of the minimum touchable size.
 */
class MyTouchScreenUtils {
	public static final float FONT_SIZE;

	static {
		// Computed once when the class loads. For example, a height of 600 over 40 rows gives 15,
		// while 1080 over 40 gives 27 and is cut to 20.
		Dimension fullScreenSize = MyFullScreenFrame.getFullScreenSize();

		// the font size follows the row height, but is capped at 20
		FONT_SIZE = Math.min(((float) fullScreenSize.getHeight()) / MyWidgetUtils.ROWS_ON_SCREEN, 20);
	}

	/**
	 * Maps each original font to its FONT_SIZE version; it is unsynchronized and grows by one
	 * entry for each distinct font seen.
	 */
	private static Map<Font, Font> derivedFonts = new HashMap<Font, Font>();
	public static int DRAG_THRESHOLD = 20;
	public static final String ADJUST_FONT_SIZE = "AdjustFontSize";

	public static final JLabel dummyLabel = new JLabel();
	public static final String NO_INPUT_DIALOG_ON_CLICK = "NoInputDialogOnClick";
	public static final String ONSCREEN_KEYBOARD_ON_CLICK = "ONSCREEN_KEYBOARD_ON_CLICK";

	private static PropertyChangeListener comboBoxRendererChangeListener = new PropertyChangeListener() {
		// does nothing with the new renderer
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
		}
	};

	private static Integer defaultDragThreshold;
	private static boolean touchScreenModeActive;

	private static void decorateDescendants(Component component) {
		if (component == null) {
			return;
		}
		if (component instanceof JComponent) {
			JComponent jComponent = (JComponent) component;

			// skip widgets that opt out, and mark the decorated ones
			if (Boolean.FALSE.equals(jComponent.getClientProperty("TouchScreenDecorationAllowed"))) {
				// Returning here skips the whole subtree, including listener registration, so
				// children of an opted-out component are not decorated either.
				return;
			}
			jComponent.putClientProperty("TouchScreenDecorated", Boolean.TRUE);
		}

		// Registering before the recursion means this container also gets decorated children when
		// they are added later.
		TouchScreenDecoratingListener.INSTANCE.addMeAsListenerToDescendants(component);

		Font font = component.getFont();
		if (font != null) {
			if (component instanceof JComponent) {
				JComponent jComponent = (JComponent) component;

				// set the Font, regardless of what it was...
				if (jComponent.getClientProperty(ADJUST_FONT_SIZE) != Boolean.FALSE) {
					// A per-component FontSizeFactor scales FONT_SIZE; a factor of 1.5 with
					// FONT_SIZE 16 gives 24. A value that is not a Float makes the cast throw.
					Float fontSizeFactor = (Float) jComponent.getClientProperty("FontSizeFactor");
					if (fontSizeFactor == null) {
						fontSizeFactor = 1.0f;
					}

					// set the font size only
					component.setFont(font.deriveFont(FONT_SIZE * fontSizeFactor));

					jComponent.repaint();
				}
			} else {
				// Non-Swing components have no client properties, so they always get the cached
				// font at FONT_SIZE.
				component.setFont(deriveTouchScreenFont(font));
				component.repaint();
			}
		}

		if (component instanceof JComponent) {
			JComponent jComponent = (JComponent) component;

			// make the touchables - touchable
			if (jComponent.getClientProperty("Touchable") == Boolean.TRUE) {
				// A Touchable component gets a square minimum with its border insets deducted, and
				// a preferred size raised to at least that.
				Dimension preferredDimensions = calculateTouchableSize(jComponent);
				jComponent.setMinimumSize(preferredDimensions);
				jComponent.setPreferredSize(MyWidgetUtils.max(preferredDimensions, jComponent.getPreferredSize()));
			}
		}

		// Only one type-specific step applies, with AbstractButton tested first. These steps run
		// after the font was set, so they see the new size.
		if (component instanceof AbstractButton) {
			decorateAbstractButton((AbstractButton) component);
		} else if (component instanceof JTextComponent) {
			decorateJTextComponent((JTextComponent) component);
		} else if (component instanceof JPanel) {
			decorateJPanel((JPanel) component);
		}

		if (component instanceof JComponent) {
			// Popup menus are not children in the hierarchy, so they are decorated separately; a
			// null menu returns at the top of the call.
			decorateDescendants(((JComponent) component).getComponentPopupMenu());
		}

		if (component instanceof Container) {
			Container container = (Container) component;

			// recursively decorate all the components within this
			for (Component child : container.getComponents()) {
				decorateDescendants(child);
			}
		}

		// done last, after everything else had been set up
		component.setComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
	}

	private static void decorateJTextComponent(JTextComponent jTextComponent) {
		if (!Boolean.FALSE.equals(jTextComponent.getClientProperty("Padding"))) {
			// Any Padding value other than false, including none, gives a 4-pixel left and right
			// margin.
			jTextComponent.setMargin(new Insets(0, 4, 0, 4));
		}

		// text components inside a combo box are left alone
		if (SwingUtilities.getAncestorOfClass(JComboBox.class, jTextComponent) == null &&
			jTextComponent.getClientProperty("Touchable") != Boolean.FALSE
			) {
			// Unlike Touchable components, this sets only the minimum, and it uses the full
			// touchable size with no border deduction.
			jTextComponent.setMinimumSize(MyTouchableSizeProvider.getInstance().getMinTouchableDimensions());
		}
	}

	private static void decorateJPanel(JPanel jPanel) {
		TitledBorder titledBorder = MyWidgetUtils.findTitledBorder(jPanel);
		if (titledBorder != null) {
			Font font = titledBorder.getTitleFont();
			if (font != null) {
				// The title font goes through the same cache, so it keeps its family and style.
				titledBorder.setTitleFont(deriveTouchScreenFont(font));
			}
		}
	}

	private static Font deriveTouchScreenFont(Font font) {
		// Equal fonts always map to the same derived instance, so repeated decoration creates no
		// new Font objects.
		Font derivedFont = derivedFonts.get(font);
		if (derivedFont == null) {
			derivedFont = font.deriveFont(FONT_SIZE);
			derivedFonts.put(font, derivedFont);
		}
		return derivedFont;
	}

	/**
	 * Increase the size of the buttons to make easier to touch them by finger.
	 *
	 * @param button The button to be enlarged.
	 */
	private static void decorateAbstractButton(AbstractButton button) {
		Dimension minDimension = MyTouchableSizeProvider.getInstance().getMinTouchableDimensions();
		if (button instanceof MetalComboBoxButton) {
			MetalComboBoxButton comboButton = (MetalComboBoxButton) button;

			// pad the combo button on the left and right up to the touchable size
			int additionalGap = (MyTouchableSizeProvider.getInstance().getMinTouchableSize() - comboButton.getPreferredSize().width) / 2;
			Border border = comboButton.getBorder();
			if (border instanceof CompoundBorder) {
				CompoundBorder compoundBorder = (CompoundBorder) border;
				// When the border wraps a MarginBorder, only its outer part is kept, and the empty
				// padding border takes the margin's place.
				if (compoundBorder.getInsideBorder() instanceof BasicBorders.MarginBorder) {
					border = compoundBorder.getOutsideBorder();
				}
			}
			comboButton.setBorder(BorderFactory.createCompoundBorder(border,
				BorderFactory.createEmptyBorder(0, additionalGap, 0, additionalGap)));
		} else {
			button.setMinimumSize(minDimension);
		}
		// Option-pane buttons also get their preferred size raised to the minimum, and toolbar
		// buttons get their maximum size raised.
		if (isDescendantOfJOptionPane(button)) {
			button.setPreferredSize(MyWidgetUtils.max(minDimension, button.getPreferredSize()));
		}
		if (MyWidgetUtils.getAncestorOfClass(JToolBar.class, button) != null) {
			button.setMaximumSize(MyWidgetUtils.max(minDimension, button.getMaximumSize()));
		}

		// set the larger icon for better visibility
		Icon largeIcon = (Icon) button.getClientProperty("LargeIcon");
		if (largeIcon != null) {
			button.setIcon(largeIcon);
		}

		Font font = button.getFont();
		if (font != null) {
			// OR-ing in BOLD keeps any italic style, and deriveFont with an int changes only the
			// style, so the size set earlier stays.
			font = font.deriveFont(font.getStyle() | Font.BOLD);
			button.setFont(font);
		}
	}

	/**
	 * Deducts the border insets, so that component plus border reaches the touchable size; 53 with
	 * 2-pixel borders all round gives 49 by 49. A missing border or missing insets count as zero.
	 */
	public static Dimension calculateTouchableSize(JComponent jComponent) {
		Border border = jComponent.getBorder();
		Insets borderInsets = border == null ? null : border.getBorderInsets(jComponent);
		if (borderInsets == null) {
			borderInsets = new Insets(0, 0, 0, 0);
		}

		MyTouchableSizeProvider touchableSizeProvider = MyTouchableSizeProvider.getInstance();
		Dimension preferredDimensions = new Dimension(
			touchableSizeProvider.getMinTouchableSize() - borderInsets.left - borderInsets.right,
			touchableSizeProvider.getMinTouchableSize() - borderInsets.top - borderInsets.bottom);
		return preferredDimensions;
	}

	/**
	 * Uses getInsets rather than the border's own insets as calculateTouchableSize does; non-Swing
	 * components get the full size.
	 */
	public static int calculateTouchableHeight(Component component) {
		Insets borderInsets = null;
		if (component instanceof JComponent) {
			JComponent jComponent = (JComponent) component;
			borderInsets = jComponent.getInsets();
		}
		if (borderInsets == null) {
			borderInsets = new Insets(0, 0, 0, 0);
		}
		int touchableHeight = MyTouchableSizeProvider.getInstance().getMinTouchableSize() - borderInsets.top
			- borderInsets.bottom;
		return touchableHeight;
	}

	private static boolean isDescendantOfJOptionPane(JComponent jComponent) {
		return MyWidgetUtils.getAncestorOfClass(JOptionPane.class, jComponent) != null;
	}

	public static void decorate(JComponent rootComponent) {
		// This UIManager default is set globally, not only for the tree being decorated.
		UIManager.put("ScrollBar.squareButtons", true);
		decorateDescendants(rootComponent);
	}

	public static boolean isDecorated(Component component) {
		// Climbs the parent chain, so any component below a decorated ancestor counts as
		// decorated.
		while (component != null) {
			if (component instanceof JComponent) {
				JComponent jcomp = (JComponent) component;
				if (jcomp.getClientProperty("TouchScreenDecorated") == Boolean.TRUE) {
					return true;
				}
			}

			component = component.getParent();
		}
		return false;
	}

	/**
	 * Listens for components added to the decorated containers and decorates them.
	 * The single INSTANCE is registered on each of the Containers...
	 */
	private static class TouchScreenDecoratingListener implements ContainerListener {
		private static TouchScreenDecoratingListener INSTANCE = new TouchScreenDecoratingListener();

		@Override
		public void componentAdded(ContainerEvent e) {
			// A component added to a watched container is decorated together with its whole
			// subtree.
			addMeAsListenerToDescendants(e.getChild());
			decorateDescendants(e.getChild());
		}

		@Override
		public void componentRemoved(ContainerEvent e) {
			// Removal unregisters the listener from the whole subtree but leaves fonts and sizes
			// as decorated.
			removeMeAsListenerFromDescendants(e.getChild());
		}

		private void addMeAsListenerToDescendants(Component component) {
			// Only the given container is registered here; decorateDescendants reaches the
			// children through its own recursion.
			if (component instanceof Container) {
				Container container = (Container) component;
				container.removeContainerListener(this); // avoid registering twice
				container.addContainerListener(this);
			}
		}

		private void removeMeAsListenerFromDescendants(Component component) {
			if (component instanceof Container) {
				Container container = (Container) component;
				container.removeContainerListener(this);
				for (Component child : container.getComponents()) {
					removeMeAsListenerFromDescendants(child);
				}
			}
		}
	}
}
