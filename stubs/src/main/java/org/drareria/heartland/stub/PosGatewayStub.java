/*
 * Stand-in for the payment gateway server, which can't be had here. It answers the generated
 * client's doTransaction in-process (PosGatewayServiceLocator hands it out) and also serves the
 * HTTP stand-in HeartlandGatewayStub, so both paths share one state.
 *
 * How it answers:
 * - Every request gets the next gateway transaction id (1, 2, 3, ...). The reply header echoes
 *   LicenseId, SiteId, DeviceId and SiteTrace, stamps RspDT with the current UTC time and carries
 *   GatewayRspCode 0 / GatewayRspMsg "Success". When the gateway itself refuses a request (an
 *   unknown or already settled gateway transaction id, or no transaction in the request) it answers
 *   GatewayRspCode 1 with the reason in GatewayRspMsg and no Transaction.
 * - Credit sale and authorisation approve with RspCode "00" / RspText "APPROVAL", an auth code
 *   and reference number made from the gateway transaction id, the card type from the card
 *   number's first digit, and AuthAmt equal to the requested amount. They decline with RspCode
 *   "05" / RspText "DECLINE" and AuthAmt 0.00 when the card number is 4000000000000002 or the
 *   amount is 99.99; a card with no readable number (12 to 19 digits) declines with
 *   "INVALID CARD".
 * - Approved sales go into the open batch; an approved authorisation enters it through add to
 *   batch. Transaction edit changes the amount and gratuity of a sale or authorisation, reversal
 *   takes it out of the batch, and a return goes into the batch as a return. These four answer
 *   with the header only, except reversal, which answers like a sale.
 * - The batch summary counts and totals the sales and returns of the open batch, in all and per
 *   card type: Sale and Return are the sales and returns, Credit and Total are both (amount =
 *   sales less returns), Debit is always 0. Batch close reports the open batch's count and net
 *   total, then starts a new batch; settled transactions can no longer be edited or reversed.
 * - Gift cards keep a balance per card number (the card number, or the digits read from the track
 *   data). Activate opens a card with the amount, add value adds to it, sale takes amount plus
 *   gratuity off it, reversal undoes the card's latest activate, add value or sale of the given
 *   amount, deactivate closes the card and refunds its balance. RspCode is 0 / "APPROVAL", or 1
 *   with the reason (unknown card, card already active, insufficient funds, no matching
 *   transaction). There are no points: PointsBalanceAmt is always 0.
 */
package org.drareria.heartland.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.drareria.heartland.PosGateway.Exchange.Hps.CardDataType;
import org.drareria.heartland.PosGateway.Exchange.Hps.CreditAuthReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.CreditReturnReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.CreditReversalReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.CreditSaleReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.GiftCardDataType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosBatchCloseRspType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosCreditAddToBatchReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosCreditRspType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosCreditTxnEditReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosGatewayInterface;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosGiftCardRspType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosReportBatchSummaryRspType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosReportBatchSummaryRspTypeDetails;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosReportBatchSummaryRspTypeHeader;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosRequest;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosRequestVer10Header;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosRequestVer10Transaction;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosResponse;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosResponseVer10;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosResponseVer10Header;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosResponseVer10Transaction;

public class PosGatewayStub implements PosGatewayInterface {

    private static final Logger logger = Logger.getLogger(PosGatewayStub.class);

    private static final String DECLINED_CARD_NUMBER = "4000000000000002";
    private static final BigDecimal DECLINED_AMOUNT = new BigDecimal("99.99");
    private static final BigDecimal NO_AMOUNT = new BigDecimal("0.00");

    private static final int GATEWAY_SUCCESS = 0;
    private static final int GATEWAY_ERROR = 1;
    private static final int GIFT_APPROVED = 0;
    private static final int GIFT_DECLINED = 1;

    private static final PosGatewayStub instance = new PosGatewayStub();

    /** A credit sale, authorisation or return the gateway has approved. */
    private static class CreditEntry {
        int txnId;
        boolean isReturn;
        String cardType;
        String authCode;
        BigDecimal amt;
        BigDecimal gratuity;
    }

    /** Thrown when the gateway refuses a request; answered with the header only. */
    private static class GatewayRefusal extends Exception {
        GatewayRefusal(String message) {
            super(message);
        }
    }

    private static class GiftCard {
        BigDecimal balance;
        /** Signed balance changes, oldest first, for reversal. */
        List<BigDecimal> changes = new ArrayList<BigDecimal>();
    }

    private int lastTxnId = 0;
    /** Approved sales, authorisations and returns not yet settled, by gateway transaction id. */
    private final Map<Integer, CreditEntry> openCredit = new HashMap<Integer, CreditEntry>();
    /** The open batch, in the order the entries went in. */
    private final List<CreditEntry> batch = new ArrayList<CreditEntry>();
    private int batchId = 1;
    private int batchSeqNbr = 1;
    private Calendar batchOpened = utcNow();
    private Integer batchOpenTxnId = null;
    private final Map<String, GiftCard> giftCards = new HashMap<String, GiftCard>();

    public static PosGatewayStub getInstance() {
        return instance;
    }

    @Override
    public synchronized PosResponse doTransaction(PosRequest request) {
        PosRequestVer10Header requestHeader = request.getVer10().getHeader();
        PosRequestVer10Transaction transaction = request.getVer10().getTransaction();
        int txnId = ++lastTxnId;

        PosResponseVer10Header header = new PosResponseVer10Header();
        header.setLicenseId(requestHeader.getLicenseId());
        header.setSiteId(requestHeader.getSiteId());
        header.setDeviceId(requestHeader.getDeviceId());
        header.setSiteTrace(requestHeader.getSiteTrace());
        header.setGatewayTxnId(txnId);
        header.setRspDT(utcNow());

        PosResponseVer10Transaction answer;
        try {
            answer = answer(txnId, requestHeader, transaction);
            header.setGatewayRspCode(GATEWAY_SUCCESS);
            header.setGatewayRspMsg("Success");
        } catch (GatewayRefusal refusal) {
            answer = null;
            header.setGatewayRspCode(GATEWAY_ERROR);
            header.setGatewayRspMsg(refusal.getMessage());
        }
        logger.debug("Gateway transaction " + txnId + ": " + header.getGatewayRspMsg());

        PosResponseVer10 ver10 = new PosResponseVer10();
        ver10.setHeader(header);
        ver10.setTransaction(answer);
        PosResponse response = new PosResponse();
        response.setVer10(ver10);
        return response;
    }

    private PosResponseVer10Transaction answer(int txnId, PosRequestVer10Header requestHeader,
            PosRequestVer10Transaction transaction) throws GatewayRefusal {
        PosResponseVer10Transaction answer = new PosResponseVer10Transaction();
        if (transaction == null) {
            throw new GatewayRefusal("No transaction in request");
        } else if (transaction.getCreditSale() != null) {
            answer.setCreditSale(creditSale(txnId, transaction.getCreditSale().getBlock1()));
        } else if (transaction.getCreditAuth() != null) {
            answer.setCreditAuth(creditAuth(txnId, transaction.getCreditAuth().getBlock1()));
        } else if (transaction.getCreditAddToBatch() != null) {
            creditAddToBatch(transaction.getCreditAddToBatch());
            return null;
        } else if (transaction.getCreditTxnEdit() != null) {
            creditTxnEdit(transaction.getCreditTxnEdit());
            return null;
        } else if (transaction.getCreditReversal() != null) {
            answer.setCreditReversal(creditReversal(txnId, transaction.getCreditReversal().getBlock1()));
        } else if (transaction.getCreditReturn() != null) {
            creditReturn(txnId, transaction.getCreditReturn().getBlock1());
            return null;
        } else if (transaction.getGiftCardActivate() != null) {
            answer.setGiftCardActivate(giftActivate(txnId, transaction.getGiftCardActivate().getBlock1().getCardData(),
                    transaction.getGiftCardActivate().getBlock1().getAmt()));
        } else if (transaction.getGiftCardAddValue() != null) {
            answer.setGiftCardAddValue(giftAddValue(txnId, transaction.getGiftCardAddValue().getBlock1().getCardData(),
                    transaction.getGiftCardAddValue().getBlock1().getAmt()));
        } else if (transaction.getGiftCardSale() != null) {
            answer.setGiftCardSale(giftSale(txnId, transaction.getGiftCardSale().getBlock1().getCardData(),
                    transaction.getGiftCardSale().getBlock1().getAmt(),
                    transaction.getGiftCardSale().getBlock1().getGratuityAmtInfo()));
        } else if (transaction.getGiftCardBalance() != null) {
            answer.setGiftCardBalance(giftBalance(transaction.getGiftCardBalance().getBlock1().getCardData()));
        } else if (transaction.getGiftCardReversal() != null) {
            answer.setGiftCardReversal(giftReversal(txnId, transaction.getGiftCardReversal().getBlock1().getCardData(),
                    transaction.getGiftCardReversal().getBlock1().getAmt()));
        } else if (transaction.getGiftCardDeactivate() != null) {
            answer.setGiftCardDeactivate(giftDeactivate(txnId, transaction.getGiftCardDeactivate().getBlock1().getCardData()));
        } else if (transaction.getBatchClose() != null) {
            answer.setBatchClose(batchClose());
        } else if (transaction.getReportBatchSummary() != null) {
            answer.setReportBatchSummary(batchSummary(requestHeader));
        } else {
            throw new GatewayRefusal("No transaction in request");
        }
        return answer;
    }

    /*
        Credit
    */

    private PosCreditRspType creditSale(int txnId, CreditSaleReqBlock1Type block) {
        PosCreditRspType rsp = authorize(txnId, cardNumber(block.getCardData()), block.getAmt());
        if ("00".equals(rsp.getRspCode())) {
            CreditEntry entry = keep(txnId, rsp, block.getAmt(), block.getGratuityAmtInfo());
            addToBatch(entry);
        }
        return rsp;
    }

    private PosCreditRspType creditAuth(int txnId, CreditAuthReqBlock1Type block) {
        PosCreditRspType rsp = authorize(txnId, cardNumber(block.getCardData()), block.getAmt());
        if ("00".equals(rsp.getRspCode())) {
            keep(txnId, rsp, block.getAmt(), null);
        }
        return rsp;
    }

    private void creditAddToBatch(PosCreditAddToBatchReqType request) throws GatewayRefusal {
        CreditEntry entry = find(request.getGatewayTxnId());
        entry.amt = request.getAmt();
        if (request.getGratuityAmtInfo() != null) {
            entry.gratuity = request.getGratuityAmtInfo();
        }
        if (!batch.contains(entry)) {
            addToBatch(entry);
        }
    }

    private void creditTxnEdit(PosCreditTxnEditReqType request) throws GatewayRefusal {
        CreditEntry entry = find(request.getGatewayTxnId());
        entry.amt = request.getAmt();
        if (request.getGratuityAmtInfo() != null) {
            entry.gratuity = request.getGratuityAmtInfo();
        }
    }

    private PosCreditRspType creditReversal(int txnId, CreditReversalReqBlock1Type block) throws GatewayRefusal {
        CreditEntry entry = find(block.getGatewayTxnId());
        openCredit.remove(entry.txnId);
        batch.remove(entry);

        PosCreditRspType rsp = new PosCreditRspType();
        rsp.setRspCode("00");
        rsp.setRspText("APPROVAL");
        rsp.setAuthCode(entry.authCode);
        rsp.setRefNbr(referenceNumber(txnId));
        rsp.setCardType(entry.cardType);
        return rsp;
    }

    private void creditReturn(int txnId, CreditReturnReqBlock1Type block) {
        CreditEntry entry = new CreditEntry();
        entry.txnId = txnId;
        entry.isReturn = true;
        entry.cardType = cardType(cardNumber(block.getCardData()));
        entry.amt = block.getAmt();
        openCredit.put(txnId, entry);
        addToBatch(entry);
    }

    /** Approves or declines a card and amount; see the class comment for the rules. */
    private PosCreditRspType authorize(int txnId, String cardNumber, BigDecimal amt) {
        PosCreditRspType rsp = new PosCreditRspType();
        rsp.setCardType(cardType(cardNumber));
        rsp.setRefNbr(referenceNumber(txnId));
        if (cardNumber == null) {
            rsp.setRspCode("05");
            rsp.setRspText("INVALID CARD");
            rsp.setAuthAmt(NO_AMOUNT);
        } else if (DECLINED_CARD_NUMBER.equals(cardNumber) || DECLINED_AMOUNT.compareTo(amt) == 0) {
            rsp.setRspCode("05");
            rsp.setRspText("DECLINE");
            rsp.setAuthAmt(NO_AMOUNT);
        } else {
            rsp.setRspCode("00");
            rsp.setRspText("APPROVAL");
            rsp.setAuthCode(authCode(txnId));
            rsp.setAuthAmt(amt);
        }
        return rsp;
    }

    private CreditEntry keep(int txnId, PosCreditRspType rsp, BigDecimal amt, BigDecimal gratuity) {
        CreditEntry entry = new CreditEntry();
        entry.txnId = txnId;
        entry.cardType = rsp.getCardType();
        entry.authCode = rsp.getAuthCode();
        entry.amt = amt;
        entry.gratuity = gratuity;
        openCredit.put(txnId, entry);
        return entry;
    }

    private CreditEntry find(int gatewayTxnId) throws GatewayRefusal {
        CreditEntry entry = openCredit.get(gatewayTxnId);
        if (entry == null) {
            throw new GatewayRefusal("Unknown or settled gateway transaction id " + gatewayTxnId);
        }
        return entry;
    }

    /** The card number of a manual entry, or the digits read from the track data. */
    private static String cardNumber(CardDataType cardData) {
        if (cardData == null) {
            return null;
        } else if (cardData.getManualEntry() != null) {
            return cardData.getManualEntry().getCardNbr();
        } else if (cardData.getTrackData() != null) {
            return digitsFromTrack(cardData.getTrackData().get_value());
        }
        return null;
    }

    /** The first run of 12 to 19 digits in the track text, which is where the card number sits. */
    private static String digitsFromTrack(String track) {
        if (track == null) {
            return null;
        }
        int i = 0;
        while (i < track.length()) {
            if (Character.isDigit(track.charAt(i))) {
                int end = i;
                while (end < track.length() && Character.isDigit(track.charAt(end))) {
                    end++;
                }
                if (end - i >= 12 && end - i <= 19) {
                    return track.substring(i, end);
                }
                i = end;
            } else {
                i++;
            }
        }
        return null;
    }

    private static String cardType(String cardNumber) {
        if (cardNumber == null || cardNumber.isEmpty()) {
            return "Unknown";
        }
        switch (cardNumber.charAt(0)) {
            case '3':
                return "Amex";
            case '4':
                return "Visa";
            case '5':
                return "MasterCard";
            case '6':
                return "Discover";
            default:
                return "Unknown";
        }
    }

    private static String authCode(int txnId) {
        return String.format("%06d", txnId % 1000000);
    }

    private static String referenceNumber(int txnId) {
        return String.format("%012d", txnId);
    }

    /*
        Batch
    */

    private void addToBatch(CreditEntry entry) {
        if (batch.isEmpty()) {
            batchOpenTxnId = entry.txnId;
        }
        batch.add(entry);
    }

    private PosBatchCloseRspType batchClose() {
        Totals totals = new Totals();
        for (CreditEntry entry : batch) {
            totals.add(entry);
        }
        PosBatchCloseRspType rsp = new PosBatchCloseRspType();
        rsp.setBatchId(batchId);
        rsp.setTxnCnt(totals.count());
        rsp.setTotalAmt(totals.net());
        rsp.setBatchSeqNbr(batchSeqNbr);

        for (CreditEntry entry : batch) {
            openCredit.remove(entry.txnId);
        }
        batch.clear();
        batchId++;
        batchSeqNbr++;
        batchOpened = utcNow();
        batchOpenTxnId = null;
        return rsp;
    }

    private PosReportBatchSummaryRspType batchSummary(PosRequestVer10Header requestHeader) {
        Totals all = new Totals();
        Map<String, Totals> byCardType = new LinkedHashMap<String, Totals>();
        for (CreditEntry entry : batch) {
            all.add(entry);
            Totals cardTotals = byCardType.get(entry.cardType);
            if (cardTotals == null) {
                cardTotals = new Totals();
                byCardType.put(entry.cardType, cardTotals);
            }
            cardTotals.add(entry);
        }

        PosReportBatchSummaryRspTypeHeader header = new PosReportBatchSummaryRspTypeHeader();
        header.setSiteId(requestHeader.getSiteId());
        header.setMerchName("Site " + requestHeader.getSiteId());
        header.setDeviceId(requestHeader.getDeviceId());
        header.setBatchId(batchId);
        header.setBatchStatus("Open");
        header.setBatchSeqNbr(batchSeqNbr);
        header.setOpenUtcDT(batchOpened);
        header.setOpenTxnId(batchOpenTxnId);
        header.setCreditCnt(all.count());
        header.setCreditAmt(all.net());
        header.setDebitCnt(0);
        header.setDebitAmt(NO_AMOUNT);
        header.setSaleCnt(all.saleCnt);
        header.setSaleAmt(all.saleAmt);
        header.setReturnCnt(all.returnCnt);
        header.setReturnAmt(all.returnAmt);
        header.setTotalCnt(all.count());
        header.setTotalAmt(all.net());
        header.setTotalGratuityAmtInfo(all.gratuityAmt);

        PosReportBatchSummaryRspTypeDetails[] details = new PosReportBatchSummaryRspTypeDetails[byCardType.size()];
        int i = 0;
        for (Map.Entry<String, Totals> cardTotals : byCardType.entrySet()) {
            Totals totals = cardTotals.getValue();
            PosReportBatchSummaryRspTypeDetails detail = new PosReportBatchSummaryRspTypeDetails();
            detail.setCardType(cardTotals.getKey());
            detail.setCreditCnt(totals.count());
            detail.setCreditAmt(totals.net());
            detail.setDebitCnt(0);
            detail.setDebitAmt(NO_AMOUNT);
            detail.setSaleCnt(totals.saleCnt);
            detail.setSaleAmt(totals.saleAmt);
            detail.setReturnCnt(totals.returnCnt);
            detail.setReturnAmt(totals.returnAmt);
            detail.setTotalCnt(totals.count());
            detail.setTotalAmt(totals.net());
            detail.setTotalGratuityAmtInfo(totals.gratuityAmt);
            details[i++] = detail;
        }

        PosReportBatchSummaryRspType rsp = new PosReportBatchSummaryRspType();
        rsp.setHeader(header);
        rsp.setDetails(details);
        return rsp;
    }

    /** Counts and sums of sales and returns. */
    private static class Totals {
        int saleCnt = 0;
        int returnCnt = 0;
        BigDecimal saleAmt = NO_AMOUNT;
        BigDecimal returnAmt = NO_AMOUNT;
        BigDecimal gratuityAmt = NO_AMOUNT;

        void add(CreditEntry entry) {
            if (entry.isReturn) {
                returnCnt++;
                returnAmt = returnAmt.add(entry.amt);
            } else {
                saleCnt++;
                saleAmt = saleAmt.add(entry.amt);
                if (entry.gratuity != null) {
                    gratuityAmt = gratuityAmt.add(entry.gratuity);
                }
            }
        }

        int count() {
            return saleCnt + returnCnt;
        }

        BigDecimal net() {
            return saleAmt.subtract(returnAmt);
        }
    }

    /*
        Gift cards
    */

    private PosGiftCardRspType giftActivate(int txnId, GiftCardDataType cardData, BigDecimal amt) {
        String cardNumber = giftCardNumber(cardData);
        if (cardNumber == null) {
            return giftDeclined("UNKNOWN CARD", NO_AMOUNT);
        }
        GiftCard card = giftCards.get(cardNumber);
        if (card != null) {
            return giftDeclined("CARD ALREADY ACTIVE", card.balance);
        }
        card = new GiftCard();
        card.balance = amt;
        card.changes.add(amt);
        giftCards.put(cardNumber, card);
        return giftApproved(txnId, card.balance);
    }

    private PosGiftCardRspType giftAddValue(int txnId, GiftCardDataType cardData, BigDecimal amt) {
        GiftCard card = giftCards.get(giftCardNumber(cardData));
        if (card == null) {
            return giftDeclined("UNKNOWN CARD", NO_AMOUNT);
        }
        card.balance = card.balance.add(amt);
        card.changes.add(amt);
        return giftApproved(txnId, card.balance);
    }

    private PosGiftCardRspType giftSale(int txnId, GiftCardDataType cardData, BigDecimal amt, BigDecimal gratuity) {
        GiftCard card = giftCards.get(giftCardNumber(cardData));
        if (card == null) {
            return giftDeclined("UNKNOWN CARD", NO_AMOUNT);
        }
        BigDecimal total = gratuity == null ? amt : amt.add(gratuity);
        if (total.compareTo(card.balance) > 0) {
            return giftDeclined("INSUFFICIENT FUNDS", card.balance);
        }
        card.balance = card.balance.subtract(total);
        card.changes.add(total.negate());
        return giftApproved(txnId, card.balance);
    }

    private PosGiftCardRspType giftBalance(GiftCardDataType cardData) {
        GiftCard card = giftCards.get(giftCardNumber(cardData));
        if (card == null) {
            return giftDeclined("UNKNOWN CARD", NO_AMOUNT);
        }
        PosGiftCardRspType rsp = new PosGiftCardRspType();
        rsp.setRspCode(GIFT_APPROVED);
        rsp.setRspText("APPROVAL");
        rsp.setBalanceAmt(card.balance);
        rsp.setPointsBalanceAmt(NO_AMOUNT);
        return rsp;
    }

    private PosGiftCardRspType giftReversal(int txnId, GiftCardDataType cardData, BigDecimal amt) {
        GiftCard card = giftCards.get(giftCardNumber(cardData));
        if (card == null) {
            return giftDeclined("UNKNOWN CARD", NO_AMOUNT);
        }
        for (int i = card.changes.size() - 1; i >= 0; i--) {
            BigDecimal change = card.changes.get(i);
            if (change.abs().compareTo(amt) == 0) {
                card.changes.remove(i);
                card.balance = card.balance.subtract(change);
                return giftApproved(txnId, card.balance);
            }
        }
        return giftDeclined("NO MATCHING TRANSACTION", card.balance);
    }

    private PosGiftCardRspType giftDeactivate(int txnId, GiftCardDataType cardData) {
        String cardNumber = giftCardNumber(cardData);
        GiftCard card = giftCards.remove(cardNumber);
        if (card == null) {
            PosGiftCardRspType rsp = giftDeclined("UNKNOWN CARD", NO_AMOUNT);
            rsp.setRefundAmt(NO_AMOUNT);
            return rsp;
        }
        PosGiftCardRspType rsp = giftApproved(txnId, NO_AMOUNT);
        rsp.setRefundAmt(card.balance);
        return rsp;
    }

    private static PosGiftCardRspType giftApproved(int txnId, BigDecimal balance) {
        PosGiftCardRspType rsp = new PosGiftCardRspType();
        rsp.setRspCode(GIFT_APPROVED);
        rsp.setRspText("APPROVAL");
        rsp.setAuthCode(authCode(txnId));
        rsp.setBalanceAmt(balance);
        rsp.setPointsBalanceAmt(NO_AMOUNT);
        return rsp;
    }

    private static PosGiftCardRspType giftDeclined(String reason, BigDecimal balance) {
        PosGiftCardRspType rsp = new PosGiftCardRspType();
        rsp.setRspCode(GIFT_DECLINED);
        rsp.setRspText(reason);
        rsp.setBalanceAmt(balance);
        rsp.setPointsBalanceAmt(NO_AMOUNT);
        return rsp;
    }

    /** The card number if given, otherwise the digits read from the track data. */
    private static String giftCardNumber(GiftCardDataType cardData) {
        if (cardData == null) {
            return null;
        } else if (cardData.getCardNbr() != null) {
            return cardData.getCardNbr();
        }
        return digitsFromTrack(cardData.getTrackData());
    }

    private static Calendar utcNow() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }
}
