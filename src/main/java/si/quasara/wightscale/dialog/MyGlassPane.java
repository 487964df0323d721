/*
 * Transparent panel laid over a window that shades it with a translucent color and takes the mouse
 * input meant for the components beneath, beeping on each press when enabled.
 */
package si.quasara.wightscale.dialog;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;

class MyGlassPane extends JPanel{
	/**
	 * Black at alpha 76 of 255, about 30 percent.
	 */
	private static final Color SHADING_COLOR = new Color(0,0,0,76);
	
	private boolean shadingPainted;
	private Color shadingColor;

	private boolean beepOnClick;
	
	public MyGlassPane(){
		this(true);
	}

	public MyGlassPane(boolean shadingPainted){
		this(shadingPainted,SHADING_COLOR);
	}

	public MyGlassPane(boolean shadingPainted, Color shadingColor){
		this(shadingPainted,shadingColor,true);
	}
	
	public MyGlassPane(boolean shadingPainted, Color shadingColor,
			boolean beepOnClick){
		super(null); // absolute position layout
		this.shadingPainted = shadingPainted;
		this.shadingColor = shadingColor;
		this.beepOnClick = beepOnClick;
		
		// Non-opaque so that, with a translucent shading color, the covered window shows through.
		setOpaque(false);

		// Because this panel has a mouse listener, Swing delivers presses here rather than to the
		// components below.
		addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e){
				if(MyGlassPane.this.beepOnClick)
					Toolkit.getDefaultToolkit().beep();
			}
		});
		
		// swallow mouse motion events so they don't reach the components below
		addMouseMotionListener(new MouseMotionAdapter(){});
	}

	@Override
	protected void paintComponent(Graphics g){
		if(shadingPainted){
			Color prevColor = g.getColor();
			g.setColor(shadingColor);
			g.fillRect(0,0,getWidth(),getHeight());
			g.setColor(prevColor);
		}
		
		super.paintComponent(g);
	}

	@Override
	public void addNotify(){
		super.addNotify();
		setLocation(0,0);
		// Fits the parent only once, when added; later parent resizes are not followed.
		setSize(getParent().getSize());				
	}

	public boolean isShadingPainted(){
		return shadingPainted;
	}

	public void setShadingPainted(boolean shadingPainted){
		this.shadingPainted = shadingPainted;
	}

	public Color getShadingColor(){
		return shadingColor;
	}

	public void setShadingColor(Color shadingColor){
		this.shadingColor = shadingColor;
	}
	
}
