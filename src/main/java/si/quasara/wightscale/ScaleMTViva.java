/*
 * Drives a scale over a serial port with a framed, byte-oriented protocol. A weight request
 * carrying unit price, tare and a text field is sent, and the reply is dispatched on its
 * two-character record number. Control bytes steer the exchange: an ACK is followed by an EOT ENQ
 * poll, and a NAK triggers one resend request. A status record is passed to the error handler and
 * the request is repeated, and a checksum record is answered with rotated CS and KW values. Every
 * exchange goes through writeAndRead, which drains stale input, sends, and reads until ACK, NAK,
 * ETX or a timeout. init must run before any weight request because it sets the shared in and out
 * streams.
 */
package si.quasara.wightscale;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.TooManyListenersException;

/**
 * Weightscale reader.
 * <p/>
 * It treats the weightscale as a Mettler-Toledo VIVA
 */
public class ScaleMTViva extends SerialPortScale {

	// constants for synchronizing the communication based on control characters:
	private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte EOT = 0x04;
    private static final byte ENQ = 0x05;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final byte ESC = 0x1B;

    /**
     * Receive timeout in milliseconds, as taken by the RXTX enableReceiveTimeout, used while
     * waiting for a reply after sending; a read that waits longer returns -1 and ends the reply.
     */
    public static final int INITIAL_BYTE_TIMEOUT = 2000;

    public static final int CS = 0x4711; // for rotating checksums
    public static final int KW = 0xF336; // for rotating checksums

	/**
	 * Record numbers compared with bytes 1 and 2 of a reply that starts with STX and has ESC at
	 * byte 3.
	 */
	public static final String RECORD_WEIGHING_RESULT = "02";
	public static final String RECORD_STATUS_RESPONSE = "09";
	public static final String RECORD_CHECKSUMS = "11";

    /**
     * Port streams set by initStreams; every send and read below uses them, so they are null until
     * init has run.
     */
    private OutputStream out;
    private InputStream in;

    /**
     * Compared with byte 4 of a checksum record (record 11) to choose whether to fail, restart the
     * weight request, or answer with rotated checksums.
     */
    private static final int CHECKSUMS_INVALID = '0';
    private static final int CHECKSUMS_VALID = '1';
    private static final int ANSWER_WITH_CHECKSUM = '2';

	public static final String NO_ERROR = "00";
	public static final String GENERAL_ERROR = "01";
	public static final String PARITY_ERROR = "02";

	public static final String INVALID_RECORD_NUMBER = "10";
	public static final String INVALID_UNIT_PRICE = "11";
	public static final String INVALID_TARE_VALUE = "12";
	public static final String INVALID_TEXT = "13";

	public static final String SCALE_IS_STILL_IN_MOTION = "20";
	public static final String SCALE_WASNT_IN_MOTION_SINCE_LAST_OPERATION = "21";
	public static final String MEASUREMENT_IS_NOT_YET_FINISHED = "22";

	public static final String WEIGHT_IS_LESS_THAN_MINIMUM_WEIGHT = "30";
	public static final String SCALE_IS_LESS_THAN_ZERO = "31";
	public static final String SCALE_IS_OVERLOADED = "32";

	@Override
	protected void init(SerialPort serialPort) throws TooManyListenersException, IOException, WeightScaleException {
		configureSerialPort(serialPort);
		initStreams();
    }

    /**
     * Reads the inherited serialPort field, not the init parameter, so that field must already
     * refer to the open port when this runs.
     */
    private void initStreams() throws IOException {
        out = serialPort.getOutputStream();
        in = serialPort.getInputStream();
    }

	@Override
	public Result getGrossWeightInGrams(String productName, BigDecimal pricePerGram, int tareWeightGrams) throws WeightScaleException {
		try {
			// productName travels as the request's text argument; I/O failures are rethrown
			// wrapped in WeightScaleException.
			return readWeightFromSerialPort(pricePerGram, tareWeightGrams, productName);
		}
		catch (IOException e) {
			throw new WeightScaleException(e);
		}
	}

    /**
     * One full request cycle; status replies and checksum-valid replies call back into this
     * method, so a cycle can repeat several times before a weighing result arrives.
     */
    private Result readWeightFromSerialPort(BigDecimal pricePerGram, int tareWeightGrams, String text) throws IOException, WeightScaleException {
        byte[] weightRequest = createWeightRequestPacket(pricePerGram, tareWeightGrams, text);
        byte[] response = writeAndRead(weightRequest);
        return handleResponse(pricePerGram, tareWeightGrams, text, response);
    }

    private byte[] createWeightRequestPacket(BigDecimal unitPrice, int tareWeightGrams, String text) {
        // note: this is prefilled with spaces and because of the primitive Java initialization of arrays all zeroes
        // anyways, but just to be clear, all "to be filled" values are commented
        byte[] buf = new byte[] {
            EOT,
            STX,
            (byte)'0', // d0 command D0
            (byte)'5', // d1 command D1
            ESC,
            0, 0, 0, 0, 0, 0, // unit price,                                       will be filled from position 5 to position 11 (exclusive)
            ESC,
            0, 0, 0, 0,       // tare value,                                       will be filled from position 12 to position 16 (exclusive)
            ESC,
            (byte) ' ', (byte) ' ', (byte) ' ', (byte) ' ', (byte) ' ', (byte) ' ', (byte) ' ', (byte) ' ',
            (byte) ' ', (byte) ' ', (byte) ' ', (byte) ' ', (byte) ' ', // text,    will be filled from position 17 to position 30 (exclusive)
            ETX,
        };

        // Offsets 5, 12 and 17 are the first byte after each ESC; the price and tare encoders pad
        // to six and four characters to fill their fields, e.g. a price of 0.35 per gram becomes
        // 000035 and a tare of 250 becomes 0250.
        writeToArray(buf, 5, getBytes(unitPrice));
        writeToArray(buf, 12, getBytes(tareWeightGrams));
        writeToArray(buf, 17, getBytes(text));
        return buf;
    }

    private Result handleResponse(BigDecimal pricePerGram, int tareWeightGrams, String text, byte[] response) throws IOException, WeightScaleException {
        // ACK means the scale accepted the request; EOT ENQ then asks it for its answer, and that
        // answer goes through the same dispatch.
        if(response.length > 0 && response[0] == ACK) {
            response = writeAndRead(new byte[]{EOT, ENQ});
            return handleResponse(pricePerGram, tareWeightGrams, text, response);
        }
        else if(response.length > 0 && response[0] == NAK) {
            // After one NAK the scale is sent record 08; a second NAK in a row ends the exchange
            // with an exception, while any other reply is dispatched recursively.
            response = writeAndRead(new byte[] {EOT, STX, '0', '8', ETX}); // re-transmit last message
            if(response.length > 0 && response[0] == NAK) {
                throw new WeightScaleException("Error communicating with weight scale: Received NAK two times.");
            }
            return handleResponse(pricePerGram, tareWeightGrams, text, response);
        }
        else if(response.length == 0) {
            logger.warn("Received no response from Mettler-Toledo VIVA");
            throw new WeightScaleException("Error communicating with weight scale: No response received.");
        }
        else if(response.length >= 4 && response[0] == STX && response[3] == ESC) {
            String record = "" + (char)response[1] + (char)response[2];
            if(RECORD_WEIGHING_RESULT.equals(record)) {
                return handleWeighingResult(response, tareWeightGrams, pricePerGram);
            }
            else if(RECORD_STATUS_RESPONSE.equals(record)) {
                return handleStatusResponse(pricePerGram, tareWeightGrams, text, response);
            }
            else if(RECORD_CHECKSUMS.equals(record)) {
                return handleChecksumRequest(pricePerGram, tareWeightGrams, text, response);
            }
            else {
                logger.warn("Received unknown response from Mettler-Toledo VIVA: " + toHex(response));
                throw new WeightScaleException("Error communicating with weight scale: Received unknown response: " + toHex(response));
            }
        }
        else {
            logger.warn("Received unknown response from Mettler-Toledo VIVA: " + toHex(response));
            throw new WeightScaleException("Error communicating with weight scale: Received unknown response: " + toHex(response));
        }
    }

    private Result handleStatusResponse(BigDecimal pricePerGram, int tareWeightGrams, String text, byte[] response) throws IOException, WeightScaleException {
        // The status is the two characters after the leading ESC, bytes 4 and 5; if the error
        // handler returns without throwing, the whole weight request is sent again.
        String status = "" + (char) response[4] + (char)response[5];

        logger.info("Viva returned status: " + status);
        errorHandler.handleError(status);

        return readWeightFromSerialPort(pricePerGram, tareWeightGrams, text);
    }

    private Result handleChecksumRequest(BigDecimal pricePerGram, int tareWeightGrams, String text, byte[] response) throws IOException, WeightScaleException {
        // The subcode byte is compared as a character, so '2' (0x32) selects the checksum answer.
        int code = response[4];
        if(code == CHECKSUMS_INVALID) {
            throw new WeightScaleException("Error communicating with weight scale: checksum is invalid!");
        }
        else if(code == CHECKSUMS_VALID) {
            return readWeightFromSerialPort(pricePerGram, tareWeightGrams, text);
        }
        else if(code == ANSWER_WITH_CHECKSUM) {
            // Bytes 5 and 6 are single hex digits giving the rotation counts, so each lies between
            // 0 and 15; for example, digits 5 and 4 rotate CS left by 5 and KW right by 4.
            int csLeft = Integer.parseInt(""+(char)response[5], 16);
            int kwRight = Integer.parseInt(""+(char)response[6], 16);

            // The scale's reply to the checksums is dispatched like any other reply, so it can be
            // another checksum record, a status or a weighing result.
            response = sendChecksum(csLeft, kwRight);
            return handleResponse(pricePerGram, tareWeightGrams, text, response);
        }
        else {
            throw new WeightScaleException("Error communicating with weight scale: unknown d0: " + intToHex(code));
        }
    }

    private Result handleWeighingResult(byte[] response, int tareWeightGrams, BigDecimal pricePerGram) {
        // Byte 4 holds the record's status character; the assert only runs when assertions are
        // enabled.
        int status = response[4];
        assert status == '3';

        // Fixed-position ASCII fields: five weight digits at bytes 6 to 10, six unit-price digits
        // at 12 to 17 and six total-price digits at 19 to 24; a non-numeric field makes the
        // BigDecimal constructor throw NumberFormatException.
        BigDecimal weight = new BigDecimal(new String(response, 6, 5));
        BigDecimal unitPrice = new BigDecimal(new String(response, 12, 6));
        BigDecimal totalPrice = new BigDecimal(new String(response, 19, 6));

        // The reported weight is treated as net of the tare sent in the request, so the tare is
        // added back, e.g. 00150 with a 20 g tare gives 170 g gross; the Result carries the price
        // passed in by the caller.
        int grossWeight = weight.intValue() + tareWeightGrams;
        return new Result(grossWeight, tareWeightGrams, pricePerGram);
    }

    private byte[] sendChecksum(int csLeft, int kwRight) throws IOException {
        logger.info("Sending checksums. Left: " + csLeft + "; right: " + kwRight);

        // return the checksums, rotated by the amounts the scale requested
        int rotatedCS = rotateLeft(CS, csLeft);
        // Each constant is rotated as a 16-bit value and written as four uppercase hex digits,
        // e.g. KW rotated right by 4 is 0x6F33, sent as 6F33 right after the four CS digits in
        // record 10.
        int rotatedKW = rotateRight(KW, kwRight);
        String csString = toHexString(rotatedCS);
        String kwString = toHexString(rotatedKW);

        byte[] checksumResponse = {EOT, STX, '1', '0', ESC,
                (byte) csString.charAt(0), (byte) csString.charAt(1), (byte) csString.charAt(2), (byte) csString.charAt(3),
                (byte) kwString.charAt(0), (byte) kwString.charAt(1), (byte) kwString.charAt(2), (byte) kwString.charAt(3),
                ETX
        };

        // The reply is returned whether or not it is ACK; handleResponse decides what it means.
        byte[] response = writeAndRead(checksumResponse);
        if(response.length > 0 && response[0] == ACK) {
            logger.info("Received ACK for checksums!");
        }
        return response;
    }

    private void writeToArray(byte[] buf, int offset, byte[] bytes) {
        System.arraycopy(bytes, 0, buf, offset, bytes.length);
    }

    private byte[] getBytes(BigDecimal unitPrice) {
        // The price is scaled by 100 and truncated toward zero by intValue, then left-padded to
        // six digits; null gives 000000. Example: 0.125 becomes 12.5, then 12, then 000012.
        final String number = unitPrice == null ? "0" : String.valueOf(unitPrice.multiply(new BigDecimal(100)).intValue());
        String price = leftPad(number, 6, '0');
        return price.getBytes();
    }

    private byte[] getBytes(int tareWeightGrams) {
        String number = String.valueOf(tareWeightGrams);
        // Left-pads the decimal tare to four digits, e.g. 75 becomes 0075.
        String tare = leftPad(number.replaceAll("[.,]", ""), 4, '0');
        return tare.getBytes();
    }

    private byte[] getBytes(String text) {
        if(text == null) {
            text = "";
        }
        // At most 13 characters are kept, the width of the text field, and they are encoded as
        // windows-1250; null is treated as empty.
        if(text.length() >= 13) {
            text = text.substring(0, 13);
        }
        try {
            return text.getBytes("windows-1250");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException("Unsupported encoding windows-1250", ex);
        }
    }

    private byte[] writeAndRead(byte[] buf) throws IOException {
		// A 1 ms timeout lets clearIncomingBuffer discard bytes left from an earlier exchange
		// without waiting, so a stale ACK or record is not taken as the reply to this request.
		enableReceiveTimeout(1);
		clearIncomingBuffer();

		// The longer timeout is set before sending, so the first byte of the reply is waited for
		// up to two seconds.
		enableReceiveTimeout(INITIAL_BYTE_TIMEOUT);
		send(buf);

		return readResponse();
	}

	/**
	 * Relies on read returning -1 once the receive timeout passes with no data, which ends the
	 * loop.
	 */
	private void clearIncomingBuffer() throws IOException {
		//noinspection StatementWithEmptyBody
		while (in.read() != -1) {
		}
	}

	private void enableReceiveTimeout(int readTimeout) throws IOException {
		try {
			serialPort.enableReceiveTimeout(readTimeout);
		} catch (UnsupportedCommOperationException e) {
			throw new IOException("Could not enable receive timeout", e);
		}
	}

    private void send(byte[] buf) throws IOException {
        logger.info("Sending to VIVA: " + toHex(buf) + " (" + new String(buf) + ")");
        out.write(buf);
		out.flush();
	}

	/**
	 * Collects bytes until ACK, NAK or ETX, which is kept as the last byte, or until a read times
	 * out; after a terminator an EOT is sent back at once. A timeout before any byte yields an
	 * empty array.
	 */
	private byte[] readResponse() throws IOException {
		int b;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while ((b = in.read()) != -1) {
			baos.write(b);

            if(b == ACK || b == NAK || b == ETX) {
                send(new byte[] { EOT });
                break;
            }
		}
        byte[] bytes = baos.toByteArray();
        logger.info("Received from VIVA: " + toHex(bytes) + " (" + new String(bytes) + ")");
        return bytes;
    }

    /**
     * Prints the checksum constants and sample rotations in binary and hex for checking the
     * rotation helpers by hand; it is not part of the scale exchange.
     */
    public static void main(String[] args) {
        System.out.println("0x4711: " + toBinaryString(0x4711));
        System.out.println("0xF336: " + toBinaryString(0xF336));

        System.out.println("0x4711 << D = 0x28E2: " + toBinaryString(0x28E2));
        System.out.println("0xF336 >> 9 = 0x9B79: " + toBinaryString(0x9B79));

        printBoth(rotateLeft(0x4711, 5));
        printBoth(rotateRight(0xF336, 4));

        int x = Integer.parseInt("0100011100010001", 2);
        System.out.println(Integer.toHexString(x));
        System.out.println(Integer.toHexString(rotateLeft(x, 9)));
    }

    private static void printBoth(int x) {
        System.out.println(toHexString(x) + ": " + toBinaryString(x));
    }

    private static String toBinaryString(int x) {
        return leftPad(Integer.toBinaryString(x), 16, '0');
    }

    private static String toHexString(int x) {
        return leftPad(Integer.toHexString(x), 4, '0').toUpperCase();
    }

    /**
     * Rotates within 16 bits by turning the number into a zero-padded 16-character binary string
     * and moving its first left characters to the end; left must be 0 to 16 and the number must
     * fit in 16 bits. Example: 0x4711 (0100011100010001) rotated left by 1 gives 1000111000100010,
     * which is 0x8E22.
     */
    private static int rotateLeft(int number, int left) {
        String binary = leftPad(Integer.toBinaryString(number), 16, '0');
        String rotatedString = binary.substring(left) + binary.substring(0, left);
        return Integer.parseInt(rotatedString, 2);
    }

    /**
     * Moves the last right characters of the 16-bit string to the front; right must be 0 to 16.
     * Example: 0xF336 (1111001100110110) rotated right by 4 gives 0110111100110011, which is
     * 0x6F33.
     */
    private static int rotateRight(int number, int right) {
        String binary = leftPad(Integer.toBinaryString(number), 16, '0');
        String rotatedString = binary.substring(16 - right) + binary.substring(0, 16 - right);
        return Integer.parseInt(rotatedString, 2);
    }

    /**
     * When str already has length characters or more, repeatChar gets zero or a negative count and
     * adds nothing, so the string comes back unchanged.
     */
    private static String leftPad(String str, int length, char padChar) {
        return repeatChar(padChar, length - str.length()) + str;
    }

    private static String repeatChar(char ch, int length) {
        StringBuilder s= new StringBuilder();
        for(int i = 0; i < length; i++)
            s.append(ch);
        return s.toString();
    }

    private static String toHex(byte[] array, int offset, int length) {
        StringBuilder sbuf = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sbuf.append(toHex(array[i]));
        }
        return sbuf.toString();
    }

    /**
     * Masking to 0 to 255 first keeps negative bytes to two digits, e.g. (byte) 0xFF gives ff
     * rather than ffffffff.
     */
    private static String toHex(byte x) {
        return leftPad(Integer.toHexString(toInt(x)), 2, '0');
    }

    private static int toInt(byte x) {
        return x & 0xFF;
    }

    private static String toHex(byte[] array) {
        return toHex(array, 0, array.length);
    }

    /**
     * Only the low eight bits are shown, e.g. an unknown subcode '7' (0x37) prints as 37.
     */
    private static String intToHex(int x) {
        return toHex(lowByte(x));
    }

    private static byte lowByte(int x) {
        return (byte) (x & 0x00FF);
    }
}
