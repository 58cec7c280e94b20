package kd.scm.quo.formplugin.edit;

import kd.scm.soucore.formplugin.QuoteLadderPriceEditPlugin;

/**
 * 阶梯价单编辑插件
 */
public class QuoLadderPriceEditPlugin extends QuoteLadderPriceEditPlugin {

}
