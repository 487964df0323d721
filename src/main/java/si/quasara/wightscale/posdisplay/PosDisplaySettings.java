package si.quasara.wightscale.posdisplay;

/**
 * Not read anywhere in the shown code.
 */
public class PosDisplaySettings {

    private String comPort;

}
