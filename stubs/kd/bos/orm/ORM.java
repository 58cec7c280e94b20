// Stand-in for the host platform's ORM: turns a DataSet into plain records.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        // Casts to ListDataSet, so any other DataSet fails here, unlike the platform's ORM, which
        // reads any DataSet.
        return ((ListDataSet) ds).rest();
    }
}
