/*
 * Carries one gross weight reading in whole grams, set at construction and read-only afterwards.
 */
package si.quasara.wightscale;

public class WeightChangeEvent {

    private int grossWeightInGrams;

    public WeightChangeEvent(int grossWeightInGrams) {
        this.grossWeightInGrams = grossWeightInGrams;
    }

    public int getGrossWeightInGrams() {
        return grossWeightInGrams;
    }
}
