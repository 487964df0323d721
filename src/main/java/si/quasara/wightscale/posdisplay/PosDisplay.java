/*
 * Holds one global display driver and declares the screens each driver must show. init always
 * builds the Epson DM-D210 driver and replaces any earlier instance. getInstance throws
 * IllegalStateException until init has run. showOrganizationUnitName writes through clear and
 * setText directly on the caller's thread.
 */
package si.quasara.wightscale.posdisplay;

import java.util.StringTokenizer;

import si.quasara.wightscale.dialog.WeightScaleDialogData;

public abstract class PosDisplay {

    private static PosDisplay instance;

    public abstract void clear();

    public abstract void setText(int row, String text);

    public abstract void setText(int row, String text, boolean alignRight);

    public abstract void close();

    /**
     * Only the first two newline-separated tokens are shown, each trimmed. StringTokenizer skips
     * empty tokens, so the lines "Shop", "", "Main St", "x" give rows "Shop" and "Main St", and a
     * missing row is blanked.
     */
    public void showOrganizationUnitName(String name) {
        clear();
        StringTokenizer tokenizer = new StringTokenizer(name, "\n");
        if (tokenizer.hasMoreTokens()) {
            setText(0, tokenizer.nextToken().trim());
        } else {
            setText(0, "");
        }

        if (tokenizer.hasMoreTokens()) {
            setText(1, tokenizer.nextToken().trim());
        } else {
            setText(1, "");
        }
    }

    public abstract void showOrderLine(WeightScaleDialogData data);

    public static void init(MyComPortParameters parameters) {
        PosDisplay.instance = new CertifiedEpsonDmd210PosDisplay(parameters);
    }

    public static boolean isInitialized() {
        return PosDisplay.instance != null;
    }

    public static PosDisplay getInstance() {
        if (!isInitialized()) {
            throw new IllegalStateException("Pos display not initialized. Call init() first.");
        }
        return PosDisplay.instance;
    }

    public abstract void showNonWeighingProduct(String productName,
                                                String localizedUnitPrice,
                                                String localizedQuantity,
                                                String localizedTotal,
                                                String localizedOrderTotal);

    public abstract void showFinalAmount(String localizedTotal);

    public abstract void showIntermediateAmount(String localizedTotal);

    public abstract void showLabel(String label);
}
