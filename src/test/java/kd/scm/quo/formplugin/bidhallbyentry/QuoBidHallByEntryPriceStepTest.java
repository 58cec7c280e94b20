package kd.scm.quo.formplugin.bidhallbyentry;

import static kd.scm.quo.formplugin.bidhallbyentry.ByEntryFixture.hall;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;

// Add / reduce on a row of the by-entry bid hall.
class QuoBidHallByEntryPriceStepTest {

    private static String row(IDataModel m, int row) {
        return FormView.text(m.getValue("quoteprice", row)) + " " + FormView.text(m.getValue("taxamount", row)) + " "
            + FormView.text(m.getValue("untaxamount", row));
    }

    @Test
    void stepsFromTheReferencePriceInTheQuoteCurrencyAndSurvivesRefresh() {
        // Tax type 2 steps 1% of the untaxed reference price, in the own quotes' currency at rate 2.
        HostExample h = hall("2", "{}", "{\"quocurrency\": 51, \"exchange\": 2}", 60);
        IDataModel m = h.view().getModel();
        h.step("{\"cellClick\": \"reduce\", \"row\": 0, \"grid\": \"currquoentity\"}");
        h.step("{\"cellClick\": \"add\", \"row\": 1, \"grid\": \"currquoentity\"}");
        assertEquals("97.5 11017.5 9750", row(m, 0));
        assertEquals("196 11074 9800", row(m, 1));

        // A rival quotes row 0; the timed refresh shows it as the latest price and keeps the stepped prices.
        RequestContext.get().setBizPartnerId(61L);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("quo_bidhallbyentry");
        p.setCustomParam("bidBillId", 1000L);
        FormView rival = FormView.open(p, null);
        rival.getModel().setValue("quoteprice", new BigDecimal("90.00"), 0);
        ((EntryGrid) rival.getControl("currquoentity")).selectRows(new int[] {0}, 0);
        rival.invokeOperation("commit");
        RequestContext.get().setBizPartnerId(60L);
        h.step("{\"countdownEnd\": \"autorefresh_cd\"}");
        assertEquals("90", FormView.text(m.getValue("currlatestprice", 0)));
        assertEquals("97.5 11017.5 9750", row(m, 0));
    }

    @Test
    void rowsLockedAndNoStepOnceTheBiddingIsOver() {
        HostExample h = hall("1", "{\"bidstatus\": \"F\"}", "{}", 60);
        assertFalse(h.view().isEnabled("quoteprice#0") || h.view().isEnabled("reduce#0"));
        h.step("{\"cellClick\": \"reduce\", \"row\": 0, \"grid\": \"currquoentity\"}");
        assertEquals("110.74", FormView.text(h.view().getModel().getValue("quoteprice", 0)));
    }
}
