/* Stand-in for the host platform (kd.bos): the host's public base URL ("domain.contextUrl"). */
package kd.bos.url;

import kd.bos.util.ConfigurationUtil;

public class UrlService {
    public static String getDomainContextUrl() {
        String url = ConfigurationUtil.getString("domain.contextUrl");
        return url == null || url.isEmpty() ? "http://127.0.0.1" : url;
    }
}
