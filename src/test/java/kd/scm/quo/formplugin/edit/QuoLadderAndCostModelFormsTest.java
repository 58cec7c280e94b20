package kd.scm.quo.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import example.HostExample;

class QuoLadderAndCostModelFormsTest {

    @Test
    void hostOpensBothFormsWithTheirPlugins() {
        for (String form : new String[] {"quo_ladderprice", "quo_quotecostmodel"}) {
            HostExample h = new HostExample();
            h.load("{\"user\": 7, \"open\": {\"form\": \"" + form + "\", \"appId\": \"quo\"}}");
            h.open();
            assertFalse(h.view().isClosed(), form);
        }
    }
}
