/*
 * Drives a two-row, 20-column display over a serial port. The constructor opens the port, sends an
 * init sequence and starts a single-thread executor. The show methods queue jobs on that executor,
 * so screens appear in call order; each job clears the display, writes both rows through setText
 * and sleeps so the screen stays visible for a minimum time. setText skips a row whose raw text
 * equals the cached currText entry, and clear resets that cache.
 */
package si.quasara.wightscale.posdisplay;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import si.quasara.wightscale.dialog.WeightScaleDialogData;

/**
 * Driver for the certified Epson DM-D210 POS display connected to a serial port.
 */
public class CertifiedEpsonDmd210PosDisplay extends PosDisplay {

    private static final String CHARSET = "cp858";

    protected PrintWriter out;
    private InputStream in;
    private SerialPort serialPort;
    /**
     * Last raw text per row, before formatting; a null entry forces the next setText for that row
     * to write.
     */
    protected String[] currText = new String[2];
    private static final int COLUMNS = 20;
    private ExecutorService executor;

    /**
     * Any setup failure closes the port if it was opened and is rethrown as a RuntimeException.
     */
    public CertifiedEpsonDmd210PosDisplay(MyComPortParameters comPortParameters) {
        try {
            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPortParameters.getComPort());
            serialPort = (SerialPort) portId.open("POSDisplay", comPortParameters.getTimeout());

            comPortParameters.configureComPort(serialPort);
            serialPort.enableReceiveThreshold(1);
            serialPort.enableReceiveTimeout(comPortParameters.getTimeout());

            out = getPrintWriter(serialPort.getOutputStream());
            in = serialPort.getInputStream();

            // Runs before the executor exists, so the init sequence is written on the constructing
            // thread.
            initPosDisplay();
            this.executor = Executors.newSingleThreadExecutor();
        } catch (Exception ex) {
            if (serialPort != null) {
                serialPort.close();
            }
            throw new RuntimeException(ex);
        }
    }

    protected void initPosDisplay() {
        write(0x1B, 0x74, 0x13);
    }

    /**
     * Values below 0x80 reach the port as the same byte, since cp858 keeps ASCII unchanged; one
     * flush after the loop sends the whole command.
     */
    public void write(int... b) {
        for (int i : b) {
            out.write(i);
        }
        out.flush();
    }

    public void clear() {
        write(0x0C);
        currText[0] = null;
        currText[1] = null;
    }

    public void setText(int row, String text) {
        setText(row, text, false);
    }

    /**
     * text must not be null, and row must be 0 or 1, the size of currText.
     */
    public void setText(int row, String text, boolean alignRight) {
        if (text.equals(currText[row])) {
            return;
        }
        currText[row] = text;
        writeStartLine(row);
        // The 20-column cut is measured after caron letters are replaced; alignRight then pads
        // shorter text with leading spaces.
        text = trunc(formatText(text), COLUMNS);
        if (alignRight) {
            text = leftPad(text, COLUMNS, ' ');
        }

        for (int i = 0; i < text.length(); i++) {
            out.write(text.charAt(i));
        }

        writeEndLine();
        out.flush();
    }

    protected void writeStartLine(int row) {
        write(0x0B, row == 0 ? 0x0D : 0x0A, 0x18);
    }

    protected void writeEndLine() {
    }

    protected PrintWriter getPrintWriter(OutputStream outputStream) {
        try {
            return new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputStream, CHARSET)));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    protected String formatText(String text) {
        return removeCarons(text);
    }

    @Override
    public void showOrderLine(WeightScaleDialogData data) {
        // Queues the line screen for at least 3000 ms, then the order total for 500 ms.
        showLineInternal(data.getProductName(), data.getPricePerUnit(), data.getWeight(), data.getTotalValue(), 3000L);
        showIntermediateAmount(data.getOrderTotal());
    }

    @Override
    public void showNonWeighingProduct(String productName, String localizedUnitPrice, String localizedQuantity, String localizedTotal, String localizedOrderTotal) {
        showLineInternal(productName, localizedUnitPrice, localizedQuantity, localizedTotal, 3000L);
        showIntermediateAmount(localizedOrderTotal);
    }

    @Override
    public void showFinalAmount(String localizedTotal) {
        showAmount(localizedTotal, "Znesek ra\u010duna", 1000);
    }

    /**
     * Spaces are stripped, then the total is padded so that price and total fill 20 columns with
     * at least one space between them. Price "1,20" and total "3,60" give width max(16, 5) = 16, a
     * 20-character line. An 18-character price gives width 5, a 23-character line that setText
     * cuts to 20.
     */
    private void showLineInternal(String productName, String localizedUnitPrice, String localizedQuantity,
                                  String localizedTotal, long minDisplayMilliseconds) {
        executor.execute(() -> {
                    clear();
                    setText(0, localizedQuantity.replaceAll(" ", "") + " " + productName);

                    String unitPrice = localizedUnitPrice.replaceAll(" ", "");
                    String totalString = localizedTotal.replaceAll(" ", "");
                    String priceAndLineTotalText = unitPrice
                            + leftPad(totalString, Math.max(COLUMNS - unitPrice.length(), totalString.length() + 1), ' ');

                    setText(1, priceAndLineTotalText);

                    // Later jobs wait on the single executor thread, so this sleep holds the
                    // screen; an interrupt ends the job with a RuntimeException.
                    if (minDisplayMilliseconds > 0) {
                        try {
                            Thread.sleep(minDisplayMilliseconds);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
        );
    }

    @Override
    public void showIntermediateAmount(String localizedTotal) {
        showAmount(localizedTotal, "Vmesni znesek", 500);
    }

    @Override
    public void showLabel(String label) {
        executor.execute(() -> {
                    clear();
                    setText(0, label);
                    // After clear, the empty string still differs from the null cache entry, so
                    // this row is positioned and left blank.
                    setText(1, "");
                }
        );
    }

    private void showAmount(String localizedTotal, String label, long minDisplayMilliseconds) {
        executor.execute(() -> {
                    clear();
                    setText(0, label);

                    String totalString = localizedTotal.replaceAll(" ", "");
                    // "12,50" becomes 15 spaces plus the amount; a total of 20 or more characters
                    // gets one leading space and is then cut to 20 by setText.
                    String intermediateAmountLine = leftPad(totalString, Math.max(COLUMNS, totalString.length() + 1), ' ');
                    setText(1, intermediateAmountLine);

                    if (minDisplayMilliseconds > 0) {
                        try {
                            Thread.sleep(minDisplayMilliseconds);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
        );
    }

    @Override
    public void close() {
        // New jobs are refused from here on; an IOException from closing is rethrown wrapped.
        executor.shutdown();
        try {
            in.close();
            out.close();
            serialPort.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private String leftPad(String str, int length, char padChar) {
        return repeatChar(padChar, length - str.length()) + str;
    }

    private String repeatChar(char ch, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) {
            s.append(ch);
        }
        return s.toString();
    }

    private String trunc(String str, int maxLength) {
        return str.length() > maxLength ? str.substring(0, maxLength) : str;
    }

    public static String removeCarons(String str) {
        return replaceCharacters(str, "ČĆŽŠĐčćžšđ", "CCZSDcczsd");
    }

    /**
     * Each character of searchChars maps to the character at the same index of replacementChars,
     * so the two strings must line up; other characters pass through unchanged.
     */
    private static String replaceCharacters(String str, String searchChars, String replacementChars) {
        StringBuffer sbuf = new StringBuffer(str.length());

        CharacterIterator iter = new StringCharacterIterator(str);
        for (char ch = iter.first(); ch != CharacterIterator.DONE; ch = iter.next()) {
            int index = searchChars.indexOf(ch);

            sbuf.append(index == -1 ? ch : replacementChars.charAt(index));
        }

        return sbuf.toString();
    }

}
