/*
 * Base for a pending reply to a guest request, holding the address to reply to and the reply id.
 * Subclasses implement send and can use convertEnumToString to turn a REPLY choice into "allow",
 * "deny" or "fullscreen".
 */
package com.teltetix.quattropod.hostcontrol;

public abstract class BaseStampedEnvelope {
    public enum REPLY {
        ALLOW, DENY, FULLSCREEN
    }
    public static final String FULLSCREEN = "fullscreen";
    public static final String DENY = "deny";
    public static final String ALLOW = "allow";
    protected String replyTo;
    /**
     * The gateway compares this id to tell a repeat of the pending request from a new one.
     */
    protected int replyId;
    public int getReplyId() {
        return replyId;
    }
    public BaseStampedEnvelope(String replyTo, int replyId) {
        this.replyTo = replyTo;
        this.replyId = replyId;
    }
    abstract void send(REPLY reply);
    protected String convertEnumToString(REPLY reply) {
        // Starts from DENY, so any value not matched by the switch yields "deny".
        String result = DENY;
        switch (reply) {
            case ALLOW:
                result = ALLOW;
                break;
            case DENY:
                result = DENY;
                break;
            case FULLSCREEN:
                result = FULLSCREEN;
                break;
        }
        return result;
    }
}
