/*
 * Stand-in for the Udesk customer-service SDK's configuration (cn.udesk.config.UdeskConfig), which
 * no registry serves: the builder MainActivity fills with the user's details.
 */
package cn.udesk.config;

import java.util.HashMap;
import java.util.Map;

public class UdeskConfig {

    public static class Builder {
        private Map<String, String> defaultUserInfo = new HashMap<String, String>();

        /** The SDK's own spelling. */
        public Builder setDefualtUserInfo(Map<String, String> userInfo) {
            defaultUserInfo = userInfo;
            return this;
        }
    }
}
