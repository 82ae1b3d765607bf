/*
 * Lists the gateway calls for gift cards, credit cards and batches. Each method takes a request
 * bean and the endpoint to use for that call, so no endpoint is kept between calls. Each may throw
 * any Exception, and the caller decides what a failure means.
 */
package org.drareria.heartland.transaction;

import org.drareria.heartland.beans.batch.HeartlandBatchCloseRequest;
import org.drareria.heartland.beans.batch.HeartlandBatchCloseResponse;
import org.drareria.heartland.beans.batch.HeartlandBatchSummaryRequest;
import org.drareria.heartland.beans.batch.HeartlandBatchSummaryResponse;
import org.drareria.heartland.beans.creditcard.HeartlandCreditAddToBatchRequest;
import org.drareria.heartland.beans.creditcard.HeartlandCreditAddToBatchResponse;
import org.drareria.heartland.beans.creditcard.HeartlandCreditAuthorizeRequest;
import org.drareria.heartland.beans.creditcard.HeartlandCreditAuthorizeResponse;
import org.drareria.heartland.beans.creditcard.HeartlandCreditReturnRequest;
import org.drareria.heartland.beans.creditcard.HeartlandCreditReturnResponse;
import org.drareria.heartland.beans.creditcard.HeartlandCreditReversalRequest;
import org.drareria.heartland.beans.creditcard.HeartlandCreditReversalResponse;
import org.drareria.heartland.beans.creditcard.HeartlandCreditSaleRequest;
import org.drareria.heartland.beans.creditcard.HeartlandCreditSaleResponse;
import org.drareria.heartland.beans.creditcard.HeartlandCreditTransactionEditRequest;
import org.drareria.heartland.beans.creditcard.HeartlandCreditTransactionEditResponse;
import org.drareria.heartland.beans.giftcard.HeartlandGiftActivateRequest;
import org.drareria.heartland.beans.giftcard.HeartlandGiftActivateResponse;
import org.drareria.heartland.beans.giftcard.HeartlandGiftAddValueRequest;
import org.drareria.heartland.beans.giftcard.HeartlandGiftAddValueResponse;
import org.drareria.heartland.beans.giftcard.HeartlandGiftBalanceRequest;
import org.drareria.heartland.beans.giftcard.HeartlandGiftBalanceResponse;
import org.drareria.heartland.beans.giftcard.HeartlandGiftDeactivateRequest;
import org.drareria.heartland.beans.giftcard.HeartlandGiftDeactivateResponse;
import org.drareria.heartland.beans.giftcard.HeartlandGiftReversalRequest;
import org.drareria.heartland.beans.giftcard.HeartlandGiftReversalResponse;
import org.drareria.heartland.beans.giftcard.HeartlandGiftSaleRequest;
import org.drareria.heartland.beans.giftcard.HeartlandGiftSaleResponse;

/**
 * The card gateway's transactions: each sends one request to the gateway at endpointURL and
 * returns its answer.
 */
public interface HeartlandTransaction {

    /**
     * Deactivates a gift card.
     */
    HeartlandGiftDeactivateResponse giftDeactivate(HeartlandGiftDeactivateRequest request, String endpointURL) throws Exception;

    /**
     * Reverses an earlier gift card transaction.
     */
    HeartlandGiftReversalResponse giftReversal(HeartlandGiftReversalRequest request, String endpointURL) throws Exception;

    /**
     * Charges a sale to a gift card.
     */
    HeartlandGiftSaleResponse giftSale(HeartlandGiftSaleRequest request, String endpointURL) throws Exception;

    /**
     * Asks for a gift card's balance; the answer carries the balance and points as text.
     */
    HeartlandGiftBalanceResponse giftBalance(HeartlandGiftBalanceRequest request, String endpointURL) throws Exception;

    /**
     * Adds value to a gift card.
     */
    HeartlandGiftAddValueResponse giftAddValue(HeartlandGiftAddValueRequest request, String endpointURL) throws Exception;

    /**
     * Activates a gift card.
     */
    HeartlandGiftActivateResponse giftActivate(HeartlandGiftActivateRequest request, String endpointURL) throws Exception;

    /**
     * A credit sale with the card read at the till.
     */
    HeartlandCreditSaleResponse creditSale(HeartlandCreditSaleRequest request, String endpointURL) throws Exception;

    /**
     * Takes the same request and response types as creditSale; the keyed-in card and holder
     * details ride in the request.
     */
    HeartlandCreditSaleResponse creditSaleManual(HeartlandCreditSaleRequest request, String endpointURL) throws Exception;

    /**
     * Authorizes an amount.
     */
    HeartlandCreditAuthorizeResponse creditAuthorize(HeartlandCreditAuthorizeRequest request, String endpointURL) throws Exception;

    /**
     * Returns money to a card.
     */
    HeartlandCreditReturnResponse creditReturn(HeartlandCreditReturnRequest request, String endpointURL) throws Exception;

    /**
     * Changes a transaction already made.
     */
    HeartlandCreditTransactionEditResponse creditTransactionEdit(HeartlandCreditTransactionEditRequest request, String endpointURL) throws Exception;

    /**
     * Reverses an earlier credit transaction.
     */
    HeartlandCreditReversalResponse creditReversal(HeartlandCreditReversalRequest request, String endpointURL) throws Exception;

    /**
     * Adds a transaction to the open batch.
     */
    HeartlandCreditAddToBatchResponse creditAddToBatch(HeartlandCreditAddToBatchRequest request, String endpointURL) throws Exception;

    /**
     * Closes the open batch.
     */
    HeartlandBatchCloseResponse batchClose(HeartlandBatchCloseRequest request, String endpointURL) throws Exception;

    /**
     * Asks for the open batch's summary; the request carries only its header.
     */
    HeartlandBatchSummaryResponse currentBatchSummary(HeartlandBatchSummaryRequest request, String endpointURL) throws Exception;
}
