// Stand-in for the host platform's Image control (clicks reach the plug-ins' click).
package kd.bos.form.control;

public class Image extends Control {
}
