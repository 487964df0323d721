/*
 * Weight units, each carrying the short label returned by getDisplayName.
 */
package si.quasara.wightscale;

public enum WeighingMetric {
	G("g"), KG("kg");

	private String displayName;

	private WeighingMetric(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
