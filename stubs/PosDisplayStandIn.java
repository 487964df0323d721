/*
 * Stand-in for the Epson DM-D210 customer display: no display is here, so this is a 2 x 20
 * character screen on the device end of a socat pseudo-terminal pair while the library opens the
 * other end.
 *
 *   java stubs/PosDisplayStandIn.java <device end>
 *
 * It reads the bytes the library writes: ESC t n selects a code table (skipped), 0x0C clears the
 * screen, 0x0B moves to the top left, 0x0D to the start of the row, 0x0A one row down, 0x18 clears
 * the current row; other bytes are characters in code page 858 written at the cursor. Whenever the
 * screen changed and no byte came for about 100 ms it prints the two rows, framed.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class PosDisplayStandIn {

    private static final int ROWS = 2;
    private static final int COLUMNS = 20;
    private static final long QUIET_MILLIS = 100;

    private static final char[][] screen = new char[ROWS][COLUMNS];
    private static int row;
    private static int column;
    private static int bytesToSkip;
    private static boolean changed;
    private static long lastByteAt;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java stubs/PosDisplayStandIn.java <device end>");
            System.exit(2);
        }
        byte[] allBytes = new byte[256];
        for (int i = 0; i < allBytes.length; i++) {
            allBytes[i] = (byte) i;
        }
        String codePage = new String(allBytes, "cp858");
        for (char[] line : screen) {
            Arrays.fill(line, ' ');
        }

        Thread printer = new Thread(PosDisplayStandIn::printWhenQuiet);
        printer.setDaemon(true);
        printer.start();
        System.out.println("customer display stand-in on " + args[0]);

        InputStream in = new FileInputStream(args[0]);
        try {
            int b;
            while ((b = in.read()) != -1) {
                synchronized (screen) {
                    lastByteAt = System.currentTimeMillis();
                    take(b, codePage.charAt(b));
                }
            }
        } catch (IOException e) {
            System.out.println("device end closed: " + e.getMessage());
        }
    }

    private static void take(int b, char character) {
        if (bytesToSkip > 0) {
            bytesToSkip--;
            return;
        }
        switch (b) {
            case 0x1B: // ESC t n
                bytesToSkip = 2;
                break;
            case 0x0C:
                for (char[] line : screen) {
                    Arrays.fill(line, ' ');
                }
                row = 0;
                column = 0;
                changed = true;
                break;
            case 0x0B:
                row = 0;
                column = 0;
                break;
            case 0x0D:
                column = 0;
                break;
            case 0x0A:
                row = Math.min(row + 1, ROWS - 1);
                break;
            case 0x18:
                Arrays.fill(screen[row], ' ');
                changed = true;
                break;
            default:
                if (column < COLUMNS) {
                    screen[row][column++] = character;
                    changed = true;
                }
        }
    }

    private static void printWhenQuiet() {
        while (true) {
            synchronized (screen) {
                if (changed && System.currentTimeMillis() - lastByteAt >= QUIET_MILLIS) {
                    changed = false;
                    System.out.println("+--------------------+");
                    for (char[] line : screen) {
                        System.out.println("|" + new String(line) + "|");
                    }
                    System.out.println("+--------------------+");
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
