/*
 * Runs weighings against a FakeDevice that answers each command with S S 1234 g. weighLater weighs
 * in the background, and waitForDialog picks up the dialog that weighing shows. Each test then
 * takes the Future's result and checks that the dialog is gone, closed by its countdown in one
 * test and by a logout call in the other.
 */
package si.quasara.wightscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static si.quasara.wightscale.PointOfSaleWindow.labelTexts;

import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import si.quasara.wightscale.dialog.WeightScaleDialog;

/**
 * A weighing with an owner and no customer display shows the weighing dialog over the
 * point-of-sale window.
 */
public class WeightScaleDialogTest {

    /**
     * Supplies the frame whose content pane owns each weighing.
     */
    @Rule
    public final PointOfSaleWindow window = new PointOfSaleWindow();

    @Test
    public void dialogShowsTheArticleAndClosesItselfAfterItsCountdown() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            device.answerLines(command -> "S S 1234 g");
            Scale scale = device.openScale(ScaleTypes.ScaleMT_SICS, new DummyErrorHandler(), 1);
            long start = System.currentTimeMillis();
            Future<Scale.Result> weighing = FakeDevice.weighLater(scale, FakeDevice.PRICE_PER_GRAM, 0, (JComponent) window.frame().getContentPane());
            JDialog dialog = waitForDialog();
            // 1,234 kg at 2,50€ / kg is 3,085€, which the amount label shows as 3,09€.
            assertEquals(Arrays.asList("Podatki s tehtnice", "Prodajni artikel:", "Jabolka", "Cena:", "2,50€ / kg",
                "Masa:", "1,234 kg", "Znesek za plačilo:", "3,09€"), labelTexts(dialog));

            assertEquals(1234, weighing.get(5, TimeUnit.SECONDS).getGrossWeightInGrams());
            // With 1 passed to openScale, the result may not arrive sooner than 1000 ms after
            // start, and by then the dialog must have closed itself.
            assertTrue(System.currentTimeMillis() - start >= 1000);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void logoutClosesAnOpenDialog() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            device.answerLines(command -> "S S 1234 g");
            Scale scale = device.openScale(ScaleTypes.ScaleMT_SICS, new DummyErrorHandler(), 60);
            Future<Scale.Result> weighing = FakeDevice.weighLater(scale, FakeDevice.PRICE_PER_GRAM, 0, (JComponent) window.frame().getContentPane());
            JDialog dialog = waitForDialog();
            // Called on the event thread and waited for. The test then expects the result within 2
            // seconds, although openScale was given 60 here rather than 1.
            SwingUtilities.invokeAndWait(WeightScaleDialog::closeOpenDialogsBecauseOfLogout);
            assertEquals(1234, weighing.get(2, TimeUnit.SECONDS).getGrossWeightInGrams());
            assertFalse(dialog.isShowing());
        }
    }

    /**
     * Polls every window up to 100 times, 50 ms apart (about 5 s), and returns the first showing
     * JDialog it meets. If none appears, the test fails.
     */
    private static JDialog waitForDialog() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog was shown");
    }
}
