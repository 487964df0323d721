/*
 * Swing button that adds a font scale factor, an icon that can be hidden and restored, and
 * window-wide keyboard accelerators. Accelerators click it through MyDoClickAction, which uses
 * doInvisibleClick.
 */
package si.quasara.wightscale.dialog;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.KeyStroke;

class MyButton extends JButton {

    private boolean lineWrap;
    private boolean wrapStyleWord = true;
    private boolean iconVisible = true;

    private Icon myIcon;
    private float fontSizeFactor;
    private Font unresizedFont;


    public MyButton(String text, String actionCommand) {
        setText(text);
    }

    @Override
    public void setFont(Font font) {
        // Keeping the font as given lets setFontSizeFactor rescale from it rather than compounding
        // on an already resized font.
        unresizedFont = font;
        font = MyWidgetUtils.resizeFont(font, fontSizeFactor);
        super.setFont(font);
    }

    public float getFontSizeFactor() {
        return fontSizeFactor;
    }

    public void setFontSizeFactor(float fontSizeFactor) {
        this.fontSizeFactor = fontSizeFactor;
        setFont(unresizedFont);
    }

    @Override
    public void setAction(Action action) {
        super.setAction(action);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled == isEnabled()) {
            return;
        }
        super.setEnabled(enabled);
    }

    @Override
    public Dimension getPreferredSize() {
        return MyWidgetUtils.max(getMinimumSize(), super.getPreferredSize());
    }


    @Override
    protected void fireActionPerformed(ActionEvent event) {
        super.fireActionPerformed(event);
    }

    @Override
    protected void processFocusEvent(FocusEvent e) {
        // Disarming on focus loss stops a press that ends after focus has moved away from firing
        // the action.
        if (e.getID() == FocusEvent.FOCUS_LOST) {
            getModel().setArmed(false);
        }
        super.processFocusEvent(e);
    }

    public void doInvisibleClick() {
        // Arming, pressing and then releasing makes the button model fire the action once on
        // release, without the visible press that doClick shows.
        model.setArmed(true);
        model.setPressed(true);
        model.setPressed(false);
        model.setArmed(false);
    }

    public void setIconVisible(boolean visible) {
        iconVisible = visible;
        // myIcon keeps the icon while it is hidden, so making it visible again restores it.
        super.setIcon(iconVisible ? myIcon : null);
    }

    @Override
    public void setIcon(Icon icon) {
        myIcon = icon;
        super.setIcon(icon);
    }

    public void setAccelerator(KeyStroke keyStroke) {
        addAccelerator(keyStroke);
    }

    public void addAccelerator(KeyStroke keyStroke) {
        // Every accelerator maps to the same "click" key, so repeated calls add keystrokes without
        // removing earlier ones; setAccelerator behaves the same way.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "click");
        getActionMap().put("click", new MyDoClickAction(this));
    }
}
