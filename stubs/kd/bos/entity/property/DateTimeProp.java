// Stand-in for the host platform's DateTimeProp: a date and time field.
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

public class DateTimeProp extends DateProp {
    public DateTimeProp(String name, String displayName) {
        super(name, displayName);
    }

    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
