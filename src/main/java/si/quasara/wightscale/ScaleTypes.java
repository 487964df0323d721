/*
 * Maps each configuration string to a scale class and creates instances by reflection through the
 * class's no-argument constructor. fromDeviceType looks for an exact, case-sensitive match on the
 * string and, when none is found, either throws IllegalArgumentException or returns null.
 */
package si.quasara.wightscale;

public enum ScaleTypes {
	ScaleMT_SICS("mt_sics", ScaleMT_SICS.class),
    ScaleSartorius("sartorius", ScaleSartorius.class),

	MT_VIVA("mt_viva", ScaleMTViva.class),
	KERN_GAB_N("kern_gab_n", ScaleKern_GAB_N.class),
	AXIS_BD_TW("axis_bd_tw", ScaleAxis_BD_TW.class),
	;

	private final String type;
	private final Class<? extends Scale> clazz;
	/**
	 * Every constant shares the DEFAULT port configuration; it is not set per type.
	 */
	private final WeightScalePortConfiguration comPortConfiguration = WeightScalePortConfiguration.DEFAULT;

	ScaleTypes(String type, Class<? extends Scale> clazz) {
		this.type = type;
		this.clazz = clazz;
	}

	public String getType() {
		return type;
	}

	public WeightScalePortConfiguration getComPortConfiguration() {
		return comPortConfiguration;
	}

	public Scale createInstance() {
		try {
			// Reflection failures are rethrown as an unchecked RuntimeException.
			return clazz.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static ScaleTypes fromDeviceType(String deviceType) {
		return fromDeviceType(deviceType, true);
	}

	public static ScaleTypes fromDeviceType(String deviceType, boolean throwUnsupportedTypeException) {
		for (ScaleTypes scaleType : values()) {
			if (scaleType.type.equals(deviceType)) {
				return scaleType;
			}
		}
		if (throwUnsupportedTypeException) {
			throw new IllegalArgumentException("Unsupported device type " + deviceType);
		} else {
			return null;
		}
	}
}
