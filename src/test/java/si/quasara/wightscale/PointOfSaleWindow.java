package si.quasara.wightscale;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.rules.ExternalResource;

/** The point-of-sale program's window, which the dialogs open over: shown before a test, disposed after it. */
public class PointOfSaleWindow extends ExternalResource {

    private JFrame frame;

    public JFrame frame() {
        return frame;
    }

    @Override
    protected void before() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame("Blagajna");
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
    }

    @Override
    protected void after() {
        frame.dispose();
    }
}
