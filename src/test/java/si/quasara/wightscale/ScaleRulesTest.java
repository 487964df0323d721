package si.quasara.wightscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static si.quasara.wightscale.FakeDevice.PRICE_PER_GRAM;
import static si.quasara.wightscale.FakeDevice.weigh;
import static si.quasara.wightscale.FakeDevice.weighLater;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import si.quasara.wightscale.locks.WeightScaleLock;

/**
 * The rules and error paths each scale's weighing rests on: Kern's lock and its readings, MT SICS'
 * amounts, Sartorius' debouncing, and the MT Viva exchange.
 */
public class ScaleRulesTest {

    private static final String SARTORIUS_158 = "+  158g\r\n";

    @Test
    public void kernStaysLockedAfterAWeighingUntilItReadsZeroGrams() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            AtomicReference<String> pan = new AtomicReference<>("ST,G 0.430kg");
            device.answerLines(command -> pan.get());
            Scale scale = device.openScale(ScaleTypes.KERN_GAB_N, new DummyErrorHandler(), null);
            assertEquals(430, weigh(scale).getGrossWeightInGrams());
            assertThrows(WeightScaleLockedException.class, () -> weigh(scale));

            pan.set("ST,G 0 g");
            for (int i = 0; i < 100 && WeightScaleLock.getInstance().isLocked(scale); i++) {
                Thread.sleep(50);
            }
            pan.set("ST,G 0.430 kg");
            assertEquals(430, weigh(scale).getGrossWeightInGrams());
        }
    }

    @Test
    public void kernRefusesAnUnsettledAndANetReading() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            AtomicReference<String> pan = new AtomicReference<>("US,G 430 g");
            device.answerLines(command -> pan.get());
            Scale scale = device.openScale(ScaleTypes.KERN_GAB_N, new DummyErrorHandler(), null);
            assertThrows(WeightScaleUnstableException.class, () -> weigh(scale));
            pan.set("ST,N 430 g");
            assertThrows(TareOnScaleNotSupportedException.class, () -> weigh(scale));
        }
    }

    @Test
    public void mtSicsReadsDecimalGramsAndGivesNoResultForAnAmountThatIsNoNumber() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            AtomicReference<String> pan = new AtomicReference<>("S S    0152.5 g");
            device.answerLines(command -> pan.get());
            Scale scale = device.openScale(ScaleTypes.ScaleMT_SICS, new DummyErrorHandler(), null);
            assertEquals(152, weigh(scale).getGrossWeightInGrams());
            pan.set("S S  ----- g");
            assertThrows(NoResultException.class, () -> weigh(scale));
        }
    }

    @Test
    public void sartoriusGivesNoResultForFewerThanFourEqualLines() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            Scale scale = device.openScale(ScaleTypes.ScaleSartorius, new DummyErrorHandler(), null);
            device.write(SARTORIUS_158 + SARTORIUS_158 + SARTORIUS_158);
            Thread.sleep(500);
            assertThrows(NoResultException.class, () -> weigh(scale));
        }
    }

    @Test
    public void sartoriusHandsAStableWeightOutOnce() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            Scale scale = openSartoriusWithAStable158(device);
            assertEquals(158, weigh(scale).getGrossWeightInGrams());
            assertThrows(NoResultException.class, () -> weigh(scale));
        }
    }

    @Test
    public void sartoriusDropsTheStableWeightOnALineThatIsNoWeightAndCountsAgain() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            Scale scale = openSartoriusWithAStable158(device);
            device.write("+  158\r\n");
            Thread.sleep(500);
            assertThrows(NoResultException.class, () -> weigh(scale));

            device.write(SARTORIUS_158 + SARTORIUS_158 + SARTORIUS_158 + SARTORIUS_158);
            Thread.sleep(500);
            assertEquals(158, weigh(scale).getGrossWeightInGrams());
        }
    }

    private Scale openSartoriusWithAStable158(FakeDevice device) throws Exception {
        ScaleSartorius scale = (ScaleSartorius) device.openScale(ScaleTypes.ScaleSartorius, new DummyErrorHandler(), null);
        BlockingQueue<Integer> heard = new LinkedBlockingQueue<>();
        scale.addWeightChangeListener(event -> heard.add(event.getGrossWeightInGrams()));
        device.write(SARTORIUS_158 + SARTORIUS_158 + SARTORIUS_158 + SARTORIUS_158);
        assertEquals(Integer.valueOf(158), heard.poll(5, TimeUnit.SECONDS));
        return scale;
    }

    @Test
    public void vivaReportsAStatusToTheErrorHandlerAndAsksAgain() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            List<String> statuses = new CopyOnWriteArrayList<>();
            Scale scale = device.openScale(ScaleTypes.MT_VIVA, statuses::add, null);
            Future<Scale.Result> weighing = weighLater(scale, PRICE_PER_GRAM, 0, null);
            acceptRequestAndPoll(device);
            device.write("\u000209\u001b20\u0003");
            acceptRequestAndPoll(device);
            device.write("\u000202\u001b3\u001b00150\u001b000000\u001b000000\u0003");
            assertEquals(150, weighing.get(5, TimeUnit.SECONDS).getGrossWeightInGrams());
            assertEquals(1, statuses.size());
            assertEquals(ScaleMTViva.SCALE_IS_STILL_IN_MOTION, statuses.get(0));
        }
    }

    @Test
    public void vivaAnswersAChecksumRequestWithRotatedCsAndKw() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            Scale scale = device.openScale(ScaleTypes.MT_VIVA, new DummyErrorHandler(), null);
            Future<Scale.Result> weighing = weighLater(scale, PRICE_PER_GRAM, 0, null);
            acceptRequestAndPoll(device);
            device.write("\u000211\u001b254\u0003");
            // 0x4711 rotated left by 5 and 0xF336 rotated right by 4, as 16-bit values
            assertEquals("\u000210\u001bE2286F33\u0003", device.readFrame());
            device.write("\u0006");
            assertEquals("\u0005", device.readFrame());
            device.write("\u000202\u001b3\u001b00150\u001b000000\u001b000000\u0003");
            assertEquals(150, weighing.get(5, TimeUnit.SECONDS).getGrossWeightInGrams());
        }
    }

    @Test
    public void vivaGivesUpOnInvalidChecksumsOnATwiceRepeatedNakAndOnSilence() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            Scale scale = device.openScale(ScaleTypes.MT_VIVA, new DummyErrorHandler(), null);

            Future<Scale.Result> weighing = weighLater(scale, PRICE_PER_GRAM, 0, null);
            acceptRequestAndPoll(device);
            device.write("\u000211\u001b0\u0003");
            assertFailsWith("Error communicating with weight scale: checksum is invalid!", weighing);

            weighing = weighLater(scale, PRICE_PER_GRAM, 0, null);
            device.readFrame();
            device.write("\u0015");
            assertEquals("\u000208\u0003", device.readFrame());
            device.write("\u0015");
            assertFailsWith("Error communicating with weight scale: Received NAK two times.", weighing);

            weighing = weighLater(scale, PRICE_PER_GRAM, 0, null);
            assertFailsWith("Error communicating with weight scale: No response received.", weighing);
        }
    }

    private static void acceptRequestAndPoll(FakeDevice device) throws Exception {
        assertEquals("05", device.readFrame().substring(1, 3));
        device.write("\u0006");
        assertEquals("\u0005", device.readFrame());
    }

    private static void assertFailsWith(String message, Future<Scale.Result> weighing) {
        ExecutionException e = assertThrows(ExecutionException.class, () -> weighing.get(5, TimeUnit.SECONDS));
        assertEquals(WeightScaleException.class, e.getCause().getClass());
        assertEquals(message, e.getCause().getMessage());
    }
}
