// Stand-in for the SIP user agent's call-state event (not served), posted on EventBus.
package org.obvelia.sipua.event;

public class CallStateEvent {
    public static final int OUTGOING_CALL = 1;

    public final String callee;
    public final int state;

    public CallStateEvent(String callee, int state) {
        this.callee = callee;
        this.state = state;
    }

    @Override
    public String toString() {
        return "CallStateEvent{callee=" + callee + ", state=" + state + "}";
    }
}
