/*
 * Switches a JFrame between a decorated window and an undecorated frame sized to the screen.
 * setFullScreen calls enterFullScreenMode or enterWindowedMode, each of which does nothing if the
 * frame is already in that mode, and fires a fullScreen property change only when the flag
 * changed. Entering full screen saves the windowed size; close restores it, and enterWindowedMode
 * then shows the frame again.
 */
package si.quasara.wightscale.dialog;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

class MyFullScreenFrame extends JFrame{
	public static final Logger LOG = Logger.getLogger(MyFullScreenFrame.class);

	private static final Dimension EMULATED_FULL_SCREEN_SIZE = new Dimension(1024,768);

	public static final boolean USE_EXCLUSIVE_MODE_IF_AVAILABLE = false;
	
	private GraphicsDevice device; 
	private DisplayMode dm;
	private boolean fullScreen;

	private Dimension windowedSize;


	public MyFullScreenFrame() throws HeadlessException{
		this(null);
	}
	
	public MyFullScreenFrame(String title) throws HeadlessException{
		super(title);
		setupGraphics();
	}

	public DisplayMode[] getDisplayModes(){
		return device.getDisplayModes();
	}
	
	public void setDisplayMode(DisplayMode displayMode){
		this.dm = displayMode;
	}

	public void setFullScreen(boolean fullScreen){
		boolean oldValue = this.fullScreen;
		if(fullScreen){
			enterFullScreenMode();
		}else{
			enterWindowedMode();
		}
		if(oldValue!=fullScreen)
			firePropertyChange("fullScreen",oldValue,fullScreen);
	}

	private void enterWindowedMode(){
		if(fullScreen){
			close();
			setVisible(true);

			requestFocus();
		}
	}
	
	public void close(){
		// close leaves the frame disposed and hidden, so callers other than enterWindowedMode must
		// show it again.
		device.setFullScreenWindow(null);

		dispose();
		
		setUndecorated(false);
		setResizable(true);
		if(windowedSize!=null)
			setSize(windowedSize);
		
		fullScreen = false;		
	}

	private void enterFullScreenMode(){
		if(!fullScreen){
			windowedSize = getSize();

			// Disposed first because setUndecorated works only on a frame that is not displayable.
			dispose();
			
			setUndecorated(true);
			setResizable(false);
			if(device==null)
				throw new RuntimeException("No suitable graphics device available.");
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			setBounds(0, 0, screenSize.width, screenSize.height);
			setVisible(true);

			fullScreen = true;
		}
	}

	private void setupGraphics(){
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		try{
			GraphicsDevice[] devices = env.getScreenDevices();
			// Uses the first screen device, and a headless environment turns into a
			// RuntimeException.
			device = devices[0];
		}catch(HeadlessException he){
			throw new RuntimeException(he);
		}
	}
	
	public boolean isFullScreen(){
		return fullScreen;
	}
	
	public static Dimension getFullScreenSize(){
		return Toolkit.getDefaultToolkit().getScreenSize();
	}
	public static double getScreenRatio(){
		Dimension fullScreenSize = getFullScreenSize();
		return fullScreenSize.getWidth() / fullScreenSize.getHeight();
	}

	public static float getWideScreenFontScalingRatio(){
		return 1.0f;
	}

	private static boolean isWideScreen(){
		final float deviation = 0.05f;
		
		// A 1920x1080 screen gives about 1.78, which minus 0.05 is still above 4/3, so it counts
		// as wide; 1280x1024 gives 1.25, so it does not.
		return (float)getScreenRatio() - deviation > 4f/3f;
	}

}
