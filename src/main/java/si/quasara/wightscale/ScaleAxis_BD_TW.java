/*
 * Variant of ScaleKern_GAB_N that sends "SI" instead of "SU" and expects a reply of the form
 * "<amount> <unit>". It reuses the parent's serial I/O and locking.
 */
package si.quasara.wightscale;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class ScaleAxis_BD_TW extends ScaleKern_GAB_N {

    private static final Logger LOG = Logger.getLogger(ScaleAxis_BD_TW.class);

    private static final String CMD_READ_WEIGHT = "SI";

    @Override
    protected Result createResult(String response, int tareWeightGrams, BigDecimal pricePerGram) {
        if (response == null) {
            return null;
        }
        // A reply must split into exactly two tokens on spaces. For example, "0.430 kg" gives 430
        // g and "430 g" gives 430. Any other shape returns null rather than throwing
        // WeightScaleUnstableException as the parent does.
        String[] tokens = response.split("[ ]+");
        if (tokens.length != 2) {
            return null;
        }
        try {
            String amount = tokens[0];
            String unit = tokens[1];
            if ("g".equals(unit)) {
                return new Result(Integer.valueOf(amount), tareWeightGrams, pricePerGram);
            } else if ("kg".equals(unit)) {
                // intValue drops fractional grams: "0.4305 kg" becomes 430.5, which becomes 430.
                return new Result(new BigDecimal(amount).multiply(new BigDecimal(1000)).intValue(), tareWeightGrams, pricePerGram);
            } else {
                LOG.warn("Could not parse response from weight scale: " + response);
                return null;
            }
        } catch (Exception e) {
            LOG.warn("Could not parse response from weight scale: " + response, e);
            return null;
        }
    }

    @Override
    protected String getReadCommand() {
        return CMD_READ_WEIGHT;
    }
}
