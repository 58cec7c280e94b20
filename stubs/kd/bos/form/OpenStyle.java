// Stand-in for the host platform's OpenStyle: show type and target of a shown form.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;

    /**
     * The key is ignored here, unlike the platform, which keeps it.
     */
    public void setTargetKey(String key) {
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType type) {
        showType = type;
    }
}
