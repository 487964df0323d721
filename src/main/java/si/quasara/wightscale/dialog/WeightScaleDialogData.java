/*
 * Formats one scale result for display in the sl_SI locale, with euro amounts. Prices arrive per
 * gram and weights in grams. The chosen metric, G or KG, decides whether they are shown as they
 * are or scaled by 1000; any other metric raises a RuntimeException. The tare rows and the order
 * total come from the same result.
 */
package si.quasara.wightscale.dialog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

import si.quasara.wightscale.Scale;
import si.quasara.wightscale.WeighingMetric;

public class WeightScaleDialogData {

	public static final Locale LOCALE = new Locale("sl", "SI");
	
	private final int grossWeightInGrams;
	private boolean manuallyEntered;
	private int minFractionDigits;
	private Scale.Result result;
	private String productName;
	private WeighingMetric metric;
	private final BigDecimal initialOrderTotal;

	public WeightScaleDialogData(Scale.Result result, String productName, WeighingMetric metric, boolean manuallyEntered, BigDecimal initialOrderTotal) {
		this.result = result;
		this.grossWeightInGrams = result.getGrossWeightInGrams();
		this.productName = productName;
		this.metric = metric;
		// A null initial total counts as zero in getOrderTotal.
		this.initialOrderTotal = initialOrderTotal==null ? BigDecimal.ZERO : initialOrderTotal;
		this.minFractionDigits = metric == WeighingMetric.KG ? 3 : 0;
		this.manuallyEntered = manuallyEntered;
	}

	public boolean isManuallyEntered() {
		return manuallyEntered;
	}

	public String getProductName() {
		return productName;
	}
	
	public String getPricePerUnit() {
		return i18n(getPricePerUnitInternal(), 2, false) + "€ / "+metric.getDisplayName();
	}
	
	/**
	 * Adds this weighing's price to the earlier order total.
	 */
	public String getOrderTotal() {
		return i18n(initialOrderTotal.add(result.calculateTotalPrice()), 2, false)+"€";
	}
	
	private BigDecimal getPricePerUnitInternal() {
		BigDecimal pricePerGram = result.getPricePerGram();

		switch (metric) {
		case G:
			return pricePerGram;
		case KG:
			// For KG, a price of 0.0125 per gram becomes 12.5, shown as 12,50 with two minimum
			// fraction digits.
			return pricePerGram.multiply(new BigDecimal(1000));
		default:
			throw new RuntimeException("Unsupported metric "+metric);
		}
	}

	public boolean isPackagingWeightEntered() {
		return result.getTareWeightGrams() != 0;
	}
	
	public String getTotalWeight() {
		return weightToQuantityString(result.getGrossWeightInGrams());
	}
	
	public String getPackagingWeight() {
		return weightToQuantityString(result.getTareWeightGrams());
	}
	
	public boolean isPackagingWeightSet() {
		return result.getTareWeightGrams() != 0;
	}
	
	public String getWeight() {
		return weightToQuantityString(result.calculateNetWeightInGrams());
	}
	
	private String weightToQuantityString(int weightInGrams) {
		switch (metric) {
		case G:
			return weightInGrams +" "+metric.getDisplayName();
		case KG:
			// Grams are divided by 1000 and rounded half up to three places; 1234 g shows as 1,234
			// followed by the metric's display name.
			return i18n(new BigDecimal(weightInGrams).divide(new BigDecimal(1000),3, RoundingMode.HALF_UP), 3, false) + " "+metric.getDisplayName();
		default:
			throw new RuntimeException("Unsupported metric "+metric);
		}
	}
	
	public String getTotalValue() {
		return i18n(result.calculateTotalPrice(), 2, false)+"€";
	}
	
	/**
	 * Formats with at least the given number of fraction digits and at most eight. Returns null
	 * for null, and adds a leading + only when requested and the number is strictly positive.
	 */
	public String i18n(BigDecimal number, int minimumFractionDigits, boolean showPlusSign) {
		if (number == null) {
			return null;
		}
		else {
			NumberFormat format = NumberFormat.getInstance(LOCALE);
			synchronized (format) {
				format.setMinimumFractionDigits(minimumFractionDigits);
				format.setMaximumFractionDigits(8);
				boolean numberIsPositive = number.compareTo(BigDecimal.ZERO)>0;
				return (showPlusSign && numberIsPositive ? "+" : "") + format.format(number);
			}
		}
	}
}
