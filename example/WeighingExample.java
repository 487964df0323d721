/*
 * The point-of-sale program's part, and no more: opens a scale through the library and weighs the
 * articles read from standard input, showing each in the weighing dialog or on the customer display.
 *
 *   java -Dgnu.io.rxtx.SerialPorts=<ports> -cp "target/wightscale-1.0-SNAPSHOT.jar:target/lib/*" \
 *       example/WeighingExample.java <scale type> <scale port> <expected checksum> [<display port>]
 *
 * The expected checksum is the caller's own: the lowercase hex MD5 of the jar it was given.
 * One line per article:
 *   w;<name>;<price per kg>;<tare grams>   weighs the article
 *   p;<name>;<unit price>;<quantity>       an article that is not weighed
 *   reset                                  resets an mt_sics scale
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import si.quasara.wightscale.NoResultException;
import si.quasara.wightscale.Scale;
import si.quasara.wightscale.ScaleMT_SICS;
import si.quasara.wightscale.ScaleSartorius;
import si.quasara.wightscale.ScaleTypes;
import si.quasara.wightscale.TareOnScaleNotSupportedException;
import si.quasara.wightscale.WeighingMetric;
import si.quasara.wightscale.WeightScaleException;
import si.quasara.wightscale.WeightScaleLockedException;
import si.quasara.wightscale.WeightScaleUnstableException;
import si.quasara.wightscale.dialog.WeightScaleDialogData;
import si.quasara.wightscale.validation.InvalidLibraryException;

public class WeighingExample {

    /** The display shows its lines one after another on a thread of its own; this is when it is done. */
    private static long displayBusyUntil;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: WeighingExample <scale type> <scale port> <expected checksum> [<display port>]");
            System.exit(2);
        }
        BasicConfigurator.configure();
        ScaleTypes type = ScaleTypes.fromDeviceType(args[0]);
        Scale scale = type.createInstance();
        try {
            scale.init(Logger.getLogger(WeighingExample.class), type, args[1],
                status -> System.out.println("Stanje tehtnice: " + status), null, args[2]);
        } catch (InvalidLibraryException | WeightScaleException e) {
            System.out.println("Tehtnice ni mogoče odpreti: " + e.getLocalizedMessage());
            System.exit(1);
        }

        JFrame frame = new JFrame("Blagajna");
        SwingUtilities.invokeAndWait(() -> {
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
        boolean display = args.length > 3;
        if (display) {
            scale.initPosDisplay(args[3]);
            scale.showLabelOnPosDisplay("Dobrodošli");
        }
        JComponent owner = display ? null : (JComponent) frame.getContentPane();
        if (scale instanceof ScaleSartorius) {
            ((ScaleSartorius) scale).addWeightChangeListener(
                event -> System.out.println("Stabilna teža: " + event.getGrossWeightInGrams() + " g"));
        }

        BigDecimal orderTotal = BigDecimal.ZERO;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            String[] fields = line.trim().split(";");
            try {
                if (fields.length == 4 && fields[0].equals("w")) {
                    BigDecimal pricePerGram = new BigDecimal(fields[2]).divide(new BigDecimal(1000));
                    Scale.Result result = scale.getGrossWeightInGrams(fields[1], pricePerGram, Integer.parseInt(fields[3]),
                        WeighingMetric.KG, orderTotal, owner);
                    System.out.println(fields[1] + ": bruto " + result.getGrossWeightInGrams() + " g, tara "
                        + result.getTareWeightGrams() + " g, neto " + result.calculateNetWeightInGrams() + " g, znesek "
                        + format(result.calculateTotalPrice(), 2) + " €");
                    orderTotal = orderTotal.add(result.calculateTotalPrice());
                    displayed(display, 3500);
                } else if (fields.length == 4 && fields[0].equals("p")) {
                    BigDecimal unitPrice = new BigDecimal(fields[2]);
                    BigDecimal quantity = new BigDecimal(fields[3]);
                    BigDecimal total = unitPrice.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
                    orderTotal = orderTotal.add(total);
                    scale.showNonWeighingProductOnPosDisplay(fields[1], format(unitPrice, 2) + " €", format(quantity, 0),
                        format(total, 2) + " €", format(orderTotal, 2) + " €");
                    System.out.println(fields[1] + ": " + format(quantity, 0) + " x " + format(unitPrice, 2) + " € = "
                        + format(total, 2) + " €");
                    displayed(display, 3500);
                } else if (line.trim().equals("reset") && scale instanceof ScaleMT_SICS) {
                    System.out.println("Ponastavitev tehtnice: " + ((ScaleMT_SICS) scale).resetScale());
                } else {
                    System.out.println("Neznana vrstica: " + line);
                }
            } catch (WeightScaleException e) {
                System.out.println("Napaka tehtnice: " + e.getLocalizedMessage());
            } catch (WeightScaleUnstableException e) {
                System.out.println("Teža še ni stabilna.");
            } catch (WeightScaleLockedException e) {
                System.out.println("Tehtnica je zaklenjena: najprej jo izpraznite.");
            } catch (TareOnScaleNotSupportedException e) {
                System.out.println("Tehtnica ne podpira tare.");
            } catch (NoResultException e) {
                System.out.println("Tehtnica ni vrnila rezultata.");
            }
        }

        System.out.println("Skupaj za plačilo: " + format(orderTotal, 2) + " €");
        if (display) {
            scale.showFinalAmountOnPosDisplay(format(orderTotal, 2) + " €");
            displayed(true, 1000);
            Thread.sleep(Math.max(0, displayBusyUntil - System.currentTimeMillis()));
        }
        System.exit(0);
    }

    /** Numbers as the dialog writes them for sl_SI; its i18n reads nothing of the result. */
    private static final WeightScaleDialogData NUMBERS =
        new WeightScaleDialogData(new Scale.Result(0, 0, BigDecimal.ZERO), "", WeighingMetric.KG, false, null);

    private static String format(BigDecimal number, int fractionDigits) {
        return NUMBERS.i18n(number, fractionDigits, false);
    }

    private static void displayed(boolean display, long millis) {
        if (display) {
            displayBusyUntil = Math.max(displayBusyUntil, System.currentTimeMillis()) + millis;
        }
    }
}
