package si.quasara.wightscale;

/**
 * Serial port settings for a scale; parity and flow control default to 0 when omitted.
 */
public class WeightScalePortConfiguration {

	// 9600 baud, 8 data bits, 1 stop bit, 1000 ms timeout
	public static final WeightScalePortConfiguration DEFAULT = new WeightScalePortConfiguration(9600,
			8, 1, 1000);

	private int baudRate;
	private int dataBits;
	private int stopBits;
	private int parity;
	private int flowControl;
	/**
	 * Stored, but no getter exposes it.
	 */
	private int timeout;

	/**
	 * Parameter order is baud, data bits, stop bits, timeout; timeout comes before parity.
	 */
	public WeightScalePortConfiguration(int baudRate, int dataBits, int stopBits, int timeout) {
		this(baudRate, dataBits, stopBits, timeout, 0);
	}

	public WeightScalePortConfiguration(int baudRate, int dataBits, int stopBits, int timeout, int parity) {
		this(baudRate, dataBits, stopBits, timeout, parity, 0);
	}

	public WeightScalePortConfiguration(int baudRate, int dataBits, int stopBits, int timeout, int parity, int flowControl) {
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.timeout = timeout;
		this.parity = parity;
		this.flowControl = flowControl;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int getDataBits() {
		return dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public int getParity() {
		return parity;
	}

	public int getFlowControl() {
		return flowControl;
	}

}
