// Stand-in for Broadpeak SmartLib (not served by any registry): plain, keeps what it is given and hands it on.
package tv.broadpeak.smartlib;

import android.content.Context;

import tv.broadpeak.smartlib.session.streaming.StreamingSession;
import tv.broadpeak.smartlib.session.streaming.StreamingSessionOptions;

public final class SmartLib {

    private static final SmartLib INSTANCE = new SmartLib();

    private Context context;
    private String analyticsAddress;
    private String nanoCDNHost;
    private String broadpeakDomainNames;

    private SmartLib() {
    }

    public static SmartLib getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, String analyticsAddress, String nanoCDNHost, String broadpeakDomainNames) {
        this.context = context;
        this.analyticsAddress = analyticsAddress;
        this.nanoCDNHost = nanoCDNHost;
        this.broadpeakDomainNames = broadpeakDomainNames;
    }

    public synchronized boolean isInitialized() {
        return context != null;
    }

    public StreamingSession createStreamingSession(StreamingSessionOptions options) {
        return new StreamingSession(this, options);
    }
}
