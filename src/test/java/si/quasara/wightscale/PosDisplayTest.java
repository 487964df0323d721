package si.quasara.wightscale;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import si.quasara.wightscale.posdisplay.PosDisplay;

/**
 * With the customer display initialised, the scale's display calls and a weighing write their rows
 * to the display's port.
 */
public class PosDisplayTest {

    @Test
    public void labelOrderLineAmountsAndOrganizationUnitReachTheDisplay() throws Throwable {
        try (FakeDevice scaleDevice = new FakeDevice(); FakeDevice display = new FakeDevice()) {
            scaleDevice.answerLines(command -> "S S 1234 g");
            Scale scale = scaleDevice.openScale(ScaleTypes.ScaleMT_SICS, new DummyErrorHandler(), null);
            scale.initPosDisplay(display.port);

            scale.showLabelOnPosDisplay("Dober dan");
            scale.getGrossWeightInGrams("Češnje", FakeDevice.PRICE_PER_GRAM, 0, WeighingMetric.KG, BigDecimal.TEN, null);
            scale.showFinalAmountOnPosDisplay("13,09 €");
            String finalAmount = screen("Znesek racuna", "              13,09€");
            assertEquals("\u001bt\u0013" + screen("Dober dan", "")
                    + screen("1,234kg Cesnje", "2,50€/kg       3,09€")
                    + screen("Vmesni znesek", "              13,09€")
                    + finalAmount,
                display.readUntil(10000, finalAmount));

            PosDisplay.getInstance().showOrganizationUnitName("Trgovina Šiška\nLjubljana");
            assertEquals(screen("Trgovina Siska", "Ljubljana"), display.readUntil(2000, "Ljubljana"));
            PosDisplay.getInstance().close();
        }
    }

    /** Clears the screen and writes both rows: each row is homed, moved to and cleared first. */
    private static String screen(String top, String bottom) {
        return "\f\u000b\r\u0018" + top + "\u000b\n\u0018" + bottom;
    }
}
