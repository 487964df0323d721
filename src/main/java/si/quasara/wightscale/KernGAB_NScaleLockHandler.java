/*
 * Decides whether a ScaleKern_GAB_N that locked itself after a reading may be unlocked. It reads
 * the scale again, using the tare and price per gram that were captured when the lock was set.
 */
package si.quasara.wightscale;

import java.io.IOException;
import java.math.BigDecimal;

import si.quasara.wightscale.locks.AbstractScaleLockHandler;

public class KernGAB_NScaleLockHandler extends AbstractScaleLockHandler<ScaleKern_GAB_N> {

    private int tareWeightGrams;
    private BigDecimal pricePerGram;

    public KernGAB_NScaleLockHandler(ScaleKern_GAB_N scale, int tareWeightGrams, BigDecimal pricePerGram) {
        super(scale);
        this.tareWeightGrams = tareWeightGrams;
        this.pricePerGram = pricePerGram;
    }

    @Override
    public boolean canUnlock(ScaleKern_GAB_N scale) {
        try {
            Scale.Result result = scale.readWeightFromSerialPort(tareWeightGrams, pricePerGram);
            // The scale unlocks only when it reads exactly zero gross grams. A null reading, or
            // any other weight, keeps it locked.
            return result != null && result.getGrossWeightInGrams() == 0;
        } catch (WeightScaleUnstableException | IOException | TareOnScaleNotSupportedException e) {
            // If the read fails, or the scale is unstable or reports no tare support, the scale
            // unlocks rather than staying blocked.
            return true;
        }
    }
}
