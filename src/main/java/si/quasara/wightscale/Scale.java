/*
 * Contract for a scale: initialize it with a checksum, then weigh items to get Result values, and
 * optionally drive a POS display. Result keeps the gross grams, tare grams and price per gram it
 * was built with, and derives the net weight and total price from them.
 */
package si.quasara.wightscale;

import gnu.io.PortInUseException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.TooManyListenersException;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

import si.quasara.wightscale.validation.InvalidLibraryException;

public interface Scale {

    void initPosDisplay(String posDisplayPort);

    void showFinalAmountOnPosDisplay(String localizedTotal);

    void showLabelOnPosDisplay(String label);

    void showIntermediateAmountOnPosDisplay(String formattedTotalAmount);

    void init(Logger logger, ScaleTypes scaleType, String comPortName, ErrorHandler errorHandler, Integer dialogAutoCloseSeconds, String expectedChecksum)
        throws PortInUseException, IOException, TooManyListenersException, NoClassDefFoundError, WeightScaleException, InvalidLibraryException;

    Result getGrossWeightInGrams(String productName, BigDecimal pricePerGram, int tareWeightGrams, WeighingMetric weighingMetric, BigDecimal orderTotalPrice, JComponent owner)
        throws WeightScaleException, WeightScaleUnstableException, WeightScaleLockedException, NoResultException, TareOnScaleNotSupportedException;

    void showNonWeighingProductOnPosDisplay(String productName, String price, String quantity, String total, String finalAmount);



    /**
     * The fields have no setters, so a Result keeps its constructor values for its whole life.
     */
    class Result {

        private int grossWeightInGrams;
        private int tareWeightGrams;
        private BigDecimal pricePerGram;

        public Result(int grossWeightInGrams, int tareWeightGrams, BigDecimal pricePerGram) {
            this.grossWeightInGrams = grossWeightInGrams;
            this.tareWeightGrams = tareWeightGrams;
            this.pricePerGram = pricePerGram;
        }

        public int getGrossWeightInGrams() {
            return grossWeightInGrams;
        }

        @Override
        public String toString() {
            return "WeightScale.Result grossWeightInGrams: " + grossWeightInGrams;
        }

        public BigDecimal calculateTotalPrice() {
            // The total is the price per gram times the net grams, rounded half-up to two
            // decimals. For example, net 401 g at 0.0125 gives 5.0125, which rounds to 5.01. A
            // null pricePerGram throws NullPointerException here.
            return pricePerGram.multiply(new BigDecimal(calculateNetWeightInGrams())).setScale(2, BigDecimal.ROUND_HALF_UP);
        }

        public int calculateNetWeightInGrams() {
            // Nothing checks the inputs, so a tare larger than the gross weight gives a negative
            // net weight and a negative total.
            return grossWeightInGrams - tareWeightGrams;
        }

        public int getTareWeightGrams() {
            return tareWeightGrams;
        }

        public BigDecimal getPricePerGram() {
            return pricePerGram;
        }
    }
}
