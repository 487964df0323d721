package si.quasara.wightscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static si.quasara.wightscale.FakeDevice.weigh;

import java.math.BigDecimal;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * Each scale type weighs over a pseudo-terminal as the point-of-sale program drives it, the MT
 * SICS scale resets, and opening refuses unknown ports and types.
 */
public class WeighingTest {

    @Test
    public void mtSicsWeighsTheGramsOfItsSUAnswer() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            device.answerLines(command -> "SU".equals(command) ? "S S      152 g" : "ES");
            Scale scale = device.openScale(ScaleTypes.fromDeviceType("mt_sics"), new DummyErrorHandler(), null);
            assertEquals(152, weigh(scale).getGrossWeightInGrams());
        }
    }

    @Test
    public void kernGabNWeighsTheGramsOfItsSUAnswer() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            device.answerLines(command -> "SU".equals(command) ? "ST,G      430 g" : "ES");
            Scale scale = device.openScale(ScaleTypes.fromDeviceType("kern_gab_n"), new DummyErrorHandler(), null);
            assertEquals(430, weigh(scale).getGrossWeightInGrams());
        }
    }

    @Test
    public void axisBdTwWeighsTheKilogramsOfItsSIAnswer() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            device.answerLines(command -> "SI".equals(command) ? "0.430 kg" : "ES");
            Scale scale = device.openScale(ScaleTypes.fromDeviceType("axis_bd_tw"), new DummyErrorHandler(), null);
            assertEquals(430, weigh(scale).getGrossWeightInGrams());
        }
    }

    @Test
    public void sartoriusWeighsAndAnnouncesTheWeightOfFourEqualLines() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            ScaleSartorius scale = (ScaleSartorius) device.openScale(ScaleTypes.fromDeviceType("sartorius"), new DummyErrorHandler(), null);
            BlockingQueue<Integer> heard = new LinkedBlockingQueue<>();
            scale.addWeightChangeListener(event -> heard.add(event.getGrossWeightInGrams()));
            device.write("+ 158g\r\n+ 158g\r\n+ 158g\r\n+ 158g\r\n");
            assertEquals(Integer.valueOf(158), heard.poll(5, TimeUnit.SECONDS));
            assertEquals(158, weigh(scale).getGrossWeightInGrams());
        }
    }

    @Test
    public void mtVivaSendsPriceTareAndNameAndAddsTheTareToTheNetWeight() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            Scale scale = device.openScale(ScaleTypes.fromDeviceType("mt_viva"), new DummyErrorHandler(), null);
            Future<Scale.Result> weighing = FakeDevice.weighLater(scale, new BigDecimal("0.35"), 20, null);
            assertEquals("\u000205\u001b000035\u001b0020\u001bJabolka      \u0003", device.readFrame());
            device.write("\u0006");
            assertEquals("\u0005", device.readFrame());
            device.write("\u000202\u001b3\u001b00150\u001b000035\u001b005250\u0003");
            Scale.Result result = weighing.get(5, TimeUnit.SECONDS);
            assertEquals(170, result.getGrossWeightInGrams());
            assertEquals(150, result.calculateNetWeightInGrams());
        }
    }

    @Test
    public void resetScaleSucceedsOnlyOnAnIAAnswer() throws Throwable {
        try (FakeDevice device = new FakeDevice()) {
            AtomicReference<String> answer = new AtomicReference<>("IA");
            device.answerLines(command -> "RST".equals(command) ? answer.get() : "ES");
            ScaleMT_SICS scale = (ScaleMT_SICS) device.openScale(ScaleTypes.ScaleMT_SICS, new DummyErrorHandler(), null);
            assertTrue(scale.resetScale());
            answer.set("EL");
            assertFalse(scale.resetScale());
        }
    }

    @Test
    public void openingRefusesAnUnknownPortAndAnUnknownType() {
        Scale scale = ScaleTypes.KERN_GAB_N.createInstance();
        WeightScaleException e = assertThrows(WeightScaleException.class,
            () -> ((AbstractScale) scale).init(FakeDevice.LOG, ScaleTypes.KERN_GAB_N, "/dev/no-such-scale", new DummyErrorHandler(), null));
        assertEquals("Povezava s tehtnico ni uspela. /dev/no-such-scale no veljaven port!", e.getMessage());

        assertThrows(IllegalArgumentException.class, () -> ScaleTypes.fromDeviceType("MT_SICS"));
        assertNull(ScaleTypes.fromDeviceType("MT_SICS", false));
    }
}
