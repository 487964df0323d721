/*
 * Listens for lines the scale sends unprompted over a 1200-baud, 7-bit, odd-parity port and turns
 * them into a debounced stable weight. The serial event thread assembles lines and feeds the inner
 * reader's counter. After enough equal readings the weight is stored in lastStableWeight, and
 * listeners are notified on the Swing event thread. getGrossWeightInGrams consumes that stored
 * weight under the object's lock, so each stable weight is handed out once and the next one needs
 * a new run of equal readings.
 */
package si.quasara.wightscale;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.TooManyListenersException;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Weightscale reader.
 * <p/>
 * It treats the weightscale as a Sartorius Weightscale
 */
public class ScaleSartorius extends SerialPortScale {
	private static final int INPUT_BUFFER_SIZE = 256;
	private static final int MIN_REPEATED_READS = 3;
	private static final int MIN_WEIGHT_PRECISION = 3;
	/**
	 * The counter fields are written by the serial event thread, except for the count reset when a
	 * weight is taken; they and lastStableWeight, which is null when no stable weight is waiting,
	 * are read and written under this object's lock.
	 */
	private int lastReadWeight;
	private int readsWithEqualWeight;
	private Integer lastStableWeight;
	private final EventListenerList listenerList = new EventListenerList();

	@Override
	public void init(SerialPort serialPort) throws TooManyListenersException, IOException {
		// For this model of weightscale you have to set the serial port parameters manually:
		try {
			serialPort.setSerialPortParams(
					1200,
					SerialPort.DATABITS_7,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_ODD);
		} catch (UnsupportedCommOperationException e) {
			throw new IOException("Could not set serial port parameters", e);
		}

		serialPort.setInputBufferSize(INPUT_BUFFER_SIZE);
		// The reader registers itself as the port's listener in its constructor, so no reference
		// to it is kept here.
		new SerialPortWeightReader(serialPort);
	}

	// Reads lines from the weightscale, determining weights and debouncing weights (weightscale often fluctuates)
	// There are two kinds of weight constraints: At least MIN_REPEATED_READS equal reads and
	// a weight of at least MIN_WEIGHT_PRECISION
	//
	// Only lines like this one are accepted as weights: +158g
	private class SerialPortWeightReader implements SerialPortEventListener {
		private InputStream inputStream;
		private StringBuilder stringBuilder = new StringBuilder();

		public SerialPortWeightReader(SerialPort serialPort) throws IOException, TooManyListenersException {
			inputStream = serialPort.getInputStream();
			serialPort.addEventListener(this);
			serialPort.notifyOnDataAvailable(true);
		}

		@Override
		public void serialEvent(SerialPortEvent serialPortEvent) {
			if (serialPortEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
				byte[] readBuffer = new byte[100];

				try {
					while (inputStream.available() > 0) {
						int numBytes = inputStream.read(readBuffer);
						for(int i = 0; i < numBytes; i++) {
							// Bytes accumulate until a line feed; carriage returns are dropped,
							// and each byte is taken as one character.
							if(readBuffer[i] == '\n') {
								String line = stringBuilder.toString().trim();
								stringBuilder = new StringBuilder();
								processLine(line);
							}
							else if(readBuffer[i] != '\r') {
								stringBuilder.append((char)readBuffer[i]);
							}
						}
					}
				} catch (IOException e) {
					// read errors are ignored
				}
			}
		}

		private void processLine(String line) {
			if (line.trim().isEmpty()) {
				return;
			}
			else if (line.startsWith("+") && line.endsWith("g")) {
				try {
					// Example: +  158g gives 158 after the sign and unit are stripped; weights
					// below 3 are ignored without touching the counter. The first reading of a
					// value sets the count to 1, so with MIN_REPEATED_READS at 3 the stable weight
					// is set on the fourth equal reading in a row, and later equal readings only
					// raise the count.
					int weight = Integer.parseInt(line.substring(1, line.length() - 1).trim());
					if (weight >= MIN_WEIGHT_PRECISION) {
						synchronized (ScaleSartorius.this) {
							if (readsWithEqualWeight == 0 || lastReadWeight != weight) {
								readsWithEqualWeight = 1;
								lastReadWeight = weight;
							} else {
								if (readsWithEqualWeight == MIN_REPEATED_READS) {
									setStableWeight(weight);
								}
								readsWithEqualWeight++;
							}
						}
					}
				} catch (NumberFormatException e) {
					// A line that is not a positive gram value, or whose number does not parse,
					// discards the stable weight and the repeat count.
					resetStableWeight();
				}
			} else {
				resetStableWeight();
			}
		}
	}

	public void setStableWeight(int weight) {
		boolean fireEvent = false;
		synchronized (this) {
			// lastStableWeight is unboxed for the comparison; listeners are notified only when the
			// stable value changes, later on the Swing event thread.
			if (lastStableWeight == null || lastStableWeight != weight) {
				lastStableWeight = weight;
				fireEvent = true;
			}
		}
		if (fireEvent) {
			fireWeightChange(weight);
		}
	}

	public void resetStableWeight() {
		synchronized (this) {
			lastStableWeight = null;
			readsWithEqualWeight = 0;
		}
	}

	@Override
	public Result getGrossWeightInGrams(String productName, BigDecimal pricePerGram, int tareWeightGrams) {
		synchronized (this) {
			if (lastStableWeight == null) {
				return null;
			}

			Result result = new Result(lastStableWeight, tareWeightGrams, pricePerGram);
			// Clearing both the stored weight and the count means the same weight is not returned
			// twice and must build up again from new equal readings.
			lastStableWeight = null;
			readsWithEqualWeight = 0;
			return result;
		}
	}

	public void addWeightChangeListener(WeightChangeListener listener) {
		listenerList.add(WeightChangeListener.class, listener);
	}

	public void removeWeightChangeListener(WeightChangeListener listener) {
		listenerList.remove(WeightChangeListener.class, listener);
	}

	private void fireWeightChange(int weight) {
		for (final WeightChangeListener changeListener : listenerList.getListeners(WeightChangeListener.class)) {
			// Each listener is called later on the Swing event thread with its own event.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					changeListener.weightChange(new WeightChangeEvent(weight));
				}
			});
		}
	}
}
