// Stand-in for the host platform's UrlService: image urls under the host's "domainUrl" setting.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        String domain = RequestContext.getSetting("domainUrl");
        domain = domain == null ? "" : domain.replaceAll("/+$", "");
        return domain + (path.startsWith("/") ? "" : "/") + path;
    }
}
