/*
 * Action that clicks a given button only while the button is visible and enabled.
 */
package si.quasara.wightscale.dialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

class MyDoClickAction extends AbstractAction {

    private AbstractButton button;

    public MyDoClickAction(AbstractButton button) {
        this.button = button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (button.isVisible() && button.isEnabled()) {
            // MyButton fires through its model with no visual press; other buttons use doClick
            // with zero press time.
            if (button instanceof MyButton) {
                ((MyButton) button).doInvisibleClick();
            } else {
                button.doClick(0);
            }
        }
    }
}
