// Stand-in for the host platform's RequestContext: current user, business partner, login ip and host settings.
package kd.bos.context;

import java.util.HashMap;
import java.util.Map;

public class RequestContext {
    /**
     * One context is shared by every thread in this stub, whereas the host keeps a separate
     * context for each request thread.
     */
    private static RequestContext current = new RequestContext();
    private static final Map<String, String> SETTINGS = new HashMap<>();
    private long currUserId;
    private Long bizPartnerId;
    private String loginIP;

    public static RequestContext get() {
        return current;
    }

    public static void reset() {
        current = new RequestContext();
        SETTINGS.clear();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public Long getBizPartnerId() {
        return bizPartnerId;
    }

    public void setBizPartnerId(Long bizPartnerId) {
        this.bizPartnerId = bizPartnerId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public static String getSetting(String key) {
        return SETTINGS.get(key);
    }

    public static void setSetting(String key, String value) {
        SETTINGS.put(key, value);
    }
}
