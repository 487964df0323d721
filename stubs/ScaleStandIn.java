/*
 * Stand-in for a serial scale: no scale is here, so this plays one of the five scale types on the
 * device end of a socat pseudo-terminal pair while the library opens the other end.
 *
 *   java stubs/ScaleStandIn.java <scale type> <device end>
 *
 * It holds the grams on the pan, 0 at start. A number typed on standard input and Enter puts that
 * many grams on the pan; a number followed by ? puts it there unsettled, and it settles by itself
 * about three seconds later. Every answer is computed from the pan and from what the library sent,
 * and each command is printed with its answer.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Random;

public class ScaleStandIn {

    private static final char STX = 0x02;
    private static final char ETX = 0x03;
    private static final char EOT = 0x04;
    private static final char ENQ = 0x05;
    private static final char ACK = 0x06;
    private static final char ESC = 0x1B;

    private static final long SETTLING_MILLIS = 3000;

    private static volatile int grams;
    private static boolean settled = true;
    private static long settlesAt;
    private static OutputStream out;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/ScaleStandIn.java mt_sics|kern_gab_n|axis_bd_tw|sartorius|mt_viva <device end>");
            System.exit(2);
        }
        InputStream in = new FileInputStream(args[1]);
        out = new FileOutputStream(args[1]);
        Thread pan = new Thread(ScaleStandIn::readPan);
        pan.setDaemon(true);
        pan.start();
        System.out.println(args[0] + " stand-in on " + args[1] + ". Type grams and Enter (430), or 430? for an unsettled pan.");

        try {
            switch (args[0]) {
                case "mt_sics":
                case "kern_gab_n":
                case "axis_bd_tw":
                    answerCommands(args[0], in);
                    break;
                case "sartorius":
                    sendWeightLines();
                    break;
                case "mt_viva":
                    serveViva(in);
                    break;
                default:
                    System.err.println("unknown scale type " + args[0]);
                    System.exit(2);
            }
        } catch (IOException e) {
            System.out.println("device end closed: " + e.getMessage());
        }
    }

    private static void readPan() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                boolean unsettled = line.endsWith("?");
                try {
                    put(Integer.parseInt(unsettled ? line.substring(0, line.length() - 1).trim() : line), unsettled);
                    System.out.println("pan: " + grams + " g" + (unsettled ? ", settling" : ""));
                } catch (NumberFormatException e) {
                    System.out.println("type grams, e.g. 430, or 430? for an unsettled pan");
                }
            }
        } catch (IOException e) {
            System.out.println("standard input closed: " + e.getMessage());
        }
    }

    private static synchronized void put(int newGrams, boolean unsettled) {
        grams = newGrams;
        settled = !unsettled;
        settlesAt = System.currentTimeMillis() + SETTLING_MILLIS;
    }

    private static synchronized boolean isSettled() {
        if (!settled && System.currentTimeMillis() >= settlesAt) {
            settled = true;
        }
        return settled;
    }

    private static void send(String text) throws IOException {
        out.write(text.getBytes("ISO-8859-1"));
        out.flush();
    }

    /** mt_sics, kern_gab_n and axis_bd_tw: a command line ending in CR LF gets one answer line. */
    private static void answerCommands(String type, InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            if (b != '\n') {
                line.append((char) b);
                continue;
            }
            String command = line.toString().trim();
            line.setLength(0);
            String answer = answer(type, command);
            System.out.println("<- " + command + "    -> " + (answer == null ? "(no answer)" : answer));
            if (answer != null) {
                send(answer + "\r\n");
            }
        }
    }

    private static String answer(String type, String command) {
        boolean stable = isSettled();
        switch (type + " " + command) {
            case "mt_sics SU":
                return stable ? "S S " + grams + " g" : "S I";
            case "mt_sics RST":
                return "IA";
            case "kern_gab_n SU":
                return (stable ? "ST" : "US") + ",G " + grams + " g";
            case "axis_bd_tw SI":
                return grams + " g";
            // Any other command gets no reply here, whereas a balance speaking the mt_sics
            // protocol answers a command it does not recognise with ES.
            default:
                return null;
        }
    }

    /** sartorius: sends the pan every 200 ms, with the unit only when it has settled. */
    private static void sendWeightLines() throws IOException, InterruptedException {
        String last = null;
        while (true) {
            String line = "+ " + grams + (isSettled() ? "g" : "");
            send(line + "\r\n");
            if (!line.equals(last)) {
                System.out.println("-> " + line + "    (every 200 ms)");
                last = line;
            }
            Thread.sleep(200);
        }
    }

    /**
     * mt_viva: EOT STX record ETX from the library gets ACK or a record back; EOT ENQ polls for the
     * answer to the last weight request. Until the checksums are right, a poll asks for them.
     */
    private static void serveViva(InputStream in) throws IOException, InterruptedException {
        Random random = new Random();
        boolean afterEot = false;
        boolean checksumsAccepted = false;
        int csLeft = 0;
        int kwRight = 0;
        int price = 0;
        int tare = 0;
        int b;
        while ((b = in.read()) != -1) {
            if (b == EOT) {
                afterEot = true;
            } else if (b == ENQ && afterEot) {
                afterEot = false;
                if (!checksumsAccepted) {
                    csLeft = random.nextInt(16);
                    kwRight = random.nextInt(16);
                    sendRecord("<- EOT ENQ", "11", "2" + Integer.toHexString(csLeft).toUpperCase() + Integer.toHexString(kwRight).toUpperCase());
                } else if (isSettled()) {
                    int net = grams - tare;
                    sendRecord("<- EOT ENQ", "02", "3", String.format("%05d", net), String.format("%06d", price),
                        String.format("%06d", (long) price * net % 1000000));
                } else {
                    Thread.sleep(300);
                    sendRecord("<- EOT ENQ", "09", "20");
                }
            } else if (b == STX) {
                afterEot = false;
                StringBuilder record = new StringBuilder();
                while ((b = in.read()) != -1 && b != ETX) {
                    record.append((char) b);
                }
                String[] fields = record.toString().split(String.valueOf(ESC), -1);
                String received = "<- record " + record.toString().replace(ESC, '|');
                if ("05".equals(fields[0]) && fields.length == 4) {
                    price = Integer.parseInt(fields[1]);
                    tare = Integer.parseInt(fields[2]);
                    sendAck(received);
                } else if ("10".equals(fields[0]) && fields.length == 2) {
                    String expected = String.format("%04X%04X", rotateLeft(0x4711, csLeft), rotateRight(0xF336, kwRight));
                    checksumsAccepted = expected.equals(fields[1]);
                    if (checksumsAccepted) {
                        sendAck(received);
                    } else {
                        sendRecord(received + " (expected " + expected + ")", "11", "0");
                    }
                } else {
                    System.out.println(received + "    -> (no answer)");
                }
            }
        }
    }

    private static void sendAck(String received) throws IOException {
        System.out.println(received + "    -> ACK");
        send(String.valueOf(ACK));
    }

    private static void sendRecord(String received, String... fields) throws IOException {
        String record = String.join(String.valueOf(ESC), fields);
        System.out.println(received + "    -> record " + record.replace(ESC, '|'));
        send(STX + record + ETX);
    }

    private static int rotateLeft(int value, int count) {
        return ((value << count) | (value >>> (16 - count))) & 0xFFFF;
    }

    private static int rotateRight(int value, int count) {
        return ((value >>> count) | (value << (16 - count))) & 0xFFFF;
    }
}
