/*
 * Lazily built wrapper around a MyFullScreenDialog window. Property setters store their value and
 * forward it only if the window exists; ensureDialogCreated builds the window under the owner's
 * top-level Dialog or Frame and replays every stored property. Size, location and visibility calls
 * build the window on demand, while plain getters return zeros without building it. dispose drops
 * the window, so the next show builds a fresh one. A static ordered set tracks dialogs shown and
 * not yet disposed, letting closeOpenDialogsBecauseOfLogout close them in reverse order of first
 * showing.
 */
package si.quasara.wightscale.dialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

class MyDialog {
	public static final Logger LOG = Logger.getLogger(MyDialog.class);

	public static final Border CONTENT_PANE_BORDER = BorderFactory.createEmptyBorder(10, 10, 10, 10);

	public static final CloseOperation DO_NOTHING_ON_CLOSE = CloseOperation.DO_NOTHING_ON_CLOSE;
	public static final CloseOperation HIDE_ON_CLOSE = CloseOperation.HIDE_ON_CLOSE;
	public static final CloseOperation DISPOSE_ON_CLOSE = CloseOperation.DISPOSE_ON_CLOSE;
	public static final CloseOperation EXIT_ON_CLOSE = CloseOperation.EXIT_ON_CLOSE;

	public enum CloseOperation {
		DO_NOTHING_ON_CLOSE, HIDE_ON_CLOSE, DISPOSE_ON_CLOSE, EXIT_ON_CLOSE;
	}

	private JComponent owner;
	private String title;
	private boolean modal;
	private Container contentPane;
	/**
	 * With the default of doing nothing, the window's close button has no effect unless a caller
	 * changes this.
	 */
	private CloseOperation defaultCloseOperation = MyDialog.DO_NOTHING_ON_CLOSE;
	private boolean resizable = true;
	private boolean undecorated;
	private MyFullScreenDialog myFullScreenDialog;
	protected EventListenerList listenerList = new EventListenerList();
	/**
	 * Shared by all instances and ordered by first insertion: showing adds a dialog, dispose
	 * removes it, and showing a dialog that is already listed keeps its old position.
	 */
	private static LinkedHashSet<MyDialog> openDialogs = new LinkedHashSet<MyDialog>();
	private Icon icon;
	private boolean sizeAndPositionSaveable = true;
	private boolean closedByLogout;

	public MyDialog(JComponent owner, String title) {
		this(owner, title, true);
	}

	public MyDialog(JComponent owner, String title, boolean modal) {
		this(owner, title, modal, null);
	}

	public MyDialog(JComponent owner, String title, Container contentPane) {
		this(owner, title, true, contentPane);
	}

	public MyDialog(JComponent owner, String title, boolean modal, Container contentPane) {
		this.owner = owner;
		this.title = title;
		this.modal = modal;
		setContentPane(contentPane);
	}

	public void setDefaultCloseOperation(CloseOperation defaultCloseOperation) {
		this.defaultCloseOperation = defaultCloseOperation;
		if (myFullScreenDialog != null) {
			myFullScreenDialog.setDefaultCloseOperation(getWindowCloseOperation(defaultCloseOperation));
		}
	}

	public CloseOperation getDefaultCloseOperation() {
		return defaultCloseOperation;
	}

	/**
	 * Maps each enum value to the JDialog constant of the same name.
	 */
	private int getWindowCloseOperation(CloseOperation closeOperation) {
		switch (closeOperation) {
		case DO_NOTHING_ON_CLOSE:
			return JDialog.DO_NOTHING_ON_CLOSE;
		case HIDE_ON_CLOSE:
			return JDialog.HIDE_ON_CLOSE;
		case DISPOSE_ON_CLOSE:
			return JDialog.DISPOSE_ON_CLOSE;
		case EXIT_ON_CLOSE:
			return JDialog.EXIT_ON_CLOSE;
		default:
			return JDialog.DO_NOTHING_ON_CLOSE;
		}
	}

	public void setResizable(boolean resizable) {
		this.resizable = resizable;
		if (myFullScreenDialog != null) {
			myFullScreenDialog.setResizable(resizable);
		}
	}

	public void setTitle(String title) {
		this.title = title;
		if (myFullScreenDialog != null) {
			myFullScreenDialog.setTitle(title);
		}
	}

	public void setContentPane(Container contentPane) {
		this.contentPane = contentPane;
		// Only JComponent panes get the owner client property and the default 10-pixel empty
		// border; a pane that already has a border keeps it, and a null pane is stored as is.
		if (contentPane instanceof JComponent) {
			JComponent jComponent = (JComponent) contentPane;
			jComponent.putClientProperty("mgdialog.owner", owner);
			if (jComponent.getBorder() == null) {
				jComponent.setBorder(CONTENT_PANE_BORDER);
			}
		}
		if (myFullScreenDialog != null) {
			myFullScreenDialog.setContentPane(contentPane);
		}
	}

	public Component getContentPane() {
		return contentPane;
	}

	public boolean isModal() {
		return modal;
	}

	public JComponent getOwner() {
		return owner;
	}

	public String getTitle() {
		return title;
	}

	public JRootPane getRootPane() {
		ensureDialogCreated();
		if (myFullScreenDialog != null) {
			return myFullScreenDialog.getRootPane();
		}
		throw new RuntimeException("oops!?");
	}

	public void reCenter() {
		setLocationRelativeTo(getOwner());
	}

	public void pack() {
		ensureDialogCreated();
		if (myFullScreenDialog != null) {
			myFullScreenDialog.pack();
		}
		// Shrinks the packed window when it exceeds the screen minus 40 pixels each way: on a
		// 1920x1080 screen the limit is 1880x1040, so a 2000x900 pack triggers setSize with
		// MyWidgetUtils.min of the two sizes.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		screenSize.width -= 40;
		screenSize.height -= 40;
		final Dimension mySize = getSize();
		if (mySize.width > screenSize.width || mySize.height > screenSize.height) {
			setSize(MyWidgetUtils.min(mySize, screenSize));
		}
	}

	public void setLocationRelativeTo(JComponent owner) {
		ensureDialogCreated();
		if (myFullScreenDialog != null) {
			// Positions relative to the owner's root window rather than to the owner component
			// itself.
			Component ownerWindow = SwingUtilities.getRoot(owner);
			myFullScreenDialog.setLocationRelativeTo(ownerWindow);
		}
	}

	public void setUndecorated(boolean undecorated) {
		this.undecorated = undecorated;
		if (myFullScreenDialog != null) {
			myFullScreenDialog.setUndecorated(undecorated);
		}
	}

	private void ensureDialogCreated() {
		// The owner must already sit inside a Dialog or Frame, or an IllegalStateException is
		// thrown.
		if (!isCreated()) {
			Container topLevelContainer = MyWidgetUtils.getTopLevelAncestor(owner);
			if (topLevelContainer instanceof Dialog) {
				// The field is assigned before the calls below, so isCreated is already true when
				// they and pack call ensureDialogCreated again, and they forward to the window
				// instead of recursing.
				myFullScreenDialog = new MyFullScreenDialog((Dialog) topLevelContainer, owner, title);
			} else if (topLevelContainer instanceof Frame) {
				myFullScreenDialog = new MyFullScreenDialog((Frame) topLevelContainer, owner, title);
			} else {
				throw new IllegalStateException("owner component is not yet added to a dialog or frame. topLevelContainer is " + topLevelContainer);
			}
			myFullScreenDialog.setIcon(this.icon);
			myFullScreenDialog.setModal(modal);

			// The Escape binding is added only if DISPOSE_ON_CLOSE is set when the window is
			// built; a later change of close operation neither adds nor removes it.
			registerEscapeKeyboardAction(myFullScreenDialog.getRootPane());
			// Replays the stored properties onto the new window; undecorated and the content pane
			// are applied before pack, and centring comes last.
			setUndecorated(undecorated);
			setContentPane(contentPane);
			setResizable(resizable);
			setDefaultCloseOperation(defaultCloseOperation);
			pack();
			setLocationRelativeTo(owner);
		}
	}

	private void registerEscapeKeyboardAction(JComponent comp) {
		if (getDefaultCloseOperation() == DISPOSE_ON_CLOSE) {
			comp.registerKeyboardAction(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			}, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		}
	}

	private boolean isCreated() {
		return myFullScreenDialog != null;
	}

	public void setVisible(boolean visible) {
		// Hiding always goes through dispose, so the next setVisible(true) builds a new window
		// from the stored properties.
		if (visible) {
			openDialogs.add(this);
		}
		ensureDialogCreated();
		if (myFullScreenDialog != null) {
			if (visible) {
				myFullScreenDialog.setVisible(true);
			} else {
				dispose();
			}
		}
	}

	/**
	 * Like getLocation, getWidth, getHeight and getSize, this answers from defaults and does not
	 * build the window.
	 */
	public boolean isVisible() {
		if (myFullScreenDialog != null) {
			return myFullScreenDialog.isVisible();
		}
		return false;
	}

	public Point getLocation() {
		if (myFullScreenDialog != null) {
			return myFullScreenDialog.getLocation();
		}
		return new Point(0, 0);
	}

	public void setLocation(int x, int y) {
		setLocation(new Point(x, y));
	}

	public void setLocation(Point location) {
		ensureDialogCreated();
		if (myFullScreenDialog != null) {
			myFullScreenDialog.setLocation(location);
		}
	}

	/**
	 * Unlike the plain getters, preferred and minimum size force the window to be built.
	 */
	public Dimension getPreferredSize() {
		ensureDialogCreated();
		if (myFullScreenDialog != null) {
			return myFullScreenDialog.getPreferredSize();
		}
		throw new InternalError();
	}

	public Dimension getMinimumSize() {
		ensureDialogCreated();
		if (myFullScreenDialog != null) {
			return myFullScreenDialog.getMinimumSize();
		}
		throw new InternalError();
	}

	public void setSize(Dimension d) {
		ensureDialogCreated();
		if (myFullScreenDialog != null) {
			myFullScreenDialog.setSize(d);
		}
	}

	public void setPreferredSize(Dimension d) {
		ensureDialogCreated();
		if (myFullScreenDialog != null) {
			myFullScreenDialog.setPreferredSize(d);
		}
	}

	public void setMinimumSize(Dimension d) {
		ensureDialogCreated();
		if (myFullScreenDialog != null) {
			myFullScreenDialog.setMinimumSize(d);
		}
	}

	public int getWidth() {
		if (myFullScreenDialog != null) {
			return myFullScreenDialog.getWidth();
		}
		return 0;
	}

	public int getHeight() {
		if (myFullScreenDialog != null) {
			return myFullScreenDialog.getHeight();
		}
		return 0;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
		if (myFullScreenDialog != null) {
			myFullScreenDialog.setIcon(icon);
		}
	}

	public boolean isClosedByLogout() {
		return closedByLogout;
	}

	public void setClosedByLogout(boolean closedByLogout) {
		this.closedByLogout = closedByLogout;
	}

	public void dispose() {
		// Clearing the field makes isCreated false again, so the next call that needs the window
		// rebuilds it; meanwhile the getters report zero sizes.
		openDialogs.remove(this);
		if (myFullScreenDialog != null) {
			myFullScreenDialog.setVisible(false);
			myFullScreenDialog.dispose();
			myFullScreenDialog = null;
		}
	}

	public Dimension getSize() {
		if (myFullScreenDialog != null) {
			return myFullScreenDialog.getSize();
		}
		return new Dimension(0, 0);
	}

	public <T extends EventListener> T[] getListeners(Class<T> listenerType) {
		return listenerList.getListeners(listenerType);
	}

	public void toFront() {
		if (myFullScreenDialog != null) {
			myFullScreenDialog.toFront();
		}
	}

	public static void closeOpenDialogsBecauseOfLogout() {
		// The loop ends because each dispose removes that dialog from openDialogs; closedByLogout
		// is set first so callers of isClosedByLogout can tell this close from a normal one.
		while (!openDialogs.isEmpty()) {
			try {
				MyDialog dialog = getLastOpenDialog();
				LOG.info("Closing dialog on logout: " + dialog.getTitle());
				dialog.setClosedByLogout(true);
				dialog.dispose();
			} catch (NoSuchElementException e) {
				LOG.warn("Ignoring NoSuchElementException", e);
			}
		}
	}

	private static MyDialog getLastOpenDialog() {
		// Copies the set into a list to reach its last element, the still-open dialog that was
		// first shown most recently.
		return new ArrayList<MyDialog>(openDialogs).get(openDialogs.size() - 1);
	}

	private class FixedJDialog extends JDialog {

		public FixedJDialog(Frame frame, String title, boolean modal) {
			super(frame, title, modal);
		}

		public FixedJDialog(Dialog dialog, String title, boolean modal) {
			super(dialog, title, modal);
		}

		@Override
		protected void processComponentEvent(ComponentEvent e) {
			super.processComponentEvent(e);

			if(e.getID() == ComponentEvent.COMPONENT_RESIZED) {
				Dimension size = getSize();
				Dimension minSize = getMinimumSize();
				if (minSize != null && (size.width < minSize.width || size.height < minSize.height)) {
					setSize(Math.max(minSize.width, size.width), Math.max(minSize.height, size.height));
				}
			}
		}

	}
}
