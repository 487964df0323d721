/*
 * Panel that paints either its background color or a scaled background image, and restyles the
 * components added beneath it to suit a colored backdrop. paintImage works out the drawn size from
 * the stretch mode and places the image by the alignment fractions, optionally drawing through a
 * scaled copy cached on the component. One shared container listener registers itself on each
 * newly added container subtree and makes those components transparent with white bold text,
 * stopping at components that must keep their own look.
 */
package si.quasara.wightscale.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

class MyImagePanel extends JPanel{
	public static final boolean USE_CACHING = false;
	/**
	 * Client property key; a component whose value for it is Boolean.TRUE is left alone together
	 * with its subtree.
	 */
	public static final String MUST_REMAIN_OPAQUE = "MustRemainOpaque";
	/**
	 * A single instance with no state serves every panel and every container it is added to.
	 */
	private static final ContainerListener TRANSPARENCY_SETTING_LISTENER = new MyContainerListener();

	public static enum StretchMode{FILL,FILL_PRESERVE_ASPECT,FIT};
	
	private Image backgroundImage;
	private StretchMode stretchMode;
	/**
	 * Fractions of the free space placed left of and above the image: 0 aligns to the top-left,
	 * 0.5 centers, and 1 aligns to the bottom-right.
	 */
	private float horizontalAlignment, verticalAlignment;

	public MyImagePanel(Color backgroundColor, JComponent mainComponent,
			StretchMode stretchMode){
		this(backgroundColor,mainComponent,stretchMode,0, 0);
	}
	
	public MyImagePanel(Color backgroundColor, JComponent mainComponent,
			StretchMode stretchMode,
			float horizontalAlignment, float verticalAlignment){
		super(new BorderLayout());
		this.stretchMode = stretchMode;
		this.horizontalAlignment = horizontalAlignment;
		this.verticalAlignment = verticalAlignment;

		// Registered before mainComponent is added, so the main component is decorated too.
		addContainerListener(TRANSPARENCY_SETTING_LISTENER);

		setBackground(backgroundColor);
		if(mainComponent!=null)
			add(mainComponent);
	}

	public Image getBackgroundImage(){
		return backgroundImage;
	}

	public void setBackgroundImage(Image backgroundImage){
		this.backgroundImage = backgroundImage;

		revalidate();
		repaint();
	}

	protected void paintComponent(Graphics g){
		if(getBackgroundImage()!=null){
			paintImage(g,this,backgroundImage,stretchMode,
					horizontalAlignment,verticalAlignment,USE_CACHING);
		}else{
			super.paintComponent(g);
		}
	}

	public static void paintImage(Graphics g, JComponent c, Image image,
			StretchMode stretchMode,
			float horizontalAlignment, float verticalAlignment,
			boolean useCaching){
		int compWidth = c.getWidth();
		int compHeight = c.getHeight();
		int imageWidth = image.getWidth(null);
		int imageHeight = image.getHeight(null);
		
		int dWidth, dHeight;
		switch(stretchMode){
		case FILL:
			dWidth = compWidth;
			dHeight = compHeight;
			break;
		// For a 400x300 component and a 200x200 image the factors are 2 and 1.5; FIT takes 1.5 and
		// draws 300x300 so the whole image shows, while FILL_PRESERVE_ASPECT takes 2 and draws
		// 400x400, cropping the overflow.
		case FIT:
		case FILL_PRESERVE_ASPECT:
			float xImageScaleFactor = (float)compWidth / imageWidth;
			float yImageScaleFactor = (float)compHeight / imageHeight;
			float imageScaleFactor = stretchMode==StretchMode.FIT ?
				Math.min(xImageScaleFactor, yImageScaleFactor) :
				Math.max(xImageScaleFactor, yImageScaleFactor);
			dWidth = (int)(imageScaleFactor * imageWidth);
			dHeight = (int)(imageScaleFactor * imageHeight);
			break;
		default:
			throw new RuntimeException("unknown stretchMode");
		}
		
		// Negative free space shifts the image up or left: centered, the 400x400 fill starts at
		// y=(300-400)*0.5=-50, trimming 50 pixels at top and bottom.
		int dx1 = (int)((compWidth - dWidth) * horizontalAlignment);
		int dy1 = (int)((compHeight - dHeight) * verticalAlignment);
		int dx2 = dx1 + dWidth;
		int dy2 = dy1 + dHeight;

		// The scaled copy sits in the component's CachedImage client property and is rebuilt only
		// when the drawn size changes.
		if(useCaching){
			Image cachedImage =
				(Image)c.getClientProperty("CachedImage");
			if(cachedImage==null ||
					cachedImage.getWidth(null)!=dWidth ||
					cachedImage.getHeight(null)!=dHeight){
				cachedImage = new BufferedImage(dWidth,dHeight,
					BufferedImage.TYPE_INT_RGB);
				Graphics imageGraphics = cachedImage.getGraphics();

				((Graphics2D)imageGraphics).setRenderingHint(
						RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BILINEAR);

				imageGraphics.drawImage(image,
						0,0,dWidth,dHeight,
						0, 0, imageWidth, imageHeight, null);
				imageGraphics.dispose();

				c.putClientProperty("CachedImage", cachedImage);
			}
			g.drawImage(cachedImage, dx1, dy1, null);
		}else{
			((Graphics2D)g).setRenderingHint(
					RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image,
					dx1,dy1,dx2,dy2,
					0, 0, imageWidth, imageHeight, null);
		}
	}

	public void removeNotify(){
		super.removeNotify();
	}
	
	// makes added descendants transparent and light-colored, unless they must remain opaque
	private static class MyContainerListener implements ContainerListener{
		
		public void decorateDescendants(Component component){

			// Components that are not JComponents are left as they are, together with their
			// children.
			if(component instanceof JComponent){
				JComponent jComponent = (JComponent)component;
				if(!mustRemainOpaque(jComponent)){

					if(component instanceof JLabel ||
							component instanceof JRadioButton ||
							component instanceof JCheckBox ||
							component instanceof JTextArea ||
							component instanceof JTextPane){
						// Labels, radio buttons, check boxes and text areas or panes get white
						// bold text, and the white is set before
						// MyWidgetUtils.storeDefaultForegroundColor runs.
						component.setForeground(Color.WHITE);
						MyWidgetUtils.storeDefaultForegroundColor(jComponent);
						// bold
						component.setFont(component.getFont().deriveFont(Font.BOLD));
					}

					TitledBorder titledBorder = MyWidgetUtils.findTitledBorder(jComponent.getBorder());
					if(titledBorder!=null){
						titledBorder.setTitleColor(Color.WHITE);

						Font titleFont = titledBorder.getTitleFont();
						if(titleFont!=null)
							titledBorder.setTitleFont(titleFont.deriveFont(Font.BOLD));
					}

					// Made transparent so the panel's color or image shows through; recursion
					// happens only here, so a component that must stay opaque shields its whole
					// subtree.
					jComponent.setOpaque(false);

					for(Component childComponent : jComponent.getComponents())
						decorateDescendants(childComponent);
				}
			}
		}

		/**
		 * Buttons and toggle buttons (not radio buttons or check boxes), text fields, combo boxes,
		 * tables, toolbars, tabbed and scroll panes, scroll and progress bars, internal frames and
		 * anything inside one, MUST_REMAIN_OPAQUE marks, and backgrounds with alpha below 255 all
		 * count.
		 */
		public boolean mustRemainOpaque(Component c){
			return c instanceof JButton ||

				(c instanceof JToggleButton &&
					!(c instanceof JRadioButton) &&
					!(c instanceof JCheckBox)) ||

				c instanceof JTextField ||
				c instanceof JComboBox ||

				c instanceof JTable ||
				c instanceof JToolBar ||
				c instanceof JTabbedPane ||
				c instanceof JScrollBar ||
				c instanceof JScrollPane ||
				c instanceof JProgressBar ||

				c instanceof JInternalFrame ||

				SwingUtilities.getAncestorOfClass(JInternalFrame.class, c.getParent())!=null ||

				// custom marks
				(c instanceof JComponent &&
					Boolean.TRUE.equals(((JComponent)c).
						getClientProperty(MUST_REMAIN_OPAQUE))) ||

				// translucent backgrounds
				(c.getBackground()!=null &&
					c.getBackground().getAlpha()!=0xff);
		}
		
		/**
		 * Listens on each container in the subtree down to the ones that must stay opaque, so
		 * components added later at any depth are decorated as well.
		 */
		private void addMeAsListenerToDescendants(Component component){
			if(component instanceof Container){
				Container container = (Container)component;

				if(!mustRemainOpaque(container)){
					container.addContainerListener(this);

					for(Component childComponent :
							container.getComponents())
						addMeAsListenerToDescendants(childComponent);
				}
			}
		}

		/**
		 * Removes itself from the whole subtree without the opacity test.
		 */
		private void removeMeAsListenerToDescendants(Component component){
			if(component instanceof Container){
				Container container = (Container)component;

				container.removeContainerListener(this);

				for(Component childComponent :
						container.getComponents())
					removeMeAsListenerToDescendants(childComponent);
			}
		}


		/**
		 * Fires for any container this listener is on, so one addition high in the tree both wires
		 * and styles the whole added subtree.
		 */
		public void componentAdded(ContainerEvent e){
			addMeAsListenerToDescendants(e.getChild());
			decorateDescendants(e.getChild());
		}

		public void componentRemoved(ContainerEvent e){
			removeMeAsListenerToDescendants(e.getChild());
		}
	}
}
