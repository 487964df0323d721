/*
 * Button that, after startCountdown, shows the remaining seconds after its label and clicks itself
 * when they run out. A daemon timer ticks once a second and posts each update to the event
 * dispatch thread. stopCountdown cancels the timer and restores the plain label.
 */
package si.quasara.wightscale.dialog;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;

class MyAutoClickedButton extends MyButton {

    private static final int SECOND = 1000;
    // appended to the text so the button is wide enough for the countdown
    private static final String BUTTON_WIDTH_FIXING_SUFFIX = " - 000";

    /**
     * A one-element array, so the anonymous tasks can decrement the remaining seconds.
     */
    private final int[] counter;
    private String originText;
    /**
     * Daemon, so a pending countdown does not keep the JVM alive; a cancelled java.util.Timer
     * cannot be rescheduled, so a button counts down at most once.
     */
    private final Timer clickTimer = new Timer(true);

    public MyAutoClickedButton(String text, int clickTimeoutSeconds) {
        this(text, null, clickTimeoutSeconds);
    }

    public MyAutoClickedButton(String text, String actionCommand, int clickTimeoutSeconds) {
        super(text, actionCommand);
        setText(text);
        this.counter = new int[]{clickTimeoutSeconds};
    }

    public void startCountdown() {
        this.originText = getText().replace(BUTTON_WIDTH_FIXING_SUFFIX, "");

        clickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // With 3 seconds and label "OK", the label reads "OK - 3", "OK - 2" and
                        // "OK - 1" at 1, 2 and 3 s, and the click fires at 4 s.
                        if (counter[0] > 0) {
                            setCustomText(originText + " - " + counter[0]--);
                        } else {
                            clickTimer.cancel();
                            doClick();
                        }
                    }
                });
            }
        }, SECOND, SECOND);
    }

    public void stopCountdown() {
        clickTimer.cancel();
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                setCustomText(originText);
            }
        });
    }

    private void setCustomText(String text) {
        super.setText(text);
    }

    @Override
    public void setText(String text) {
        if (isAutoClicked()) {
            text += BUTTON_WIDTH_FIXING_SUFFIX;
        }
        super.setText(text);
    }

    public boolean isAutoClicked() {
        return true;
    }

}
