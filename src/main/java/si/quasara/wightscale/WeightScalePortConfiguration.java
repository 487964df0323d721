/*
 * Holder of the serial framing a scale needs, with no setters; configureSerialPort reads baud
 * rate, data bits, stop bits, parity and flow control from it.
 */
package si.quasara.wightscale;

import gnu.io.SerialPort;

/**
 * Serial port settings for a scale; parity and flow control default to none when omitted.
 */
public class WeightScalePortConfiguration {

	// 9600 baud, 8 data bits, 1 stop bit, 1000 ms timeout
	public static final WeightScalePortConfiguration DEFAULT = new WeightScalePortConfiguration(9600,
			SerialPort.DATABITS_8, SerialPort.STOPBITS_1, 1000);

	/**
	 * Data bits, stop bits, parity and flow control hold RXTX SerialPort constants and are passed
	 * to the port unchanged.
	 */
	private int baudRate;
	private int dataBits;
	private int stopBits;
	private int parity;
	private int flowControl;
	private int timeout;

	/**
	 * In all three constructors the timeout argument comes before parity and flow control.
	 */
	public WeightScalePortConfiguration(int baudRate, int dataBits, int stopBits, int timeout) {
		this(baudRate, dataBits, stopBits, timeout, SerialPort.PARITY_NONE);
	}

	public WeightScalePortConfiguration(int baudRate, int dataBits, int stopBits, int timeout, int parity) {
		this(baudRate, dataBits, stopBits, timeout, parity, SerialPort.FLOWCONTROL_NONE);
	}

	/**
	 * Full constructor; the shorter ones chain here, filling in PARITY_NONE and then
	 * FLOWCONTROL_NONE.
	 */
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
