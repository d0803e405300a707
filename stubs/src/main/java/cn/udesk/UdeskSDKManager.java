/*
 * Stand-in for the Udesk customer-service SDK's manager (cn.udesk.UdeskSDKManager), which no
 * registry serves. There is no chat server here, so there is no connection to close.
 */
package cn.udesk;

public class UdeskSDKManager {

    private static final UdeskSDKManager INSTANCE = new UdeskSDKManager();

    public static UdeskSDKManager getInstance() {
        return INSTANCE;
    }

    /** Closes the chat connection when the user signs out; none is open here. */
    public void disConnectXmpp() {
    }
}
