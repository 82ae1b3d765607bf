/*
 * Runs each gateway call of HeartlandTransactionImpl against an HTTP gateway started for the
 * class, reached through the seeded endpoint URL with its port swapped for the one that gateway
 * got. Each request carries a new header, while license, site and device come back as the settings
 * of the seeded production section. The gateway keeps state between calls: authorizations are
 * found again by transaction id, batches sum sales and returns until closed, and gift cards keep
 * balances, so the batch test closes the batch first and the two gift tests use different card
 * numbers. One test answers with its own one-off server to check how a reply spread over several
 * lines is read.
 */
package org.drareria.heartland.transaction.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.drareria.heartland.beans.HeartlandRequestHeader;
import org.drareria.heartland.beans.batch.HeartlandBatchCloseRequest;
import org.drareria.heartland.beans.batch.HeartlandBatchCloseResponse;
import org.drareria.heartland.beans.batch.HeartlandBatchSummaryRequest;
import org.drareria.heartland.beans.batch.HeartlandBatchSummaryResponse;
import org.drareria.heartland.beans.creditcard.CardHolder;
import org.drareria.heartland.beans.creditcard.HeartlandCreditAddToBatchRequest;
import org.drareria.heartland.beans.creditcard.HeartlandCreditAuthorizeRequest;
import org.drareria.heartland.beans.creditcard.HeartlandCreditAuthorizeResponse;
import org.drareria.heartland.beans.creditcard.HeartlandCreditReturnRequest;
import org.drareria.heartland.beans.creditcard.HeartlandCreditReversalRequest;
import org.drareria.heartland.beans.creditcard.HeartlandCreditReversalResponse;
import org.drareria.heartland.beans.creditcard.HeartlandCreditSaleRequest;
import org.drareria.heartland.beans.creditcard.HeartlandCreditSaleResponse;
import org.drareria.heartland.beans.creditcard.HeartlandCreditTransactionEditRequest;
import org.drareria.heartland.beans.creditcard.ManualEntry;
import org.drareria.heartland.beans.giftcard.HeartlandGiftActivateRequest;
import org.drareria.heartland.beans.giftcard.HeartlandGiftAddValueRequest;
import org.drareria.heartland.beans.giftcard.HeartlandGiftBalanceRequest;
import org.drareria.heartland.beans.giftcard.HeartlandGiftBalanceResponse;
import org.drareria.heartland.beans.giftcard.HeartlandGiftDeactivateRequest;
import org.drareria.heartland.beans.giftcard.HeartlandGiftDeactivateResponse;
import org.drareria.heartland.beans.giftcard.HeartlandGiftReversalRequest;
import org.drareria.heartland.beans.giftcard.HeartlandGiftSaleRequest;
import org.drareria.heartland.stub.HeartlandGatewayStub;
import org.drareria.hibernate.TestDb;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The gateway calls against the stand-in gateways, with the settings of the seeded
 * Terminal.Heartland resource (production section).
 */
public class HeartlandTransactionImplTest {

    /**
     * Swiped card data sent with the sales, the authorization and the return below.
     */
    private static final String TRACK = "%B4111111111111111^TEST/CARD^2912101000?";

    /**
     * Built once in start() and shared by every test.
     */
    private static String endpoint;
    /**
     * JUnit creates a new test instance per test method, so each test gets its own
     * HeartlandTransactionImpl.
     */
    private final HeartlandTransactionImpl gateway = new HeartlandTransactionImpl();

    @BeforeAll
    static void start() throws Exception {
        TestDb.setUp();
        // Clears the shared header so getInstance reads the resource seeded just now.
        forgetSharedHeader();
        // the seeded endpoint, on the port the HTTP stand-in got
        URL seeded = new URL(HeartlandRequestHeader.getInstance().getEndpointURL());
        int port = HeartlandGatewayStub.start(0);
        endpoint = new URL(seeded.getProtocol(), seeded.getHost(), port, seeded.getFile()).toString();
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops the gateway and clears the shared header, so later classes build theirs from their
        // own seeded data.
        HeartlandGatewayStub.stop();
        forgetSharedHeader();
    }

    private static void forgetSharedHeader() throws Exception {
        // The private static instance is reset reflectively, which makes getInstance build a new
        // header.
        Field instance = HeartlandRequestHeader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static HeartlandRequestHeader header() {
        // A new header per request; its site trace trace-7 comes back in the manual sale's reply.
        return new HeartlandRequestHeader("trace-7", "clerk-3", "till-1", 42L);
    }

    /**
     * Swiped sale of the given amount with flag Y on the shared endpoint.
     */
    private HeartlandCreditSaleResponse sale(String amount) throws Exception {
        return gateway.creditSale(new HeartlandCreditSaleRequest(header(), amount, "Y", TRACK), endpoint);
    }

    @Test
    void swipedCreditSale() throws Exception {
        HeartlandCreditSaleResponse approved = sale("12.34");
        assertEquals("00", approved.getResponseCode());
        assertEquals("12.34", approved.getAuthorizedAmount());
        assertEquals("Visa", approved.getCardType());
        assertNotNull(approved.getHeader().getGatewayTransactionID());
        assertEquals(Integer.valueOf(0), approved.getHeader().getGatewayResponseCode());

        // 99.99 is the amount the gateway declines, with code 05, DECLINE and an authorized amount
        // of 0.00, returned as a normal reply rather than an exception.
        HeartlandCreditSaleResponse declined = sale("99.99");
        assertEquals("05", declined.getResponseCode());
        assertEquals("DECLINE", declined.getResponseText());
        assertEquals("0.00", declined.getAuthorizedAmount());

        // the older form goes through the generated client and sends the request's own flags
        HeartlandCreditSaleResponse viaClient = gateway.oldCreditSale(
                new HeartlandCreditSaleRequest(header(), "12.34", "2.00", "N", TRACK), endpoint);
        assertEquals("00", viaClient.getResponseCode());
        assertEquals("12.34", viaClient.getAuthorizedAmount());
    }

    @Test
    void creditSaleReadsAReplyWrittenOverSeveralLines() throws Exception {
        // Each element sits on its own line; the one-off server returns this body for any request,
        // so only the reading of the line breaks is exercised.
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soap:Envelope><soap:Body>\n<PosResponse><Ver1.0>\n"
                + "<Header>\n<GatewayTxnId>5</GatewayTxnId>\n<GatewayRspCode>0</GatewayRspCode>\n"
                + "<GatewayRspMsg>Success</GatewayRspMsg>\n</Header>\n<Transaction><CreditSale>\n"
                + "<RspCode>00</RspCode>\n<RspText>APPROVAL</RspText>\n<AuthAmt>12.34</AuthAmt>\n"
                + "</CreditSale></Transaction>\n</Ver1.0></PosResponse>\n</soap:Body></soap:Envelope>\n").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose; getAddress().getPort() below reads the port it got.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read fully before answering, and the length sent matches the
            // reply bytes.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            HeartlandCreditSaleResponse rsp = gateway.creditSale(new HeartlandCreditSaleRequest(header(), "12.34", "Y", TRACK),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/PosGateway");
            assertEquals(Integer.valueOf(5), rsp.getHeader().getGatewayTransactionID());
            assertEquals("00", rsp.getResponseCode());
            assertEquals("12.34", rsp.getAuthorizedAmount());
        } finally {
            // Stopped at once, whether or not the asserts passed.
            server.stop(0);
        }
    }

    @Test
    void creditSaleNeedsAnEndpoint() {
        HeartlandCreditSaleRequest request = new HeartlandCreditSaleRequest(header(), "1.00", "Y", TRACK);
        // null and the empty string are both refused with the same message.
        for (String none : new String[] {null, ""}) {
            Exception e = assertThrows(Exception.class, () -> gateway.creditSale(request, none));
            assertEquals("No Service Endpoint Defined for Credit Card Payment", e.getMessage());
        }
    }

    @Test
    void manualSaleSendsTheSettingsAndTheNewHeadersValues() throws Exception {
        // A card typed in by hand, with card holder details instead of track data, sent through
        // creditSaleManual.
        ManualEntry card = new ManualEntry("5500000000000004", 12, 2029, "N", "123");
        CardHolder holder = new CardHolder("Jane", "Doe", "1 Main St", "Springfield", "IL", "62701", "555-0100", "jane@example.com");
        HeartlandCreditSaleResponse rsp = gateway.creditSaleManual(
                new HeartlandCreditSaleRequest(header(), "8.50", "1.50", "N", card, holder), endpoint);
        assertEquals("00", rsp.getResponseCode());
        assertEquals("8.50", rsp.getAuthorizedAmount());
        assertEquals("MasterCard", rsp.getCardType());
        // echoed by the gateway: the settings of the resource and this header's site trace
        assertEquals(Integer.valueOf(1001), rsp.getHeader().getLicenseID());
        assertEquals(Integer.valueOf(2001), rsp.getHeader().getSiteID());
        assertEquals(Integer.valueOf(3001), rsp.getHeader().getDeviceID());
        assertEquals("trace-7", rsp.getHeader().getSiteTrace());
    }

    @Test
    void authorizeAddToBatchEditAndReverse() throws Exception {
        HeartlandCreditAuthorizeResponse auth = gateway.creditAuthorize(
                new HeartlandCreditAuthorizeRequest(header(), "10.00", "Y", TRACK), endpoint);
        assertEquals("00", auth.getResponseCode());
        assertNotNull(auth.getAuthorizedCode());
        // The authorization's gateway transaction id ties the following add-to-batch, edit and
        // reversals to it.
        Integer txnId = auth.getHeader().getGatewayTransactionID();

        assertEquals(Integer.valueOf(0), gateway.creditAddToBatch(
                new HeartlandCreditAddToBatchRequest(header(), txnId, "10.00"), endpoint).getHeader().getGatewayResponseCode());
        // The edit moves the amount to 11.00, which the reversals then name.
        assertEquals(Integer.valueOf(0), gateway.creditTransactionEdit(
                new HeartlandCreditTransactionEditRequest(header(), txnId, "11.00", "1.00"), endpoint).getHeader().getGatewayResponseCode());

        HeartlandCreditReversalResponse reversal = gateway.creditReversal(
                new HeartlandCreditReversalRequest(header(), txnId, "11.00", "11.00"), endpoint);
        assertEquals("00", reversal.getResponseCode());
        // The reversal returns the authorization's own code.
        assertEquals(auth.getAuthorizedCode(), reversal.getAuthorizedCode());

        // reversed twice: the gateway refuses, the answer has the header only
        HeartlandCreditReversalResponse again = gateway.creditReversal(
                new HeartlandCreditReversalRequest(header(), txnId, "11.00", "11.00"), endpoint);
        assertEquals(Integer.valueOf(1), again.getHeader().getGatewayResponseCode());
        assertNull(again.getResponseCode());
    }

    @Test
    void batchSummaryAndCloseCountTheSalesAndReturns() throws Exception {
        // Closing first empties the batch of sales made by other tests, whose order is not fixed,
        // so the totals below count only this test's calls.
        gateway.batchClose(new HeartlandBatchCloseRequest(header()), endpoint);
        sale("12.34");
        sale("7.66");

        HeartlandBatchSummaryResponse summary = gateway.currentBatchSummary(new HeartlandBatchSummaryRequest(header()), endpoint);
        // Two sales of 12.34 and 7.66 give a count of 2 and a total of 20.00, in one detail row
        // for Visa.
        assertEquals(Integer.valueOf(2), summary.getTotalCount());
        assertEquals("20.00", summary.getTotalAmount());
        assertEquals(1, summary.getDetails().size());
        assertEquals("Visa", summary.getDetails().get(0).getCardType());
        assertEquals("20.00", summary.getDetails().get(0).getSaleAmount());

        // A return of 5.00 with the same card.
        assertEquals(Integer.valueOf(0), gateway.creditReturn(
                new HeartlandCreditReturnRequest(header(), "5.00", "Y", TRACK), endpoint).getHeader().getGatewayResponseCode());

        HeartlandBatchCloseResponse closed = gateway.batchClose(new HeartlandBatchCloseRequest(header()), endpoint);
        // The close counts the return along with the sales, 3 transactions, and nets it out: 20.00
        // - 5.00 = 15.00; the batch is empty afterwards.
        assertEquals(Integer.valueOf(3), closed.getTransactionCount());
        assertEquals("15.00", closed.getTotalAmount());
        assertEquals(Integer.valueOf(0), gateway.currentBatchSummary(
                new HeartlandBatchSummaryRequest(header()), endpoint).getTotalCount());
    }

    @Test
    void giftCardActivateSaleAndBalance() throws Exception {
        // The card is given by number with the track argument null; the other gift test uses a
        // different card, so the two balances never mix.
        String card = "6000000000000001";
        // Activating with 20.00 sets the balance, and a sale of 5.00 leaves 15.00.
        assertEquals("20.00", gateway.giftActivate(new HeartlandGiftActivateRequest(header(), "20.00", null, card), endpoint).getBalanceAmount());
        assertEquals("15.00", gateway.giftSale(new HeartlandGiftSaleRequest(header(), "5.00", "", null, card), endpoint).getBalanceAmount());

        HeartlandGiftBalanceResponse balance = gateway.giftBalance(new HeartlandGiftBalanceRequest(header(), null, card), endpoint);
        // Gift replies use code 0 for success, where the credit replies above use 00.
        assertEquals("0", balance.getResponseCode());
        assertEquals("15.00", balance.getBalanceAmount());
    }

    @Test
    void giftCardAddValueReversalAndDeactivate() throws Exception {
        // the card is named by its track data here
        String track = ";6000000000000002=2912?";
        // Activated with 10.00; adding 25.00 gives 35.00, and reversing that 25.00 succeeds.
        gateway.giftActivate(new HeartlandGiftActivateRequest(header(), "10.00", track, ""), endpoint);
        assertEquals("35.00", gateway.giftAddValue(new HeartlandGiftAddValueRequest(header(), "25.00", track, null), endpoint).getBalanceAmount());
        assertEquals("0", gateway.giftReversal(new HeartlandGiftReversalRequest(header(), "25.00", track, null), endpoint).getResponseCode());

        // Deactivation refunds the 10.00 left once the added value was reversed.
        HeartlandGiftDeactivateResponse deactivated = gateway.giftDeactivate(new HeartlandGiftDeactivateRequest(header(), track, null), endpoint);
        assertEquals("0", deactivated.getResponseCode());
        assertEquals("10.00", deactivated.getRefundAmount());

        HeartlandGiftBalanceResponse gone = gateway.giftBalance(new HeartlandGiftBalanceRequest(header(), track, null), endpoint);
        // A balance request for the deactivated card answers with code 1.
        assertEquals("1", gone.getResponseCode());
    }
}
