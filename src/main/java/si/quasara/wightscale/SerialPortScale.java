/*
 * Base for scales reached over a serial port. init stores the logger, scale type, error handler
 * and auto-close seconds, opens the named port and then hands it to the subclass's
 * init(SerialPort). The port is found by enumerating the RXTX port identifiers, and a missing port
 * or unloadable driver classes become a WeightScaleException. A shutdown hook registered in init
 * closes the port when the JVM exits. configureSerialPort applies the scale type's baud rate,
 * framing, parity and flow control once init has set the scale type.
 */
package si.quasara.wightscale;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

public abstract class SerialPortScale extends AbstractScale {

    protected Logger logger;
    private ScaleTypes scaleType;
    protected SerialPort serialPort;
    protected ErrorHandler errorHandler;
    protected Integer dialogAutoCloseSeconds;

    @Override
    protected void init(Logger logger, ScaleTypes scaleType, String comPortName, ErrorHandler errorHandler, Integer autoCloseTimeout)
            throws PortInUseException, IOException, TooManyListenersException, NoClassDefFoundError, WeightScaleException
    {
        this.logger = logger;
        this.scaleType = scaleType;
        // The port is opened before errorHandler and dialogAutoCloseSeconds are assigned, so if
        // opening throws, those fields stay unset and neither the hook nor the subclass init runs.
        this.serialPort = openSerialPort(comPortName);
        this.errorHandler = errorHandler;
        this.dialogAutoCloseSeconds = autoCloseTimeout;

        // Registered only after the port has opened, so the hook always has a port to close; each
        // call to init adds another hook.
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());

        // Subclass setup runs last, once every field is set.
        init(serialPort);
    }

    /**
     * init must have set scaleType first, or the lookup throws NullPointerException;
     * UnsupportedCommOperationException is rethrown with a localized message and the original
     * cause.
     */
    protected void configureSerialPort(SerialPort serialPort) throws WeightScaleException {
        try {
            WeightScalePortConfiguration configuration = scaleType.getComPortConfiguration();
            serialPort.setSerialPortParams(configuration.getBaudRate(), configuration.getDataBits(), configuration.getStopBits(),
                    configuration.getParity());
            serialPort.setFlowControlMode(configuration.getFlowControl());
        } catch (UnsupportedCommOperationException e) {
            throw new WeightScaleException("Ne morem nastaviti parametrov za COM port.", e);
        }
    }

    protected abstract void init(SerialPort serialPort) throws TooManyListenersException, IOException, WeightScaleException;

    private SerialPort openSerialPort(final String comPort) throws PortInUseException, WeightScaleException {
        final CommPortIdentifier portId = getComPortIdentifier(comPort);

        // The cast holds because findPort matches only PORT_SERIAL identifiers; the second
        // argument is the RXTX open timeout in milliseconds, and a port still owned elsewhere
        // after it raises PortInUseException.
        return (SerialPort) portId.open("AdvantikScale", 2000);
    }

    private CommPortIdentifier getComPortIdentifier(String comPort) throws WeightScaleException {
        try {
            CommPortIdentifier portId = findPort(comPort);
            if (portId == null) {
                throw new WeightScaleException("Povezava s tehtnico ni uspela. " + comPort + " no veljaven port!");
            }
            return portId;
        }  catch(NoClassDefFoundError e) {
            throw new WeightScaleException("Program ni na\u0161el ustreznega gonilnika za serijsko povezavo s tehtnico na portu " + comPort +
                    " (32/64 bitni gonilniki).");
        }
    }

    @SuppressWarnings({ "rawtypes" })
    private CommPortIdentifier findPort(final String deviceName) throws NoClassDefFoundError {
        final Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            final CommPortIdentifier port = (CommPortIdentifier) portList.nextElement();
            if (port.getPortType() == CommPortIdentifier.PORT_SERIAL && deviceName.equals(port.getName())) {
                return port;
            }
        }
        return null;
    }

    @Override
    public Integer getDialogAutoCloseSeconds() {
        return dialogAutoCloseSeconds;
    }

    private class ShutdownHook extends Thread {
        @Override
        public void run() {
            // Holding the port's monitor makes closing wait for any other block synchronized on
            // the same port object.
            synchronized (SerialPortScale.this.serialPort) {
                SerialPortScale.this.logger.info("Weightscale shutdown");
                SerialPortScale.this.serialPort.close();
            }
        }
    }
}
