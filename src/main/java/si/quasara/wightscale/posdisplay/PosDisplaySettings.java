package si.quasara.wightscale.posdisplay;

/**
 * Not read anywhere in this library.
 */
public class PosDisplaySettings {

    private String comPort;

}
