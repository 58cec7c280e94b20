// Stand-in for the host platform's ClientActions: builders of client commands.
package kd.bos.form;

import kd.bos.form.builder.ListRowStyleBuilder;

public class ClientActions {
    public static ListRowStyleBuilder createRowStyleBuilder() {
        return new ListRowStyleBuilder();
    }
}
