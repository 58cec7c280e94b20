/*
 * Uses QuoteCostModelEdit's cost model editing behaviour unchanged, adding nothing.
 */
package kd.scm.quo.formplugin.edit;

import kd.scm.soucore.formplugin.QuoteCostModelEdit;

public class QuoQuoteCostModelEdit extends QuoteCostModelEdit {
}
