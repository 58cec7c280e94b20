package kd.scm.quo.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.orm.Store;

class QuoLadderAndCostModelFormsTest {

    @Test
    void hostOpensBothFormsAndTheBaseBillBehaviourSavesThem() {
        for (String form : new String[] {"quo_ladderprice", "quo_quotecostmodel"}) {
            HostExample h = new HostExample();
            h.load("{\"user\": 7, \"open\": {\"form\": \"" + form + "\", \"appId\": \"quo\"}}");
            h.open();
            assertTrue(h.step("{\"op\": \"save\"}").contains("saved " + form), form);
            assertEquals(1, Store.table(form).size(), form);
            h.step("{\"op\": \"refresh\"}");
            assertTrue(!h.view().isClosed(), form);
        }
    }
}
