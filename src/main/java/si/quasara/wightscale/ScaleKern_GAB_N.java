/*
 * Talks to a scale over a serial port with a line-based text protocol. Each read sends a command
 * ending in CR LF, reads until the stream returns -1 under a 100 ms receive timeout, and parses
 * the last line into a Result. init must run first because it opens the writer and the input
 * stream. A successful reading locks the scale through the WeightScaleLock singleton with a
 * KernGAB_NScaleLockHandler, and weighing again throws WeightScaleLockedException until that
 * handler allows an unlock. Subclasses override getReadCommand and createResult to support other
 * reply formats.
 */
package si.quasara.wightscale;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.TooManyListenersException;

import si.quasara.wightscale.locks.WeightScaleLock;


public class ScaleKern_GAB_N extends SerialPortScale {

    private static final String CMD_SET_UNIT_GRAMS = "M21 1 0";
    private static final String CMD_SET_UNIT_KILOGRAMS = "M21 0 1";
    private static final String RESPONSE_UNIT_SET_SUCCESSFULLY = "M21 A";

    private static final String CMD_READ_WEIGHT = "SU";

    /**
     * Both streams stay null until init calls initStreams, so a read before init cannot work.
     */
    private PrintWriter out;
    private InputStream in;

    @Override
    protected void init(SerialPort serialPort) throws TooManyListenersException, IOException, WeightScaleException {
        configureSerialPort(serialPort);
        initStreams();
    }

    @Override
    public Result getGrossWeightInGrams(String productName, BigDecimal pricePerGram, int tareWeightGrams)
        throws WeightScaleException, WeightScaleUnstableException, WeightScaleLockedException, TareOnScaleNotSupportedException {
        WeightScaleLock scaleLock = WeightScaleLock.getInstance();
        // A scale that is still locked from its last reading refuses to weigh again.
        if (scaleLock.isLocked(this)) {
            throw new WeightScaleLockedException();
        }

        try {
            Result result = readWeightFromSerialPort(tareWeightGrams, pricePerGram);
            // Only a non-null reading locks the scale. The handler stores this tare and price so
            // that later unlock checks read with the same values.
            if (result != null) {
                scaleLock.setLocked(this, new KernGAB_NScaleLockHandler(this, tareWeightGrams, pricePerGram));
            }
            return result;

        } catch (WeightScaleUnstableException | TareOnScaleNotSupportedException e) {
            throw e;
        } catch (Exception e) {
            throw new WeightScaleException(e);
        }
    }

    private void initStreams() throws IOException {
        out = new PrintWriter(serialPort.getOutputStream());
        in = serialPort.getInputStream();
    }


    protected Result readWeightFromSerialPort(int tareWeightGrams, BigDecimal pricePerGram) throws IOException, WeightScaleUnstableException, TareOnScaleNotSupportedException {
        // The reply is read with a 100 ms receive timeout, synchronized on the port like the
        // shutdown hook, so the port is not closed under the lock handler's read.
        String response;
        synchronized (serialPort) {
            response = writeAndRead(getReadCommand(), 100);
        }
        return createResult(response, tareWeightGrams, pricePerGram);
    }

    protected String getReadCommand() {
        return CMD_READ_WEIGHT;
    }

    private String writeAndRead(String command, int readTimeout) throws IOException {
        // The timeout is set before the command is written, because the read loop depends on read
        // returning -1 once the scale stops sending.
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
        // An empty or whitespace-only reply becomes null, and createResult then returns null.
        lastLine = lastLine.trim();
        return lastLine.isEmpty() ? null : lastLine;
    }

    private String readEverything() throws IOException {
        StringBuilder sbuf = new StringBuilder();
        int ch;
        // Each byte becomes one char directly, with no charset decoding.
        while ((ch = in.read()) != -1) {
            sbuf.append((char)ch);
        }
        String completeResponse = sbuf.toString().trim();
        logger.info("Received: " + completeResponse);
        return completeResponse;
    }

    private String getLastLine(String completeResponse) {
        // Character 10 is line feed. With no line feed, lastIndexOf returns -1, so the whole
        // string is kept. For example, "ST,G 5 g\r\nST,G 430 g" gives "ST,G 430 g".
        return completeResponse.substring(completeResponse.lastIndexOf(10) + 1);
    }

    private void write(String command) {
        logger.info("Writing: " + command);
        // Commands end with CR LF, and the writer is flushed so the bytes go out before the read
        // starts.
        out.print(command + "\r\n");
        out.flush();
    }


    protected Result createResult(String response, int tareWeightGrams, BigDecimal pricePerGram) throws WeightScaleUnstableException, TareOnScaleNotSupportedException {
        if (response == null) {
            return null;
        }
        // Worked example: "ST,G      430 g" splits into "ST,G", "430" and "g". The headers are
        // "ST" and "G", so the reply passes the US and N checks. "430" has no kg suffix and there
        // are three tokens, so the result is 430 grams.
        String[] tokens = response.split("[ ]+");
        // Fewer than two space-separated tokens counts as an unstable reading.
        if (tokens.length < 2) {
            throw new WeightScaleUnstableException();
        }
        String[] headers = tokens[0].split(",");
        // The else branch treats a header with fewer than two comma fields, or a first field of
        // "US", as unstable.
        if (headers.length >= 2 && !headers[0].equals("US")) {
            // A second header field of "N" means the scale reports it cannot tare.
            if (headers[1].equals("N")) {
                throw new TareOnScaleNotSupportedException();
            }

            try {
                String amountAndUnit = tokens[1];
                // This handles the amount and unit run together, e.g. "0.430kg" becomes 430 grams,
                // with fractional grams truncated.
                if (amountAndUnit.endsWith("kg")) {
                    String amount = amountAndUnit.substring(0, amountAndUnit.length() - 2);
                    return new Result(new BigDecimal(amount).multiply(new BigDecimal(1000)).intValue(), tareWeightGrams, pricePerGram);
                } else if (tokens.length == 3) {
                    String amount = tokens[1];
                    String unit = tokens[2];
                    if ("g".equals(unit)) {
                        return new Result(Integer.valueOf(amount), tareWeightGrams, pricePerGram);
                    } else if ("kg".equals(unit)) {
                        return new Result(new BigDecimal(amount).multiply(new BigDecimal(1000)).intValue(), tareWeightGrams, pricePerGram);
                    }
                }
                // Any other layout, for example two tokens without a kg suffix or an unknown unit,
                // is logged and gives null.
                logger.warn("Could not parse response from weight scale: " + response);
                return null;
            } catch (Exception e) {
                logger.warn("Could not parse response from weight scale: " + response, e);
                return null;
            }
        } else {
            throw new WeightScaleUnstableException();
        }
    }

    /**
     * Runs createResult on a fixed sample reply and prints the parsed gross grams, 430 here,
     * without touching a serial port.
     */
    public static void main(String[] args) {
        try {
            ScaleKern_GAB_N scale = new ScaleKern_GAB_N();
            Result result = scale.createResult("ST,G      430 g", 0, new BigDecimal(1));
            System.out.println("result.getGrossWeightInGrams() = " + result.getGrossWeightInGrams());
        } catch (WeightScaleUnstableException | TareOnScaleNotSupportedException e) {
            e.printStackTrace();
        }

    }
}
