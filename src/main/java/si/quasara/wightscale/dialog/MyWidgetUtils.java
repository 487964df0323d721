/*
 * Static Swing helpers used by the dialog package: global font scaling through UIManager, border
 * and ancestor lookups, dimension clamping, dragging components, a DEL-key handler for formatted
 * fields, border flashing, label registration, internal frame sizing, screen capture and alignment
 * normalization. flash runs a FlashTimerTask on a daemon Timer. The task swaps borders on the
 * event thread and wakes the waiting caller when it is done. addLabel, getLabel and getLabels
 * share one client property keyed by JLabel.class, which holds either a single MyLabel or a Set of
 * them.
 */
package si.quasara.wightscale.dialog;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.BadLocationException;

class MyWidgetUtils {

	/**
	 * Number of on/off border cycles used by the one-argument flash.
	 */
	private final static int DEFAULT_FLASH_COUNT = 4;

	/**
	 * UIManager keys whose fonts setFontSize rescales; a key the active look and feel does not
	 * define is skipped there.
	 */
	private final static String[] FONT_KEYS = {
			"Button.font", // # AbstractButton, ButtonUI
			"ToggleButton.font", // # JToggleButton, ToggleButtonUI
			"RadioButton.font", // # JRadioButton, RadioButtonUI
			"ComboBox.font", // # JComboBox, ComboBoxUI
			"Label.font", // # JLabel, LabelUI
			"MenuBar.font", // # JMenuBar, MenuBarUI
			"MenuItem.font", // # JMenuItem, MenuItemUI
			"RadioButtonMenuItem.font", // # JRadioButtonMenuItem, RadioButtonMenuItemUI
			"CheckBoxMenuItem.font", // # JCheckBoxMenuItem, CheckBoxMenuItemUI
			"Menu.font", // # JMenu, MenuUI
			"TabbedPane.font", // # JTabbedPane, TabbedPaneUI
			"TitledBorder.font", // # TitledBorder
			"TextField.font", // # JTextField, TextFieldUI
			"FormattedTextField.font", // # JFormattedTextField, TextFieldUI
			"TextArea.font", // # JTextArea, TextAreaUI
			"CheckBox.font", // # JCheckBox, CheckBoxUI
			"ColorChooser.font", // # JColorChooser, ColorChooserUI
			"List.font", // # JList, ListUI
			"PopupMenu.font", // # JPopupMenu, PopupMenuUI
			"OptionPane.font", // # JOptionPane, OptionPaneUI
			"Panel.font", // # JPanel, PanelUI
			"ProgressBar.font", // # JProgressBar, ProgressBarUI
			"ScrollPane.font", // # JScrollPane, ScrollPaneUI
			"Viewport.font", // # JViewport, ViewportUI
			"Table.font", // # JTable, TableUI
			"TableHeader.font", // # JTableHeader, TableHeaderUI
			"ToolBar.font", // # JToolBar, ToolBarUI
			"ToolTip.font", // # JToolTip, ToolTipUI
			"Tree.font", // # JTree, TreeUI
			"PasswordField.font", // # JPasswordField, PasswordFieldUI
			// (TextField is used if null)
			"TextPane.font", // # JTextPane, TextPaneUI
			"EditorPane.font", // # JEditorPane, EditorPaneUI
			"defaultFont" // # Default for all components
	};

	/**
	 * Set once at class load: 60 when the full-screen height from MyFullScreenFrame is exactly
	 * 1024 pixels, 50 for any other height.
	 */
	public static int ROWS_ON_SCREEN;

	static {
		try {
			Dimension sz = MyFullScreenFrame.getFullScreenSize();
			ROWS_ON_SCREEN = sz.height == 1024 ? 60 : 50;
		}
		catch (HeadlessException ex) {
			ROWS_ON_SCREEN = 50;
		}
	}

	/**
	 * Returns the first visible frame in the order JFrame.getFrames lists them, or null when none
	 * is visible; the result need not be a JFrame.
	 */
	public static Frame findVisibleFrame() {
		Frame[] fs = JFrame.getFrames();
		for (Frame f : fs) {
			if (f.isVisible()) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Sets every listed UI default font to an absolute point size and sizes scroll bars at 1.6
	 * times that size, truncated; for example 15f gives 24-pixel scroll bars and minimum thumbs.
	 */
	public static void setFontSize(Component c, float newFontSize) {
		int scrollBarWidth = (int) (newFontSize * 1.6);
		UIManager.put("ScrollBar.width", scrollBarWidth);
		UIManager.put("ScrollBar.minimumThumbSize", new Dimension(scrollBarWidth, scrollBarWidth));

		for (String fontKey : FONT_KEYS) {
			Font font = UIManager.getFont(fontKey);
			if (font != null) {
				// Wrapping in FontUIResource marks the font as a look-and-feel default, so
				// updateComponentTreeUI replaces it on components instead of treating it as an
				// explicitly set font.
				UIManager.put(fontKey, new FontUIResource(font.deriveFont(newFontSize)));
			}
		}
		// Only the given component's tree is refreshed here; with null only the defaults change,
		// and components pick them up when their UI is next updated.
		if (c != null) {
			SwingUtilities.updateComponentTreeUI(c);
		}
	}

	/**
	 * Saves the current foreground under a client property so it can be read back later by the
	 * same key.
	 */
	public static void storeDefaultForegroundColor(JComponent c) {
		c.putClientProperty("DefaultForegroundColor", c.getForeground());
	}

	public static TitledBorder findTitledBorder(JComponent c) {
		return findTitledBorder(c.getBorder());
	}

	/**
	 * Searches nested compound borders depth-first, inside before outside, and returns the first
	 * TitledBorder found or null.
	 */
	public static TitledBorder findTitledBorder(Border border) {
		if (border != null) {
			if (border instanceof TitledBorder) {
				return (TitledBorder) border;
			}
			else if (border instanceof CompoundBorder) {
				CompoundBorder cb = (CompoundBorder) border;
				TitledBorder result = findTitledBorder(cb.getInsideBorder());
				return result == null ? findTitledBorder(cb.getOutsideBorder()) : result;
			}
		}
		return null;
	}

	/**
	 * Clamps size on each axis between min and max; max is applied last, so it wins if min exceeds
	 * max. For min 100x50, size 80x200 and max 300x150 the result is 100x150.
	 */
	public static Dimension minmax(Dimension min, Dimension size, Dimension max) {
		return min(max, max(min, size));
	}

	public static Dimension max(Dimension a, Dimension b) {
		return new Dimension(Math.max(a.width, b.width), Math.max(a.height, b.height));
	}

	public static Dimension min(Dimension a, Dimension b) {
		return new Dimension(Math.min(a.width, b.width), Math.min(a.height, b.height));
	}

	/* walks up the parents (and popup menu invokers) until a Window is found */
	public static Container getTopLevelAncestor(Component c) {
		// Returns null when the chain ends without reaching a Window, for example for a component
		// not yet added or a popup with no invoker.
		if (c == null) {
			return null;
		}
		else if (c instanceof Window) {
			return (Container) c;
		}
		else if (c instanceof JPopupMenu) {
			JPopupMenu jpm = (JPopupMenu) c;
			// Following the invoker instead of the parent ties a popup to the window of the
			// component that showed it.
			return getTopLevelAncestor(jpm.getInvoker());
		}
		return getTopLevelAncestor(c.getParent());
	}

	/**
	 * Scales the font's size by the factor, so 12pt with 1.5 gives 18pt; a factor of zero or below
	 * returns the font unchanged.
	 */
	public static Font resizeFont(Font bf, float fontSizeFactor) {
		if (fontSizeFactor > 0) {
			float newFontSize = bf.getSize2D() * fontSizeFactor;
			bf = bf.deriveFont(newFontSize);
		}
		return bf;
	}

	/**
	 * Drags a component by tracking the pointer in screen coordinates, optionally clamped to its
	 * parent. Event coordinates are relative to the component, which moves during the drag, so
	 * screen positions give a stable reference.
	 */
	private static class MovePanelMouseAdapter extends MouseAdapter implements MouseMotionListener {

		private JComponent component;
		private boolean stayWithinParent;
		private Point startMouseLocation;
		private Point startComponentLocation;

		public MovePanelMouseAdapter(JComponent firstComponent, boolean stayWithinParent) {
			super();
			this.component = firstComponent;
			this.stayWithinParent = stayWithinParent;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// Records both start points; mouseDragged relies on a prior press having set them.
			startMouseLocation = MouseInfo.getPointerInfo().getLocation();
			startComponentLocation = component.getLocation();
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			/*NOP*/
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			Point loc = MouseInfo.getPointerInfo().getLocation();
			// The new location is the start location plus the total pointer travel since the
			// press, so small errors do not build up across drag events.
			Point diff = new Point(loc.x - startMouseLocation.x, loc.y - startMouseLocation.y);
			Point newCompLoc = new Point(startComponentLocation.x + diff.x, startComponentLocation.y + diff.y);
			if (stayWithinParent) {
				// Keeps the whole component inside the parent; for a 400-wide parent and a
				// 100-wide component, x is clamped to 0..300.
				Dimension parentSize = component.getParent().getSize();
				Dimension componentSize = component.getSize();
				component.setLocation(
						minmax(newCompLoc.x, 0, parentSize.width - componentSize.width),
						minmax(newCompLoc.y, 0, parentSize.height - componentSize.height));
			}
			else {
				component.setLocation(newCompLoc.x, newCompLoc.y);
			}
		}

		/**
		 * Applies the upper bound first, so when max is negative, as with a component wider than
		 * its parent, the result is min.
		 */
		private int minmax(int x, int min, int max) {
			return Math.max(Math.min(x, max), min);
		}
	}

	/**
	 * Handles the DEL key in the given field by removing the selected text
	 * (or the character after the caret) directly from the document.
	 */
	public static void fixDeleteBug(JFormattedTextField field) {
		// Registers one shared, stateless listener; any number of fields can use it because it
		// reads the field from each event.
		field.addKeyListener(FormattedTextFieldDeleteBugFixingAdapter.INSTANCE);
	}

	/**
	 * Must be registered only on JFormattedTextField instances, because the event source is cast
	 * without a check.
	 */
	private static class FormattedTextFieldDeleteBugFixingAdapter extends KeyAdapter {

		public static final FormattedTextFieldDeleteBugFixingAdapter INSTANCE = new FormattedTextFieldDeleteBugFixingAdapter();

		@Override
		public void keyPressed(KeyEvent e) {
			JFormattedTextField ftf = (JFormattedTextField) e.getComponent();
			int keyCode = e.getKeyCode();
			if (keyCode == KeyEvent.VK_DELETE) {
				// is caret at end of field?
				int start = ftf.getSelectionStart();
				int length = ftf.getText().length();
				// When the selection starts at the end of the text, the key is neither handled nor
				// consumed.
				if (start != length) {
					// no, then fall back to manually removing selected text
					int seEnd = ftf.getSelectionEnd();
					// With no selection, DEL removes the single character after the caret; start
					// is below the text length here, so that offset exists.
					if (seEnd == start) {
						try {
							ftf.getDocument().remove(start, 1);
						}
						catch (BadLocationException e1) {
							// The offsets come from the field's own text, so a failed removal is
							// treated as an internal error.
							throw new InternalError();
						}
					}
					else {
						// A selection from start to seEnd is removed as a whole; for example, a
						// selection of 2..5 removes three characters.
						int n = seEnd - start;
						try {
							ftf.getDocument().remove(start, n);
						}
						catch (BadLocationException e1) {
							throw new InternalError();
						}
					}
					// Collapses the caret to where the removal began and consumes the key, so the
					// default DEL action does not delete a second time.
					ftf.setSelectionStart(start);
					ftf.setSelectionEnd(start);
					e.consume();
				}
			}
		}
	}

	/**
	 * Unlike SwingUtilities.getAncestorOfClass, which checks only parents, this also returns c
	 * itself when it is an instance of aClass; a null c gives null.
	 */
	public static <E> E getAncestorOfClass(Class<E> aClass, Component c) {
		if (c == null) {
			return null;
		}
		else if (aClass.isAssignableFrom(c.getClass())) {
			return (E) c;
		}
		else {
			return (E) SwingUtilities.getAncestorOfClass(aClass, c);
		}
	}

	public static MyDialog createDialog(JComponent c, String title, boolean modal, JComponent message) {
		return new MyDialog(c, title, modal, message);
	}

	/**
	 * Flashes DEFAULT_FLASH_COUNT times and blocks until done, so it must be called off the event
	 * dispatch thread.
	 */
	public static void flash(JComponent c) {
		flash(c, DEFAULT_FLASH_COUNT, true);
	}

	/**warning, blocking works only if not in the AWT dispatch thread!*/
	public static void flash(JComponent c, int flashCount, boolean blocking) {
		try {
			// Waits 600 ms on the calling thread before starting; an interrupt only shortens this
			// pause.
			Thread.sleep(600);
		}
		catch (InterruptedException e1) { /*NOP*/ }

		// Blocking is refused on the event thread because the task applies each border change
		// there with invokeAndWait; waiting here would hold that thread, and neither side could
		// proceed.
		if (blocking && EventQueue.isDispatchThread()) {
			throw new IllegalArgumentException("You should not invoke blocking flash " +
					"inside the AWT dispatch thread! " +
					"Either don't use blocking or invoke flash from some other Thread!");
		}
		else {
			// A daemon timer, so a running flash does not keep the JVM alive; the task starts at
			// once and ticks every 70 ms.
			Timer timer = new Timer(true);
			FlashTimerTask task = new FlashTimerTask(flashCount, c, timer);
			timer.scheduleAtFixedRate(task, 0, 70);

			if (blocking) {
				// Waits on the task's monitor until run clears active and notifies; the loop
				// checks active again after every wakeup, and interrupts are ignored.
				synchronized (task) {
					while (task.active) {
						try {
							task.wait();
						}
						catch (InterruptedException e) {
							/*NOP*/
						}
					}
				}
			}
		}
	}

	/**
	 * Swaps the component's border on each timer tick, 2 * flashCount ticks in all, then cancels
	 * its timer and wakes any blocked caller. With flashCount 4, ticks 0 to 7 alternate flash and
	 * default and end on the default border; tick 8 stops, about 560 ms in all.
	 */
	private static class FlashTimerTask extends TimerTask {

		private int counter;
		private int mCount;
		private Border mDefaultBorder;
		private JComponent mComponent;
		private Timer timer;
		/**
		 * Cleared once all ticks are done; the blocking flash loop waits on this.
		 */
		private boolean active = true;

		public FlashTimerTask(int flashCount, JComponent c, Timer timer) {
			super();
			this.mCount = flashCount;
			// Captured before any flashing so the odd ticks restore exactly the original border,
			// which may be null.
			mDefaultBorder = c.getBorder();
			mComponent = c;
			this.timer = timer;
			counter = 0;

			// The empty inner border removes the 3 pixel line width from the original insets (none
			// without a border), so the component's content does not move while it flashes.
			Insets is = mDefaultBorder == null ? new Insets(0, 0, 0, 0) : mDefaultBorder.getBorderInsets(mComponent);
			// With original insets of 5 on each side, the flash border is 3 pixels of white line
			// plus 2 of empty space, keeping the insets at 5.
			mFlashBorder = BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(Color.WHITE, 3),
					BorderFactory.createEmptyBorder(is.top - 3, is.left - 3, is.bottom - 3, is.right - 3));
		}

		private Border mFlashBorder;

		@Override
		public void run() {
			if (counter < 2 * mCount) {
				try {
					EventQueue.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							mComponent.setBorder(counter % 2 == 0 ? mFlashBorder : mDefaultBorder);
						}
					});
				}
				catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				}
				// Incremented only after invokeAndWait returns, so the runnable has already read
				// this tick's value of counter.
				counter++;
			}
			else {
				// Cancels the timer so no further ticks run, then notifies under the task's lock,
				// which the blocking flash waits on.
				active = false;
				timer.cancel();
				synchronized (this) {
					notify();
				}
			}
		}
	}

	/**
	 * Stores the first label alone under the JLabel.class property; a second label turns the entry
	 * into a HashSet of both, and later labels are added to that set. Any other value under that
	 * key raises InternalError.
	 */
	public static void addLabel(JComponent c, MyLabel l) {
		//poglej ce ze obstoja JLabeli tecaj componenti.
		Object o = c.getClientProperty(JLabel.class);
		if (o == null) {
			c.putClientProperty(JLabel.class, l);
		}
		else if (o instanceof MyLabel) {
			MyLabel ol = (MyLabel) o;
			Set<MyLabel> labels = new HashSet<MyLabel>();
			labels.add(ol);
			labels.add(l);
			c.putClientProperty(JLabel.class, labels);
		}
		else if (o instanceof Set) {
			Set<MyLabel> labels = (Set<MyLabel>) o;
			labels.add(l);
		}
		else {
			throw new InternalError("this should not happen!");
		}
	}

	/**
	 * Returns the single stored label, or from a set the one with the largest font size; on equal
	 * sizes the first in the set's iteration order wins. Returns null when no label is registered.
	 */
	public static JLabel getLabel(JComponent c) {
		Object o = c.getClientProperty(JLabel.class);
		if (o instanceof MyLabel) {
			return (MyLabel) o;
		}
		else if (o instanceof Set) {
			//kadar ima komponenta vec labelov uzamemo ENO z NAJVECJO pisavo.
			Set<MyLabel> labels = (Set<MyLabel>) o;
			MyLabel ret = null;
			for (MyLabel l : labels) {
				if (ret == null || ret.getFont().getSize() < l.getFont().getSize()) {
					ret = l;
				}
			}
			return ret;
		}
		else {
			return null;
		}
	}

	/**
	 * Same lookup as getLabel but returns every label as a read-only view: a singleton, the live
	 * set wrapped unmodifiable, or an empty set.
	 */
	private static Set<MyLabel> getLabels(JComponent c) {
		Object o = c.getClientProperty(JLabel.class);
		if (o instanceof MyLabel) {
			return Collections.singleton( (MyLabel) o);
		}
		else if (o instanceof Set) {
			return Collections.unmodifiableSet( (Set<MyLabel>) o);
		}
		else {
			return Collections.emptySet();
		}
	}

	/**
	 * Content pane minimum plus the frame's insets and a further fixed 25 pixels of height; with a
	 * 200x100 content minimum and insets of 4, the result is 208x133.
	 */
	public static Dimension getMinimumFrameSize(JInternalFrame frame) {
		Dimension minimumSize = frame.getContentPane().getMinimumSize();
		if (minimumSize == null) {
			minimumSize = frame.getMinimumSize();
		}
		Insets insets = frame.getInsets();
		minimumSize.width += insets.left + insets.right;
		minimumSize.height += insets.top + insets.bottom;
		minimumSize.height += 25;
		return minimumSize;
	}

	/**
	 * Like the minimum version but without the extra 25 pixels; a 200x100 content preference with
	 * insets of 4 gives 208x108.
	 */
	public static Dimension getPreferredFrameSize(JInternalFrame frame) {
		Dimension preferredSize = frame.getContentPane().getPreferredSize();
		if (preferredSize == null) {
			preferredSize = frame.getPreferredSize();
		}
		Insets insets = frame.getInsets();
		preferredSize.width += insets.left + insets.right;
		preferredSize.height += insets.top + insets.bottom;
		return preferredSize;
	}

	/** is the frame that a component is in focused/selected. */
	public static boolean isAncestorFrameSelected(JComponent c) {
		// Any enclosing internal frame must be selected and the window must be active; a component
		// outside any window yields false.
		JInternalFrame jif = getAncestorOfClass(JInternalFrame.class, c);
		if (jif != null && !jif.isSelected()) {
			return false;
		}
		Window w = SwingUtilities.getWindowAncestor(c);
		return w!=null && w.isActive();
	}

	public static BufferedImage createScreenShot() {
		return createScreenShot(true);
	}
	
	/**
	 * Returns null when no frame is visible, when a Robot cannot be created, or when the cursor
	 * image cannot be read.
	 */
	public static BufferedImage createScreenShot(boolean showMouseCursor) {
		Frame frameToCapture = MyWidgetUtils.findVisibleFrame();
		
		if (frameToCapture != null) {
			try {
				Robot robot = new Robot();
				Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
				// The capture covers the default toolkit's screen size from the origin, not only
				// the frame that was found.
				Rectangle rect = new Rectangle(0,0,dim.width, dim.height);
				BufferedImage screenshot = robot.createScreenCapture(rect);
				
				if (showMouseCursor) {
					BufferedImage mouseCursor = ImageIO.read(MyWidgetUtils.class.getResource("/white_cursor.png"));
	
					Point mousePosition = MouseInfo.getPointerInfo().getLocation();
					Graphics2D g = screenshot.createGraphics();
					// The cursor image is drawn onto the captured image at the pointer's screen
					// position, shifted by a fixed offset.
					g.drawImage(mouseCursor, mousePosition.x - 7, mousePosition.y - 4, null);
					g.dispose();
				}
				return screenshot;
			} catch (AWTException ex) {
				return null;
			} catch (IOException ex2) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Turns LEADING and TRAILING into LEFT or RIGHT according to the orientation, using the
	 * default locale's orientation when none is given; any other value is returned as is. For
	 * right-to-left, LEADING becomes RIGHT.
	 */
	public static int normalizeHorizontalAlignment(ComponentOrientation orientation, int horizontalAlignment) {
		/*
		LEFT = 2, CENTER = 0, RIGHT = 4, LEADING = 10, TRAILING = 11;
		*/
		if (orientation == null) {
			orientation = ComponentOrientation.getOrientation(Locale.getDefault());
		}
		
		switch (horizontalAlignment) {
		case JLabel.LEADING:
			return orientation.isLeftToRight() ? JLabel.LEFT : JLabel.RIGHT;
		case JLabel.TRAILING:
			return orientation.isLeftToRight() ? JLabel.RIGHT : JLabel.LEFT;
		default:
			return horizontalAlignment;
		}
	}
	
}
