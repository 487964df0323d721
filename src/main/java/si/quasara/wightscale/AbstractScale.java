/*
 * Base class for scales. The public init first checks the library checksum and only then hands off
 * to the subclass init. The public weighing call asks the subclass for a three-argument reading,
 * turns a null reading into NoResultException, and shows the result before returning it. The
 * result goes to the POS display if that has been initialized, otherwise to a WeightScaleDialog
 * when an owner component is given. The remaining POS helpers forward to the PosDisplay singleton,
 * so initPosDisplay has to run before the helpers that skip the isInitialized check.
 */
package si.quasara.wightscale;

import gnu.io.PortInUseException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.TooManyListenersException;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

import si.quasara.wightscale.dialog.WeightScaleDialog;
import si.quasara.wightscale.dialog.WeightScaleDialogData;
import si.quasara.wightscale.posdisplay.MyComPortParameters;
import si.quasara.wightscale.posdisplay.PosDisplay;
import si.quasara.wightscale.validation.InvalidLibraryException;
import si.quasara.wightscale.validation.LibraryChecksumValidator;

public abstract class AbstractScale implements Scale {

    protected abstract void init(Logger logger, ScaleTypes scaleType, String comPortName, ErrorHandler errorHandler, Integer dialogAutoCloseSeconds)
        throws PortInUseException, IOException, TooManyListenersException, NoClassDefFoundError, WeightScaleException;

    protected abstract Result getGrossWeightInGrams(String productName, BigDecimal pricePerGram, int tareWeightGrams)
        throws WeightScaleException, WeightScaleUnstableException, WeightScaleLockedException, TareOnScaleNotSupportedException;

    protected abstract Integer getDialogAutoCloseSeconds();

    @Override
    public void init(Logger logger, ScaleTypes scaleType, String comPortName, ErrorHandler errorHandler, Integer dialogAutoCloseSeconds, String expectedChecksum)
        throws PortInUseException, IOException, TooManyListenersException, NoClassDefFoundError, WeightScaleException, InvalidLibraryException {
        // The checksum is registered and then validated before the subclass init runs. A failing
        // check throws InvalidLibraryException and the subclass init is never reached.
        LibraryChecksumValidator.init(expectedChecksum);
        LibraryChecksumValidator.getInstance().validate();
        init(logger, scaleType, comPortName, errorHandler, dialogAutoCloseSeconds);
    }

    @Override
    public Result getGrossWeightInGrams(String productName, BigDecimal pricePerGram, int tareWeightGrams, WeighingMetric metric, BigDecimal orderTotal, JComponent owner)
        throws WeightScaleException, WeightScaleUnstableException, WeightScaleLockedException, NoResultException, TareOnScaleNotSupportedException {
        // A null reading means the subclass produced nothing usable, and the caller gets
        // NoResultException instead of a null.
        Result result = getGrossWeightInGrams(productName, pricePerGram, tareWeightGrams);
        if (result == null) {
            throw new NoResultException();
        }

        WeightScaleDialogData data = new WeightScaleDialogData(result, productName, metric, false, orderTotal);
        // The POS display takes priority over the dialog. If there is no display and owner is
        // null, the result is returned without being shown anywhere.
        if (PosDisplay.isInitialized()) {
            PosDisplay.getInstance().showOrderLine(data);
        } else if (owner != null) {
            WeightScaleDialog dialog = new WeightScaleDialog(owner, data, getDialogAutoCloseSeconds());
            dialog.setVisible(true);
        }
        return result;
    }

    @Override
    public void showFinalAmountOnPosDisplay(String localizedTotal) {
        // This and the next two helpers call getInstance without checking isInitialized, unlike
        // showNonWeighingProductOnPosDisplay, so they rely on initPosDisplay having been called
        // first.
        PosDisplay.getInstance().showFinalAmount(localizedTotal);
    }

    @Override
    public void showLabelOnPosDisplay(String label) {
        PosDisplay.getInstance().showLabel(label);
    }

    @Override
    public void showIntermediateAmountOnPosDisplay(String localizedTotal) {
        PosDisplay.getInstance().showIntermediateAmount(localizedTotal);
    }

    @Override
    public void showNonWeighingProductOnPosDisplay(String productName, String localizedUnitPrice, String localizedQuantity, String localizedTotal, String localizedOrderTotal) {
        if (PosDisplay.isInitialized()) {
            PosDisplay.getInstance().showNonWeighingProduct(productName, localizedUnitPrice, localizedQuantity, localizedTotal, localizedOrderTotal);
        }
    }

    @Override
    public void initPosDisplay(String posDisplayPort) {
        // The display port name is wrapped in MyComPortParameters before the PosDisplay singleton
        // is set up.
        PosDisplay.init(new MyComPortParameters(posDisplayPort));
    }
}
