// Stand-in for the host platform's CountDown control: duration, pause state and end listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private final List<CountDownListener> listeners = new ArrayList<>();
    private int duration;
    private boolean paused;

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    public void setDuration(int seconds) {
        duration = seconds;
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    /** The host ends the countdown: listeners hear onCountDownEnd. */
    public void end() {
        duration = 0;
        for (CountDownListener l : new ArrayList<>(listeners)) {
            l.onCountDownEnd(new CountDownEvent(this));
        }
    }

    @Override
    public String toString() {
        return duration + "s" + (paused ? " paused" : "");
    }
}
