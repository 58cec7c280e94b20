// Stand-in for the host platform's CountDownListener.
package kd.bos.ext.form.control.events;

public interface CountDownListener {
    void onCountDownEnd(CountDownEvent evt);
}
