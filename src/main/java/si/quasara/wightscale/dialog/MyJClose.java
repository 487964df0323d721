package si.quasara.wightscale.dialog;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Close button that can show an icon alone; text set while hidden is kept and restored when text
 * is shown again.
 */
class MyJClose extends MyButton{
	private static Icon ICON = new ImageIcon(
		MyJClose.class.getResource("/si/quasara/blagajna/X.gif"));

	public static final String CLOSE_ACTION_COMMAND = "Close";
	
	private String hiddenText;
	private boolean textVisible = true;
	
	public MyJClose(){
		super("X", CLOSE_ACTION_COMMAND);
		setIcon(ICON);
		setIconVisible(false);
	}

	public void setText(String text){
		if(textVisible)
			super.setText(text);
		else
			hiddenText = text;
	}
	
	/**
	 * Hiding stores the current label and clears it; showing restores whatever was stored, which
	 * may be null. A call that does not change the visibility does nothing.
	 */
	public void setTextVisible(boolean visible){
		if(visible==textVisible)
			return;
		this.textVisible = visible;
		if(visible)
			super.setText(hiddenText);
		else{
			hiddenText = this.getText();
			super.setText(null);
		}
	}

	public boolean isTextVisible(){
		return textVisible;
	}

}
