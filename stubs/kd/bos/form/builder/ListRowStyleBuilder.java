// Stand-in for the host platform's ListRowStyleBuilder: row colours of a grid, recorded on the view.
package kd.bos.form.builder;

import java.util.Arrays;

import kd.bos.form.FormView;
import kd.bos.form.IClientViewProxy;

public class ListRowStyleBuilder {
    private int[] rows = new int[0];
    private String foreColor;
    private String backColor;

    public void setRows(int[] rows) {
        this.rows = rows;
    }

    public void setForeColor(String color) {
        foreColor = color;
    }

    public void setBackColor(String color) {
        backColor = color;
    }

    public void buildStyle() {
    }

    public void build() {
    }

    /**
     * Only records the style as text on the view; the platform sends it to the client.
     */
    public void invokeControlMethod(IClientViewProxy proxy, String controlKey) {
        ((FormView) proxy).record("row style " + controlKey + " " + Arrays.toString(rows) + " fore " + foreColor
            + " back " + backColor);
    }
}
