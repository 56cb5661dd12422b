package io.selvedex.sdk.event;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

/**
 * An event as the SDK logs it: its id, the id of the event before it, group ("abx" or "custom"),
 * name, parameters, session interval and length, order numbers and time.
 */
public class AnalyticsEvent {
    public final String eventId;
    /**
     * null for an event made with the short constructor.
     */
    public final String prevId;
    public final String group;
    public final String eventName;
    public final Map<String, Object> parameters;
    public final long sessionInterval;
    public final long sessionLength;
    /** -1 while the event has no order number yet. */
    public final long sessionOrderNo;
    /**
     * -1, like sessionOrderNo, until a constructor is given an order number.
     */
    public final long eventOrderNo;
    public final String eventDatetime;

    /** A new event: a fresh id and the current time. */
    public AnalyticsEvent(String group, String eventName, Map<String, Object> parameters, long sessionInterval,
                          long sessionLength) {
        this(CommonUtils.randomUUIDWithCurrentTime(), null, group, eventName, parameters, sessionInterval,
                sessionLength, CommonUtils.getCurrentUTCInDBFormat());
    }

    public AnalyticsEvent(String eventId, String prevId, String group, String eventName, Map<String, Object> parameters,
                          long sessionInterval, long sessionLength, String eventDatetime) {
        // Both order numbers start at -1.
        this(eventId, prevId, group, eventName, parameters, sessionInterval, sessionLength, -1L, -1L, eventDatetime);
    }

    public AnalyticsEvent(String eventId, String prevId, String group, String eventName, Map<String, Object> parameters,
                          long sessionInterval, long sessionLength, long sessionOrderNo, long eventOrderNo,
                          String eventDatetime) {
        this.eventId = eventId;
        this.prevId = prevId;
        this.group = group;
        this.eventName = eventName;
        this.parameters = parameters;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        this.sessionOrderNo = sessionOrderNo;
        this.eventOrderNo = eventOrderNo;
        this.eventDatetime = eventDatetime;
    }
}
