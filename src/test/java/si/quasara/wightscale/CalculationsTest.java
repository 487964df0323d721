package si.quasara.wightscale;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

import org.junit.Test;

import si.quasara.wightscale.dialog.WeightScaleDialogData;
import si.quasara.wightscale.validation.LibraryChecksumValidator;

/**
 * The sums, texts and checksum the weighing jobs rest on.
 */
public class CalculationsTest {

    @Test
    public void resultTakesTheTareOffAndRoundsTheTotalHalfUp() {
        Scale.Result result = new Scale.Result(421, 20, new BigDecimal("0.0125"));
        assertEquals(401, result.calculateNetWeightInGrams());
        assertEquals(new BigDecimal("5.01"), result.calculateTotalPrice());
        assertEquals(new BigDecimal("5.03"), new Scale.Result(422, 20, new BigDecimal("0.0125")).calculateTotalPrice());
    }

    @Test
    public void dialogDataWritesSlovenianTexts() {
        Scale.Result result = new Scale.Result(1254, 20, FakeDevice.PRICE_PER_GRAM);
        WeightScaleDialogData data = new WeightScaleDialogData(result, "Jabolka", WeighingMetric.KG, false, BigDecimal.TEN);
        assertEquals("2,50€ / kg", data.getPricePerUnit());
        assertEquals("1,234 kg", data.getWeight());
        assertEquals("1,254 kg", data.getTotalWeight());
        assertEquals("3,09€", data.getTotalValue());
        assertEquals("13,09€", data.getOrderTotal());
    }

    @Test
    public void md5SumIsLowercaseHexWithLeadingZeros() throws Exception {
        File file = File.createTempFile("checksum", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "abc".getBytes("US-ASCII"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", LibraryChecksumValidator.getMD5SumHex(file));
    }
}
