package si.quasara.wightscale;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.rules.ExternalResource;

/**
 * The point-of-sale program's window, which the dialogs open over: shown before a test, disposed
 * after it. Its static helpers look inside the dialogs.
 */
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

    /** The components of the given type inside the container, at any depth, in their order. */
    public static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            } else if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    public static List<String> labelTexts(Container container) {
        List<String> texts = new ArrayList<>();
        for (JLabel label : find(container, JLabel.class)) {
            texts.add(label.getText());
        }
        return texts;
    }
}
