/*
 * Shows a modal dialog with no native frame, drawing its own title bar, close button and bordered
 * content area, and shades the owner window while it is open. initDialog builds a colored
 * MyImagePanel that holds a title panel and a frame panel, and content set by callers goes into
 * that frame panel. Showing the dialog puts a MyGlassPane on the owner root pane's drag layer, and
 * hiding it, or the window-closed event after disposal, removes that pane. Dragging the title
 * label moves the dialog.
 */
package si.quasara.wightscale.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import org.apache.log4j.Logger;

class MyFullScreenDialog extends JDialog{
	public static final Logger LOG = Logger.getLogger(MyFullScreenDialog.class);

	private static final String JSHEET_DIALOG_TOP_MOST_LAYER = "JSheetDialog.topMostLayer";
	
	
	private static final Color BACKGROUND_COLOR = new Color(0x33B6FE);

	private JPanel contentPaneFrame;
	/**
	 * Kept so setContentPane can remove the previous content before adding the new one.
	 */
	private Component contentPane;

	private JComponent ownerComponent;
	private MyGlassPane glassPane;

	private Icon icon;
	private JLabel titleLabel;

	private MyJClose closeButton;	
	
	
	/**
	 * owner must not be null, and the owner window passed to super must be a JFrame or JDialog, or
	 * setVisible(true) throws.
	 */
	public MyFullScreenDialog(Frame ownerFrame, JComponent owner, String title) throws HeadlessException {
		super(ownerFrame, title, true);
		initDialog(owner);
	}

	public MyFullScreenDialog(Dialog ownerDialog, JComponent owner, String title) throws HeadlessException {
		super(ownerDialog, title, true);
		initDialog(owner);
	}

	public MyFullScreenDialog(Dialog ownerDialog, JComponent owner) throws HeadlessException {
		super(ownerDialog, true);
		initDialog(owner);
	}

	public MyFullScreenDialog(Frame ownerFrame, JComponent owner) throws HeadlessException {
		super(ownerFrame, true);
		initDialog(owner);
	}

	private void initDialog(JComponent owner){
		if(owner==null)
			throw new NullPointerException("owner should not be null!");
		
		this.ownerComponent = owner;

		// super is needed because this class's setUndecorated ignores all calls.
		super.setUndecorated(true);
		
		// Its container listener makes the panels added beneath it transparent and restyles their
		// text.
		JPanel contentPane = new MyImagePanel(BACKGROUND_COLOR, null, MyImagePanel.StretchMode.FILL);
		contentPane.setBorder(BorderFactory.createLineBorder(Color.BLACK,2));
		
		JPanel titlePanel = new JPanel(new BorderLayout()){
				@Override
				protected void paintComponent(Graphics g){
					Color prevColor = g.getColor();
					// White at alpha 153 of 255, about 60 percent, is laid under the label so the
					// title bar shows as a lighter strip; the fill still runs once the listener
					// makes this panel non-opaque.
					g.setColor(new Color(255,255,255,153));
					Dimension size = getSize();
					g.fillRect(0,0,size.width,size.height);
					g.setColor(prevColor);

					super.paintComponent(g);
				}
			};
		titlePanel.setBorder(BorderFactory.createCompoundBorder(
				new MyLineBorder(Color.BLACK,false,false,true,false),
				BorderFactory.createEmptyBorder(0,10,0,10)));
		contentPane.add(titlePanel,BorderLayout.NORTH);
		
		// When the listener decorates this label, the label's override drops the white color, and
		// its setFont enlarges the bold font.
		titleLabel = createTitleLabel(getTitle());
		titlePanel.add(titleLabel, BorderLayout.CENTER);
		
		MoveMouseAdapter moveMouseAdapter = new MoveMouseAdapter(this);
		titleLabel.addMouseListener(moveMouseAdapter);
		titleLabel.addMouseMotionListener(moveMouseAdapter);

		closeButton = new MyJClose();
		closeButton.setFocusable(false);
		closeButton.setContentAreaFilled(false);
		closeButton.setBorderPainted(false);
		closeButton.setIconVisible(true);
		closeButton.setTextVisible(false);
		closeButton.setMargin(new Insets(0,0,0,0));

		closeButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					switch(getDefaultCloseOperation()){
					case HIDE_ON_CLOSE:
						setVisible(false);
						break;
					case DISPOSE_ON_CLOSE:
						dispose();
						break;
					default:
							// nothing
					}
				}
			});

		titlePanel.add(closeButton, BorderLayout.EAST);
		
		this.contentPaneFrame = new JPanel(new BorderLayout());
		contentPane.add(contentPaneFrame);
		
		// super is used because the override below would nest this pane inside contentPaneFrame;
		// every later setContentPane call lands in contentPaneFrame.
		super.setContentPane(contentPane);
		if(MyTouchScreenUtils.isDecorated(ownerComponent))
			MyTouchScreenUtils.decorate(contentPane);
		
		// Both calls go through overrides that use closeButton and contentPaneFrame, so they must
		// follow the creation of both; the close button therefore starts hidden and the content
		// gets a 5-pixel bottom gap.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(false);
	}

	@Override
	public void setDefaultCloseOperation(int operation){
		super.setDefaultCloseOperation(operation);
		
		closeButton.setVisible(operation!=JDialog.DO_NOTHING_ON_CLOSE);
	}

	@Override
	public void setVisible(boolean visible){
		// Keeps a repeated show from stacking a second glass pane.
		if(isVisible()==visible)
			return;
		
		if(visible){
			JRootPane ownerRootPane = getOwnerRootPane();

			// Installed before super.setVisible(true) because, for a modal dialog, that call
			// blocks until the dialog is hidden; the pane's mouse listener keeps presses from
			// reaching the owner's components.
			glassPane = new MyGlassPane(true);
			ownerRootPane.getLayeredPane().add(glassPane, JLayeredPane.DRAG_LAYER);
			glassPane.setSize(ownerRootPane.getSize());
			glassPane.setVisible(true);
			
			// The glass pane is removed when the dialog is hidden, and on windowClosed, which fires
			// after dispose.
			addWindowListener(new WindowAdapter(){
					public void windowClosed(WindowEvent e){
						removeWindowListener(this); // clean up

						JRootPane ownerRootPane = getOwnerRootPane();
						ownerRootPane.getLayeredPane().remove(glassPane);
						ownerRootPane.repaint(); // cleanup glassPane
					}
				});
		}
		
		super.setVisible(visible);
		
		if(!visible){
			JRootPane ownerRootPane = getOwnerRootPane();
			ownerRootPane.getLayeredPane().remove(glassPane);
			ownerRootPane.repaint();
			MyJdkModalDialogBug6568965Fixer.cleanupAfterHide(this);
		}
	}

	@Override
	public void setTitle(String title){
		super.setTitle(title);
		titleLabel.setText(title);
	}

	@Override
	public void dispose(){
		super.dispose();
		// Runs the same MyJdkModalDialogBug6568965Fixer step as the hide branch of setVisible,
		// while the glass pane is taken off by the windowClosed listener.
		MyJdkModalDialogBug6568965Fixer.cleanupAfterHide(this);
	}

	public JComponent getOwnerComponent() {
		return ownerComponent;
	}

	private JRootPane getOwnerRootPane(){
		Window ownerWindow = getOwner();
		if(ownerWindow instanceof JFrame){
			JFrame frame = (JFrame)ownerWindow;
			return frame.getRootPane();
		}else if(ownerWindow instanceof JDialog){
			JDialog dialog = (JDialog)ownerWindow;
			return dialog.getRootPane();
		}else{
			throw new IllegalStateException("ownerWindow is neither a JFrame nor a JDialog");
		}
	}

	
	@Override
	public void setUndecorated(boolean undecorated){
		// this method is not relevant, since this dialog has all
		// the parts of a decorated window
	}
	
	@Override
	public void setResizable(boolean resizable){
		// Only sets padding, 5 pixels under the content when resizable is false; super is never
		// called, and isResizable always answers false.
		contentPaneFrame.setBorder(BorderFactory.createEmptyBorder(0,0,resizable ? 0 : 5 ,0));
	}

	@Override
	public boolean isResizable(){
		return false;
	}

	@Override
	public void setContentPane(Container contentPane){
		if(contentPane==null)
			throw new NullPointerException("contentPane is null");

		// Swapping only the frame panel's child keeps the title bar and border in place.
		if(this.contentPane!=null)
			contentPaneFrame.remove(this.contentPane);
		
		this.contentPane = contentPane;
		contentPaneFrame.add(contentPane);
	}

	
	private JLabel createTitleLabel(String title){
		JLabel titleLabel = new JLabel(title){
				@Override
				public void setForeground(Color fg){
					// do not allow changing color of foreground
				}
				
				@Override
				public void setFont(Font font){
					// Each font set here grows by a quarter, so 12 points becomes 15.
					super.setFont(font.deriveFont(font.getSize2D() * 1.25f));
				}				
			};
		titleLabel.setHorizontalAlignment(JLabel.LEFT);
		titleLabel.setIconTextGap(10);
		titleLabel.putClientProperty("Touchable",Boolean.TRUE);
		return titleLabel;
	}

	public void setIcon(Icon icon){
		this.icon = icon;
		titleLabel.setIcon(icon);
	}
	
	
	
	
	// drags the dialog around by its title label
	private static class MoveMouseAdapter extends MouseAdapter implements MouseMotionListener{
		private MyFullScreenDialog dialog;
		private Point startMouseLocation;
		private Point startComponentLocation;
		
		public MoveMouseAdapter(MyFullScreenDialog dialog){
			this.dialog = dialog;
		}

		public void mousePressed(MouseEvent e){
			// Screen coordinates from MouseInfo are used because the label moves with the dialog,
			// so coordinates relative to the label would shift under the pointer.
			startMouseLocation = MouseInfo.getPointerInfo().getLocation();

			startComponentLocation = dialog.getLocation();
		}

		public void mouseDragged(MouseEvent e){
			if(startMouseLocation==null)
				return;

			Point mouseLocation = MouseInfo.getPointerInfo().getLocation();
			
			// Pressing at (100,100) with the dialog at (50,40) and dragging to (130,90) gives
			// offset (30,-10) and location (80,30).
			Point offset = new Point(mouseLocation.x-startMouseLocation.x,
					mouseLocation.y-startMouseLocation.y);
			Point newLoc = new Point(startComponentLocation.x+offset.x,
					startComponentLocation.y+offset.y);
			
			dialog.setLocation(newLoc.x,newLoc.y);
		}
	}
}
