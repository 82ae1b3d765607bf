/*
 * Carries the gateway's answer to a gift card balance query: a response code and text, the balance
 * and points, rewards and notes, on top of the inherited header. The class has no setters, so the
 * values come only from a constructor.
 */
package org.drareria.heartland.beans.giftcard;

import org.drareria.heartland.beans.HeartlandResponse;
import org.drareria.heartland.beans.HeartlandResponseHeader;

/**
 * Result of a gift card balance query. Balance and points are the text they were given.
 */
public class HeartlandGiftBalanceResponse extends HeartlandResponse {

    /**
     * The code and text are kept as given; nothing here checks them or reads success from them.
     */
    private String responseCode;
    private String responseText;
    private String balanceAmount;
    private String pointsBalanceAmount;
    private String rewards;
    private String notes;

    /**
     * Only the header is set; the other fields stay null.
     */
    public HeartlandGiftBalanceResponse(HeartlandResponseHeader header) {
        this.setHeader(header);
    }

    /**
     * The header is set first through the superclass, then the six fields in argument order.
     */
    public HeartlandGiftBalanceResponse(HeartlandResponseHeader header, String responseCode, String responseText,
            String balanceAmount, String pointsBalanceAmount, String rewards, String notes) {
        this.setHeader(header);
        this.responseCode = responseCode;
        this.responseText = responseText;
        this.balanceAmount = balanceAmount;
        this.pointsBalanceAmount = pointsBalanceAmount;
        this.rewards = rewards;
        this.notes = notes;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseText() {
        return responseText;
    }

    public String getBalanceAmount() {
        return balanceAmount;
    }

    public String getPointsBalanceAmount() {
        return pointsBalanceAmount;
    }

    public String getRewards() {
        return rewards;
    }

    public String getNotes() {
        return notes;
    }
}
