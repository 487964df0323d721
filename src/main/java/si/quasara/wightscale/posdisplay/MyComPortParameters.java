package si.quasara.wightscale.posdisplay;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

/**
 * Holds the port name and applies fixed line settings: 9600 baud, 8 data bits, 1 stop bit, no
 * parity and no flow control.
 */
public class MyComPortParameters {

    private static final int BAUD_RATE = 9600;
    private static final int DATA_BITS = SerialPort.DATABITS_8;
    private static final int STOP_BITS = SerialPort.STOPBITS_1;
    private static final int PARITY = SerialPort.PARITY_NONE;
    private static final int FLOW_CONTROL = SerialPort.FLOWCONTROL_NONE;
    /**
     * Milliseconds; the display driver uses it both as the port open timeout and as the receive
     * timeout.
     */
    private static final int TIMEOUT = 1000;

    private String comPort;

    /**
     * Only the port name varies between instances.
     */
    public MyComPortParameters(String comPort) {
        this.comPort = comPort;
    }

    public String getComPort() {
        return comPort;
    }

    public void configureComPort(SerialPort serialPort) throws UnsupportedCommOperationException {
        serialPort.setSerialPortParams(BAUD_RATE, DATA_BITS, STOP_BITS, PARITY);
        serialPort.setFlowControlMode(FLOW_CONTROL);
    }

    public int getTimeout() {
        return TIMEOUT;
    }

}
