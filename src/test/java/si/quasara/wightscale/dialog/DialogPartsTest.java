/*
 * Builds MyDialog, MyWidgetUtils and MyLabel objects directly over the point-of-sale frame. Each
 * is checked against plain Swing state: the dialog behind the root pane, the root pane's labels,
 * the frame's drag layer, a label's border and its labelFor target.
 */
package si.quasara.wightscale.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static si.quasara.wightscale.PointOfSaleWindow.find;
import static si.quasara.wightscale.PointOfSaleWindow.labelTexts;

import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import si.quasara.wightscale.PointOfSaleWindow;

/**
 * The parts the weighing dialog is built from: the window follows what its MyDialog is given and
 * leaves the point-of-sale window unshaded once hidden, and flashing and labelling take a component
 * without a border and a null one.
 */
public class DialogPartsTest {

    @Rule
    public final PointOfSaleWindow window = new PointOfSaleWindow();

    @Test
    public void theWindowTakesTheModalityAndALaterTitle() throws Exception {
        // Built and checked on the event thread; false is the modal flag, read back from the
        // JDialog that holds the root pane.
        SwingUtilities.invokeAndWait(() -> {
            MyDialog dialog = new MyDialog((JComponent) window.frame().getContentPane(), "Prvi", false, new JPanel());
            JRootPane rootPane = dialog.getRootPane();
            assertFalse(((JDialog) rootPane.getParent()).isModal());
            dialog.setTitle("Drugi");
            // The title is the root pane's only label text, so a title set later must replace the
            // one given to the constructor.
            assertEquals(Arrays.asList("Drugi"), labelTexts(rootPane));
            dialog.dispose();
        });
    }

    @Test
    public void hidingByTheCloseButtonUnshadesThePointOfSaleWindow() throws Exception {
        MyDialog dialog = new MyDialog((JComponent) window.frame().getContentPane(), "Tehtnica", new JPanel());
        dialog.setDefaultCloseOperation(MyDialog.HIDE_ON_CLOSE);
        // Two rounds check that the drag layer is emptied again after the dialog is shown a second
        // time.
        for (int shown = 0; shown < 2; shown++) {
            // Shown with invokeLater and then polled for, up to 100 × 50 ms, so the test thread
            // never waits for setVisible to return.
            SwingUtilities.invokeLater(() -> dialog.setVisible(true));
            for (int i = 0; i < 100 && !dialog.isVisible(); i++) {
                Thread.sleep(50);
            }
            SwingUtilities.invokeAndWait(() -> find(dialog.getRootPane(), MyJClose.class).get(0).doClick());
            assertFalse(dialog.isVisible());
            assertEquals(0, window.frame().getLayeredPane().getComponentCountInLayer(JLayeredPane.DRAG_LAYER));
        }
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @Test
    public void aComponentWithoutABorderFlashesAndEndsWithout() {
        JLabel label = new JLabel("Masa:");
        MyWidgetUtils.flash(label, 1, true);
        // Checked as soon as flash returns: a component that started with a null border must have
        // a null border again by then.
        assertNull(label.getBorder());
    }

    @Test
    public void aLabelIsDetachedByNull() {
        MyLabel label = new MyLabel("Masa:");
        label.setLabelFor(new JTextField());
        label.setLabelFor(null);
        assertNull(label.getLabelFor());
    }
}
