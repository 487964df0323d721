/*
 * Reads weights from a scale that speaks a line-based text protocol. A command is written with
 * CRLF, every byte is read until the receive timeout ends the stream, and only the last non-empty
 * line is kept. A weight reply is split on spaces and accepted when the first or second token is
 * S; the third token is the amount and the fourth is the unit, g or kg, converted to whole grams.
 * A reply that cannot be read this way gives a null Result rather than an exception, while I/O
 * failures surface as WeightScaleException. init must run first because it sets the in and out
 * streams.
 */
package si.quasara.wightscale;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

/**
 * Weightscale reader.
 *
 * It treats the weightscale according to the Mettler-Toledo SICS
 */
public class ScaleMT_SICS extends SerialPortScale {
	private static final Logger LOG = Logger.getLogger(ScaleMT_SICS.class);

	private static final String CMD_SET_UNIT_GRAMS = "M21 1 0";
	private static final String CMD_SET_UNIT_KILOGRAMS = "M21 0 1";
	private static final String RESPONSE_UNIT_SET_SUCCESSFULLY = "M21 A";
	private static final String CMD_READ_WEIGHT = "SU";
    /**
     * Set by initStreams; out is flushed after every command because the PrintWriter buffers its
     * output.
     */
    private PrintWriter out;
    private InputStream in;

	@Override
	protected void init(SerialPort serialPort) throws TooManyListenersException, IOException, WeightScaleException {
		configureSerialPort(serialPort);
		initStreams();
    }

	@Override
	public Result getGrossWeightInGrams(String productName, BigDecimal pricePerGram, int tareWeightGrams) throws WeightScaleException {
		try {
			return readWeightFromSerialPort(tareWeightGrams, pricePerGram);
		}
		catch (IOException e) {
			throw new WeightScaleException(e);
		}
	}

    private void initStreams() throws IOException {
        out = new PrintWriter(serialPort.getOutputStream());
        in = serialPort.getInputStream();
    }

    private Result readWeightFromSerialPort(int tareWeightGrams, BigDecimal pricePerGram) throws IOException {
        // SU is sent with a 100 ms receive timeout, so reading stops once a read waits that long
        // without data.
        String response = writeAndRead(CMD_READ_WEIGHT, 100);
        return createResult(response, tareWeightGrams, pricePerGram); // returns null if the response cannot be interpreted
    }

    private Result createResult(String response, int tareWeightGrams, BigDecimal pricePerGram) {
        if(response == null) {
            return null;
        }
        // Example: S S      152 g splits into S, S, 152 and g; the response was already trimmed,
        // so no empty leading token appears.
        String[] tokens = response.split("[ ]+");
        if(tokens.length >= 4 && (tokens[0].equals("S") || tokens[1].equals("S"))) {
            String amount = tokens[2];
            String unit = tokens[3];
            try {
                return createResult(amount, unit, pricePerGram, tareWeightGrams);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private Result createResult(String amount, String unit, BigDecimal pricePerGram, int tareWeightGrams) {
        if("g".equals(unit)) {
            // Fractional grams are truncated, e.g. 152.5 g becomes 152 g.
            return new Result(new BigDecimal(amount).intValue(), tareWeightGrams, pricePerGram);
        }
        else if("kg".equals(unit)) {
            // Kilograms are multiplied by 1000 and truncated, e.g. 0.1525 kg becomes 152 g; any
            // unit other than g or kg yields null.
            return new Result(new BigDecimal(amount).multiply(new BigDecimal(1000)).intValue(), tareWeightGrams, pricePerGram);
        }
        else {
            return null;
        }
    }

    private String writeAndRead(String command, int readTimeout) throws IOException {
        enableReceiveTimeout(readTimeout);
        write(command);
        return readSingleLine();
    }

    private void enableReceiveTimeout(int readTimeout) throws IOException {
		try {
			serialPort.enableReceiveTimeout(readTimeout);
		} catch (UnsupportedCommOperationException e) {
			throw new IOException("Could not enable receive timeout", e);
		}
	}

    private String readSingleLine() throws IOException {
        String completeResponse = readEverything();
        String lastLine = getLastLine(completeResponse);
        lastLine = lastLine.trim();
        // A response with no characters after trimming becomes null, which createResult and
        // resetScale treat as no answer.
        return lastLine.isEmpty() ? null : lastLine;
    }

    private String readEverything() throws IOException {
        StringBuilder sbuf = new StringBuilder();

        // read until the receive timeout ends the stream
        int ch;
        while ((ch = in.read()) != -1) {
            sbuf.append((char)ch);
        }
        String completeResponse = sbuf.toString().trim();
        LOG.info("Received: " + completeResponse);
        return completeResponse;
    }

    private String getLastLine(String completeResponse) {
        // lastIndexOf(10) finds the last line feed; when there is none it returns -1 and the whole
        // response is kept.
        return completeResponse.substring(completeResponse.lastIndexOf(10) + 1);
    }

    private void write(String command) {
		LOG.info("Writing: " + command);
        out.print(command + "\r\n");
        out.flush();
    }

	public boolean resetScale() {
        try {
            // RST gets a 7000 ms timeout instead of 100 ms; success requires the last line to
            // start with IA, and any failure, including an I/O error, returns false after logging.
            String response = writeAndRead("RST", 7000);
            if(response == null || !response.startsWith("IA")) {
                LOG.error("Weightscale reset was not succesfull.");
                return false;
            }
            else {
                return true;
            }
        } catch (IOException e) {
            LOG.error(e.getLocalizedMessage(), e);
            LOG.error("Error resetting Weightscale.");
        }
        return false;
    }

}
