/*
 * Turns point-of-sale request beans for gift card, credit card and batch operations into gateway
 * requests, sends them, and turns the replies into response beans. Every public method except
 * creditSale follows one path. It creates a PosGatewayServiceLocator and, when given one, points
 * it at the endpoint. It then joins the shared header mapping with a transaction built for that
 * operation into a PosRequest, calls doTransaction, and maps the PosResponse through a response
 * builder that takes its header from setHeartlandResponseHeader. creditSale instead assembles a
 * SOAP envelope as text from fixed fragments, posts it over a URLConnection and reads selected
 * tags back out of the reply text. Nothing is kept between calls.
 */
package org.drareria.heartland.transaction.impl;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.drareria.heartland.PosGateway.Exchange.Hps.BooleanType;
import org.drareria.heartland.PosGateway.Exchange.Hps.CardDataType;
import org.drareria.heartland.PosGateway.Exchange.Hps.CardDataTypeManualEntry;
import org.drareria.heartland.PosGateway.Exchange.Hps.CardDataTypeTrackData;
import org.drareria.heartland.PosGateway.Exchange.Hps.CardDataTypeTrackDataMethod;
import org.drareria.heartland.PosGateway.Exchange.Hps.CardHolderDataType;
import org.drareria.heartland.PosGateway.Exchange.Hps.CreditAuthReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.CreditReturnReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.CreditReversalReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.CreditSaleReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.GiftCardActivateReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.GiftCardAddValueReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.GiftCardBalanceReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.GiftCardDataType;
import org.drareria.heartland.PosGateway.Exchange.Hps.GiftCardDeactivateReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.GiftCardReversalReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.GiftCardSaleReqBlock1Type;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosCreditAddToBatchReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosCreditAuthReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosCreditReturnReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosCreditReversalReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosCreditSaleReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosCreditTxnEditReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosGatewayInterface;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosGatewayService.PosGatewayServiceLocator;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosGiftCardActivateReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosGiftCardAddValueReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosGiftCardBalanceReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosGiftCardDeactivateReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosGiftCardReversalReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosGiftCardSaleReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosReportBatchSummaryReqType;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosReportBatchSummaryRspTypeDetails;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosRequest;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosRequestVer10;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosRequestVer10Header;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosRequestVer10Transaction;
import org.drareria.heartland.PosGateway.Exchange.Hps.PosResponse;
import org.drareria.heartland.beans.HeartlandRequest;
import org.drareria.heartland.beans.HeartlandResponseHeader;
import org.drareria.heartland.beans.batch.BatchSummaryDetail;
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
import org.drareria.heartland.transaction.HeartlandTransaction;
import org.drareria.tpv.util.StringUtils;

/**
 * Maps request beans to gateway requests, sends them, and maps the gateway replies back to
 * response beans. There are no instance fields; every call builds its own locator or connection.
 * Every method declares Exception, so gateway and network failures reach the caller unchanged.
 */
public class HeartlandTransactionImpl implements HeartlandTransaction
{
    /*
        Gift Card Services
    */

    @Override
    public HeartlandGiftDeactivateResponse giftDeactivate(HeartlandGiftDeactivateRequest request,String endpointURL) throws Exception
    {
        // A fresh locator per call keeps one call's endpoint override from applying to another
        // call.
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        // A null or empty endpoint leaves the locator with the address it was built with.
        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            // The port name must match the one the locator serves through getPosGatewayInterface.
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }

        // The stub is requested only after any endpoint override has been applied to the locator.
        // A null or empty endpoint skips the override, and the stub is still obtained here from
        // the unchanged locator.
        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        // The request is fully built before it is sent, so a bad amount or a missing nested bean
        // fails here without any call to the gateway.
        PosResponse response = posGateway.doTransaction(setGiftDeactivateRequest(request));
        // The deactivate reply mapping always builds the header. It reads the refund and points
        // balance amounts only when the reply has a Transaction element, and converts both with
        // toString.
        return(setHeartlandGiftDeactivateResponse(response));
    }
    /**
     * Gift card reversal takes the same locator steps as giftDeactivate; only the request and
     * response builders differ. The request amount is turned into a BigDecimal while the request
     * is built, so text that is not a decimal number ends the call with NumberFormatException
     * before doTransaction runs.
     */
    @Override
    public HeartlandGiftReversalResponse giftReversal(HeartlandGiftReversalRequest request,String endpointURL) throws Exception
    {
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }

        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        // setGiftReversalRequest is evaluated as the argument, so the whole PosRequest, with
        // header, amount and card data, exists before the gateway is contacted.
        PosResponse response = posGateway.doTransaction(setGiftReversalRequest(request));
        // The reversal mapping reads only the response code, text and auth code from the
        // GiftCardReversal element, so a reversal reply needs no amount elements to be mapped.
        return(setHeartlandGiftReversalResponse(response));
    }
    /**
     * Gift card sale: the amount is required and parsed as a decimal, the gratuity is optional,
     * and the card may be identified by card number, by track data or by both. Each non-empty one
     * is sent.
     */
    @Override
    public HeartlandGiftSaleResponse giftSale(HeartlandGiftSaleRequest request,String endpointURL) throws Exception
    {
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }

        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        // As with the other gift card calls, the request is built completely, including decimal
        // parsing of amount and gratuity, before the stub's doTransaction is invoked.
        PosResponse response = posGateway.doTransaction(setGiftSaleRequest(request));
        // The sale mapping converts the balance and points balance amounts with toString and
        // passes rewards and notes as returned. A reply with a Transaction element must therefore
        // carry both amounts.
        return(setHeartlandGiftSaleResponse(response));
    }
    /**
     * Balance inquiry sends no amount, only the card identification. Building this request parses
     * no decimals and cannot fail on a bad amount.
     */
    @Override
    public HeartlandGiftBalanceResponse giftBalance(HeartlandGiftBalanceRequest request,String endpointURL) throws Exception
    {
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }

        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        // A balance request whose card number and swipe value are both null or empty still goes
        // out, with an empty CardData element.
        PosResponse response = posGateway.doTransaction(setGiftBalanceRequest(request));
        // The balance mapping passes code, text, balance, points balance, rewards and notes. It
        // has no auth code, unlike the sale, add value and activate mappings.
        return(setHeartlandGiftBalanceResponse(response));
    }

    /**
     * Add value puts an amount on a gift card. The amount text is parsed with the BigDecimal
     * constructor, so for example "25.00" is sent as 25.00 with its two decimal places kept, while
     * "25,00" throws NumberFormatException.
     */
    @Override
    public HeartlandGiftAddValueResponse giftAddValue(HeartlandGiftAddValueRequest request,String endpointURL) throws Exception
    {
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }

        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        // The card identification rules match the other gift card builders: card number and track
        // data are each sent only when non-empty.
        PosResponse response = posGateway.doTransaction(setGiftAddValueRequest(request));
        // The add value reply maps code, text, auth code, balance, points balance, rewards and
        // notes, with both amounts converted by toString.
        return(setHeartlandGiftAddValueResponse(response));
    }

    /**
     * Activation sends an amount and the card identification. Its request and reply mapping have
     * the same shape as add value.
     */
    @Override
    public HeartlandGiftActivateResponse giftActivate(HeartlandGiftActivateRequest request,String endpointURL) throws Exception
    {
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }

        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        // A null amount in the activate request makes the BigDecimal constructor throw
        // NullPointerException while the request is built, so the gateway is never reached.
        PosResponse response = posGateway.doTransaction(setGiftActivateRequest(request));
        return(setHeartlandGiftActivateResponse(response));
    }

    /*
        Credit Card Services
    */
    
    //fragments of the SOAP request for a swiped credit sale
    
    private static final String SB_CREDIT_SALE_SOAP1 =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>"
            + "<PosRequest xmlns=\"http://Hps.Exchange.PosGateway\">"
            + "<Ver1.0>"
            + "<Header>"
            + "<LicenseId>";
    private static final String SB_CREDIT_SALE_SOAP2 = "</LicenseId>"
            + "<SiteId>";
    private static final String SB_CREDIT_SALE_SOAP3 = "</SiteId>"
            + "<DeviceId>";
    private static final String SB_CREDIT_SALE_SOAP4 = "</DeviceId>"
            + "<UserName>";
    private static final String SB_CREDIT_SALE_SOAP5 = "</UserName>"
            + "<Password>";
    /**
     * SiteTrace sits between Password and DeveloperID in this envelope. The element order on the
     * wire comes only from the order of these fragments, not from the header mapping used by the
     * locator-based calls.
     */
    private static final String SB_CREDIT_SALE_SOAP6 = "</Password>"
            + "<SiteTrace>";
    private static final String SB_CREDIT_SALE_SOAP7 = "</SiteTrace>"
            + "<DeveloperID>";
    private static final String SB_CREDIT_SALE_SOAP8 = "</DeveloperID>"
            + "<VersionNbr>";
    private static final String SB_CREDIT_SALE_SOAP9 = "</VersionNbr>"
            + "<ClerkID>";
    /**
     * SOAP10 closes the header and opens the sale's card data with a method attribute fixed to
     * swipe. This envelope can therefore only carry swiped track data, never manual entry.
     */
    private static final String SB_CREDIT_SALE_SOAP10 = "</ClerkID>"
            + "</Header>"
            + "<Transaction>"
            + "<CreditSale>"
            + "<Block1>"
            + "<CardData>"
            + "<TrackData method=\"swipe\">";
    /**
     * SOAP11 closes the card data and opens Amt. The amount is written as text after escaping,
     * with no decimal parsing, unlike the locator-based sale, which converts it with the
     * BigDecimal constructor.
     */
    private static final String SB_CREDIT_SALE_SOAP11 = "</TrackData>"
            + "</CardData>"
            + "<Amt>";
    /**
     * The swiped sale always sends AllowDup and AllowPartialAuth as Y. creditSaleManual and
     * oldCreditSale take both flags from the request instead.
     */
    private static final String SB_CREDIT_SALE_SOAP12 = "</Amt>"
            + "<AllowDup>Y</AllowDup>"
            + "<AllowPartialAuth>Y</AllowPartialAuth>"
            + "</Block1>"
            + "</CreditSale>"
            + "</Transaction>"
            + "</Ver1.0>"
            + "</PosRequest>"
            + "</soapenv:Body>"
            + "</soapenv:Envelope>";
 
    //credit sale
    @Override
    public HeartlandCreditSaleResponse creditSale(HeartlandCreditSaleRequest request, String endpointURL) throws Exception
    {
        //debug
        Logger.getLogger("trace").debug("HeartlandCreditSaleResponse.creditSale(),start,"+ System.currentTimeMillis());
        //if no endpoint then throw exception
        if (endpointURL == null || endpointURL.isEmpty())
        {
            // creditSale posts straight to the given address and has no fallback. The
            // locator-based methods keep the locator's own address when the endpoint is null or
            // empty.
            throw new Exception("No Service Endpoint Defined for Credit Card Payment");
        }
        //build the transaction request string
        StringBuilder soapRequest = buildCreditSaleRequest(request);
        //send the string to the credit card server
        String soapResponseString = sendTransaction(soapRequest,endpointURL);

        //parse the response and store in a credit sale response object
        HeartlandCreditSaleResponse returnValue =  makeCreditSaleResponse(soapResponseString); 

        //debug
        Logger.getLogger("trace").debug("HeartlandCreditSaleResponse.creditSale(),end,"+ System.currentTimeMillis());
        //return the result
        return returnValue;
    }
    
    /**
     * Pulls the reply fields out by tag name and fills a credit sale response. Only the gateway
     * transaction id, the gateway response code and the gateway message are set on the header. The
     * other header values keep whatever a new HeartlandResponseHeader holds.
     */
    private HeartlandCreditSaleResponse makeCreditSaleResponse(String response)
    {
        //parse the response
        String gatewayTxnId = StringUtils.stringInBetween(response,"<GatewayTxnId>","</GatewayTxnId>");
        // The gateway code and message go into the header below, while RspCode and RspText go on
        // the sale response itself. A caller can therefore tell the gateway-level result apart
        // from the sale's own response code.
        String gatewayRspCode = StringUtils.stringInBetween(response,"<GatewayRspCode>","</GatewayRspCode>");
        String gatewayRspMsg = StringUtils.stringInBetween(response,"<GatewayRspMsg>","</GatewayRspMsg>");
        // The leading "<" in each search tag keeps "<RspCode>" from matching inside
        // "<GatewayRspCode>", and "<GatewayTxnId>" from matching a longer tag that ends the same
        // way. The plain tags only work because the reply is searched as text, with no XML
        // parsing.
        String rspCode = StringUtils.stringInBetween(response,"<RspCode>","</RspCode>");
        // RspText is stored exactly as found between the tags. Any escaped characters inside it,
        // such as &amp;, stay in their escaped form, because the reply is never run through an XML
        // parser.
        String rspText = StringUtils.stringInBetween(response,"<RspText>","</RspText>");
        String authCode = StringUtils.stringInBetween(response,"<AuthCode>","</AuthCode>");
        String cardType = StringUtils.stringInBetween(response,"<CardType>","</CardType>");
        // AuthAmt stays text, so the authorized amount is returned exactly as written in the
        // reply, with no BigDecimal conversion or change of scale.
        String authAmt = StringUtils.stringInBetween(response,"<AuthAmt>","</AuthAmt>");
        
        // The response starts from a blank header because only reply text is available here. There
        // is no PosResponse to pass to setHeartlandResponseHeader.
        HeartlandCreditSaleResponse hcsResponse = new HeartlandCreditSaleResponse(new HeartlandResponseHeader());
        // Integer.parseInt throws NumberFormatException unless the text between the tags is a
        // plain decimal integer, so these two tags must be present and numeric in the reply. The
        // other fields are stored exactly as found.
        hcsResponse.getHeader().setGatewayTransactionID(Integer.parseInt(gatewayTxnId));
        // For example, a reply containing <GatewayRspCode>0</GatewayRspCode> sets the gateway
        // response code to 0. Surrounding whitespace such as " 0" makes Integer.parseInt throw
        // NumberFormatException, and the whole response is lost.
        hcsResponse.getHeader().setGatewayResponseCode(Integer.parseInt(gatewayRspCode));
        hcsResponse.getHeader().setGatewayResponseMessage(gatewayRspMsg);
        // The sale's response code and text are kept as strings, unlike the gateway values above,
        // so no parse can fail for them.
        hcsResponse.setResponseCode(rspCode);
        hcsResponse.setResponseText(rspText);
        hcsResponse.setAuthorizedCode(authCode);
        hcsResponse.setCardType(cardType);
        // The authorized amount is the last value set. Once both integer parses above have
        // succeeded, nothing else in this method can throw for the text values.
        hcsResponse.setAuthorizedAmount(authAmt);

        // The filled response goes straight back to creditSale, which returns it unchanged after
        // logging the end time.
        return hcsResponse;
    }    
            
            
    /**
     * Posts the envelope to the endpoint and returns the whole reply. Any I/O failure, including
     * an error status from the server reported when the input is read, propagates to the caller.
     */
    private String sendTransaction(StringBuilder sb, String endpointURL) throws MalformedURLException, IOException
    {
        //add credit card api address
        URL url = new URL(endpointURL);
        //open connection object
        URLConnection connection = url.openConnection();
        //prepare to pass data in and out
        connection.setDoOutput(true);
        //cache not used
        connection.setUseCaches(false);

        //set type
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        //set length, in bytes of the UTF-8 body
        byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
        // Content-Length counts bytes, not characters, so it is taken from the encoded array. For
        // example, a body of 999 ASCII characters and one character that takes two bytes in UTF-8
        // has a string length of 1000 but a Content-Length of 1001.
        connection.setRequestProperty("Content-Length", String.valueOf(body.length));

        // An empty quoted SOAPAction tells the server the request URI itself identifies the
        // intended target.
        connection.setRequestProperty("SOAPAction", "\"\"");

        //send the data
        // The body must be written and the output closed before getInputStream. For HTTP, that
        // call is what sends the request and waits for the reply.
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream()))
        {
            // The same byte array whose length was declared is the one written, so the declared
            // length and the bytes sent always agree.
            out.write(body);
            // Flushing pushes any buffered bytes to the connection before try-with-resources
            // closes the stream.
            out.flush();
        }

        //get the data
        // The whole reply is read, so a reply written over several lines keeps every tag
        // makeCreditSaleResponse looks for.
        StringBuilder response = new StringBuilder();
        // The reply is decoded as UTF-8, the same charset used for the request. try-with-resources
        // closes the reader whether reading ends normally or throws.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
        {
            // Reading continues until readLine returns null at the end of the stream, so the whole
            // reply is collected, however many lines it spans.
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                // readLine drops line terminators, so a newline is added after each line. A
                // two-line reply comes back as both lines, each followed by a newline, and an
                // empty reply gives an empty string.
                response.append(line).append('\n');
            }
        }

        // The raw SOAP reply text is returned. makeCreditSaleResponse takes the fields out of it
        // by tag name.
        return response.toString();
    }
    
    //escapes XML special characters so request values cannot alter the SOAP document
    private static String escapeXml(Object value)
    {
        // Ampersand must be replaced first; done later, it would also hit the "&" of the entities
        // made by the other replacements. For example "a<b&c" becomes "a&lt;b&amp;c", not
        // "a&amp;lt;b&amp;c". A null value is written as the text "null", because String.valueOf
        // turns null into that word.
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
            
    /**
     * Builds the swiped credit sale envelope by hand. The fragments must be appended in order
     * SOAP1 to SOAP12. Each fragment closes the element whose value came before it and opens the
     * next one, so the value appended after a fragment becomes that element's content. Every
     * request value goes through escapeXml so it cannot end an element early. The builder starts
     * with room for 2000 characters and grows if the envelope is longer.
     */
    private StringBuilder buildCreditSaleRequest(HeartlandCreditSaleRequest request) 
    {
        //build the string for the transaction
        StringBuilder sb = new StringBuilder(2000);
        // SOAP1 holds the XML declaration and the envelope opening, and ends with an open
        // LicenseId element, so the first value appended must be the license id.
        sb.append(SB_CREDIT_SALE_SOAP1);
        // escapeXml takes an Object, so whatever type each header getter returns is turned into
        // text with String.valueOf before escaping. A number is written as its decimal digits.
        sb.append(escapeXml(request.getHeader().getLicenseID()));
        sb.append(SB_CREDIT_SALE_SOAP2);
        sb.append(escapeXml(request.getHeader().getSiteID()));
        sb.append(SB_CREDIT_SALE_SOAP3);
        sb.append(escapeXml(request.getHeader().getDeviceID()));
        sb.append(SB_CREDIT_SALE_SOAP4);
        // The user name is escaped like every other value. A name containing "<" is sent as "&lt;"
        // and cannot open a new element.
        sb.append(escapeXml(request.getHeader().getUsername()));
        sb.append(SB_CREDIT_SALE_SOAP5); 
        // The password is written as element text after escaping. For example, a password
        // containing & goes out with &amp; in that place, which XML reading turns back into &.
        sb.append(escapeXml(request.getHeader().getPassword()));
        sb.append(SB_CREDIT_SALE_SOAP6); 
        sb.append(escapeXml(request.getHeader().getSiteTrace()));
        sb.append(SB_CREDIT_SALE_SOAP7);
        sb.append(escapeXml(request.getHeader().getDeveloperID()));
        sb.append(SB_CREDIT_SALE_SOAP8);
        // The version number follows DeveloperID, matching the order in which the fragments open
        // these elements.
        sb.append(escapeXml(request.getHeader().getVersionNumber()));
        // SOAP9 closes VersionNbr and opens ClerkID, so ClerkID is always present in the envelope,
        // with or without content.
        sb.append(SB_CREDIT_SALE_SOAP9);
        // Null is checked here because escapeXml would write the word "null". Without a clerk the
        // ClerkID element is sent empty. setPosRequestVer10Header copies a null clerk as is.
        if (request.getHeader().getClerkID() != null )
        {
           // Only a non-null clerk id is written. An empty string is also written, which gives the
           // same empty element as null.
           sb.append(escapeXml(request.getHeader().getClerkID()));
        }
        // SOAP10 must come directly after the clerk value, because it closes ClerkID and the
        // header and opens the swiped TrackData element.
        sb.append(SB_CREDIT_SALE_SOAP10);
        // The swipe value becomes the TrackData content. Only ClerkID is null checked, so a
        // missing swipe value is written as the word null, not left empty.
        sb.append(escapeXml(request.getSwipeValue()));
        sb.append(SB_CREDIT_SALE_SOAP11);
        // The amount text goes out after escaping with no numeric check. For example, "10.00" is
        // sent as 10.00 exactly, and non-numeric text is passed to the server as it is.
        sb.append(escapeXml(request.getAmount()));
        // SOAP12 closes Amt, adds the fixed AllowDup and AllowPartialAuth flags and closes every
        // element still open, so it must be the last fragment appended.
        sb.append(SB_CREDIT_SALE_SOAP12);
        
        // The builder is returned unfinished. sendTransaction turns it into a string and then into
        // UTF-8 bytes for sending.
        return sb;
    }
    
    
    
    
    
    
    
    
    
    /**
     * Sends a swiped sale through the generated gateway client instead of a hand-built envelope.
     * Unlike creditSale, an empty endpoint falls back to the locator's address, and the duplicate,
     * partial-auth and gratuity values come from the request.
     */
    public HeartlandCreditSaleResponse oldCreditSale(HeartlandCreditSaleRequest request,String endpointURL) throws Exception
    {
        //debug
        Logger.getLogger("trace").debug("HeartlandCreditSaleResponse.creditSale(),start,"+ System.currentTimeMillis());
        // The locator follows the same optional endpoint rule as the gift card methods, so a null
        // or empty endpoint is not an error here.
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }
        
        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        // setCreditSaleRequest parses the amount as a decimal and passes the allow-duplicate and
        // partial-auth texts to BooleanType.fromString. All three must be valid before anything is
        // sent.
        PosResponse response = posGateway.doTransaction(setCreditSaleRequest(request));
        //translate the gateway response into a credit sale response object
        HeartlandCreditSaleResponse returnValue =  setHeartlandCreditSaleResponse(response); 
        //debug
        Logger.getLogger("trace").debug("HeartlandCreditSaleResponse.creditSale(),end,"+ System.currentTimeMillis());
        //return the result
        return returnValue;
    }
    
    /**
     * Manual entry sale. The request must carry both a manual entry and a card holder bean,
     * because setCreditSaleManualTransaction reads them without null checks.
     */
    @Override
    public HeartlandCreditSaleResponse creditSaleManual(HeartlandCreditSaleRequest request,String endpointURL) throws Exception
    {
        // Manual entry sales use the locator path. Unlike creditSale, a missing endpoint falls
        // back to the locator's address.
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }
        
        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        // The request carries typed card data and card holder details in place of track data. The
        // reply is mapped by the same method as oldCreditSale's reply.
        PosResponse response = posGateway.doTransaction(setCreditSaleManualRequest(request));
        // Because the mapping is shared with the swiped sale, both sale paths through the locator
        // return the same eight CreditSale fields.
        return(setHeartlandCreditSaleResponse(response));
    }
    /**
     * Authorization sends the amount, the allow-duplicate flag and swiped track data. Unlike a
     * sale, it sends no partial-auth flag and no gratuity.
     */
    @Override
    public HeartlandCreditAuthorizeResponse creditAuthorize (HeartlandCreditAuthorizeRequest request,String endpointURL) throws Exception
    {
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }
        
        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        // A bad amount or an allow-duplicate text that BooleanType does not accept fails while the
        // request is built, before doTransaction runs.
        PosResponse response = posGateway.doTransaction(setCreditAuthorizeRequest(request));
        // The authorize reply mapping returns seven text fields from the CreditAuth element and no
        // authorized amount, unlike the sale mapping.
        return(setHeartlandCreditAuthorizeResponse(response));
    }
    /**
     * A return sends the amount, the allow-duplicate flag and swiped track data. Its reply mapping
     * keeps only the header, so the result is judged from the gateway code and message.
     */
    @Override
    public HeartlandCreditReturnResponse creditReturn(HeartlandCreditReturnRequest request,String endpointURL) throws Exception
    {
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }
        
        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        // The return request has no gratuity and no partial-auth flag. Only the amount and the
        // duplicate flag are converted while it is built.
        PosResponse response = posGateway.doTransaction(setCreditReturnRequest(request));
        return(setHeartlandCreditReturnResponse(response));
    }
    /**
     * Edits an existing credit transaction, named by its gateway transaction id, with a new amount
     * and an optional gratuity. The reply keeps only the header.
     */
    @Override
    public HeartlandCreditTransactionEditResponse creditTransactionEdit(HeartlandCreditTransactionEditRequest request,String endpointURL) throws Exception
    {
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }
        
        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        // A gratuity that is an empty string, not null, fails the decimal parse here, so callers
        // must use null for no gratuity.
        PosResponse response = posGateway.doTransaction(setCreditTransactionEditRequest(request));
        return(setHeartlandCreditTransactionEditResponse(response));
    }

    /**
     * A reversal names the original transaction by its gateway transaction id and sends both the
     * amount and the authorized amount. Both must be decimal text.
     */
    @Override
    public HeartlandCreditReversalResponse creditReversal(HeartlandCreditReversalRequest request,String endpointURL) throws Exception
    {
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }
        
        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        PosResponse response = posGateway.doTransaction(setCreditReversalRequest(request));
        // The reversal reply maps the same seven text fields as authorize, read from the
        // CreditReversal element.
        return(setHeartlandCreditReversalResponse(response));
    }

    /**
     * Add to batch takes an existing transaction, named by its gateway transaction id, with an
     * amount and an optional gratuity. Only the header comes back.
     */
    @Override
    public HeartlandCreditAddToBatchResponse creditAddToBatch(HeartlandCreditAddToBatchRequest request,String endpointURL) throws Exception
    {
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }
        
        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        // The gratuity rule matches transaction edit: null skips it, and any other text, empty
        // included, must parse as a decimal.
        PosResponse response = posGateway.doTransaction(setCreditAddToBatchRequest(request));
        return(setHeartlandCreditAddToBatchResponse(response));
    }

    /*
        Batch Services
    */
    @Override
    public HeartlandBatchCloseResponse batchClose(HeartlandBatchCloseRequest request,String endpointURL) throws Exception
    {
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }
        
        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        // The batch close request carries only the shared header and an empty BatchClose value. No
        // field of this request chooses which batch is closed.
        PosResponse response = posGateway.doTransaction(setBatchCloseRequest(request));
        // With a Transaction element, the close reply gives the batch id, transaction count, total
        // amount as text and batch sequence number. Without one, only the header is returned.
        return(setHeartlandBatchCloseResponse(response));
    }

    @Override
    public HeartlandBatchSummaryResponse currentBatchSummary(HeartlandBatchSummaryRequest request,String endpointURL) throws Exception
    {
        PosGatewayServiceLocator locator = new PosGatewayServiceLocator();

        if (endpointURL != null && endpointURL.isEmpty() == false)
        {
            locator.setEndpointAddress("PosGatewayInterface",endpointURL);
        }
        
        PosGatewayInterface posGateway = locator.getPosGatewayInterface();
        // The summary request carries no filters, just an empty report element, so the gateway
        // decides which batch is reported.
        PosResponse response = posGateway.doTransaction(setCurrentBatchSummaryRequest(request));
        // The summary mapping returns the full report only when both the Transaction and its
        // ReportBatchSummary element are present. Otherwise it returns only the header.
        return(setHeartlandBatchSummaryResponse(response));
    }

    /*
        Private Methods Requests To Transactions
    */
    private PosRequest setCurrentBatchSummaryRequest(HeartlandBatchSummaryRequest request)
    {
        // The header comes from the shared mapping, so a summary request carries the same
        // credentials as every other locator-based operation.
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        // The batch summary request has no fields. Only its presence selects the report for the
        // current batch.
        transaction.setReportBatchSummary(new PosReportBatchSummaryReqType());
        return(setPosRequest(header,transaction));
    }

    private PosRequest setBatchCloseRequest(HeartlandBatchCloseRequest request)
    {
        // The batch close builder needs no transaction builder of its own, because the transaction
        // holds only the empty BatchClose value.
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        // Batch close has no fields of its own. Setting an empty value is what selects batch close
        // as this request's transaction.
        transaction.setBatchClose("");
        return(setPosRequest(header,transaction));
    }

    /**
     * Each request builder from here on pairs the shared header with one operation's transaction
     * through setPosRequest. Only the transaction builder differs between them.
     */
    private PosRequest setCreditAddToBatchRequest(HeartlandCreditAddToBatchRequest request)
    {
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = setCreditAddToBatchTransaction(request);
        return(setPosRequest(header,transaction));
    }

    private PosRequest setCreditReversalRequest(HeartlandCreditReversalRequest request)
    {
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = setCreditReversalTransaction(request);
        return(setPosRequest(header,transaction));
    }

    private PosRequest setCreditTransactionEditRequest(HeartlandCreditTransactionEditRequest request)
    {
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = setCreditTransactionEditTransaction(request);
        return(setPosRequest(header,transaction));
    }

    private PosRequest setCreditReturnRequest(HeartlandCreditReturnRequest request)
    {
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = setCreditReturnTransaction(request);
        return(setPosRequest(header,transaction));
    }

    private PosRequest setCreditAuthorizeRequest(HeartlandCreditAuthorizeRequest request)
    {
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = setCreditAuthorizeTransaction(request);
        return(setPosRequest(header,transaction));
    }

    /**
     * The manual and swiped credit sale builders differ only in their transaction builder: manual
     * entry and card holder data in one, track data in the other.
     */
    private PosRequest setCreditSaleManualRequest(HeartlandCreditSaleRequest request)
    {
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = setCreditSaleManualTransaction(request);
        return(setPosRequest(header,transaction));
    }

    private PosRequest setCreditSaleRequest(HeartlandCreditSaleRequest request)
    {
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = setCreditSaleTransaction(request);
        return(setPosRequest(header,transaction));
    }

    private PosRequest setGiftActivateRequest(HeartlandGiftActivateRequest request)
    {
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = setGiftActivateTransaction(request);
        return(setPosRequest(header,transaction));
    }
    
    private PosRequest setGiftAddValueRequest(HeartlandGiftAddValueRequest request)
    {
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = setGiftAddValueTransaction(request);
        return(setPosRequest(header,transaction));
    }

    private PosRequest setGiftBalanceRequest(HeartlandGiftBalanceRequest request)
    {
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = setGiftBalanceTransaction(request);
        return(setPosRequest(header,transaction));
    }

    private PosRequest setGiftSaleRequest(HeartlandGiftSaleRequest request)
    {
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = setGiftSaleTransaction(request);
        return(setPosRequest(header,transaction));
    }

    private PosRequest setGiftReversalRequest(HeartlandGiftReversalRequest request)
    {
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = setGiftReversalTransaction(request);
        return(setPosRequest(header,transaction));
    }

    private PosRequest setGiftDeactivateRequest(HeartlandGiftDeactivateRequest request)
    {
        PosRequestVer10Header header = setPosRequestVer10Header(request);
        PosRequestVer10Transaction transaction = setGiftDeactivateTransaction(request);
        return(setPosRequest(header,transaction));
    }

    /*
        Private Methods Requests Objects
    */

    private PosRequestVer10Transaction setGiftDeactivateTransaction(HeartlandGiftDeactivateRequest request)
    {
        // Each gift card builder creates the operation element, then its Block1, then an empty
        // GiftCardDataType, so the chained getters below always find these objects in place.
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        transaction.setGiftCardDeactivate(new PosGiftCardDeactivateReqType());
        transaction.getGiftCardDeactivate().setBlock1(new GiftCardDeactivateReqBlock1Type());
        transaction.getGiftCardDeactivate().getBlock1().setCardData(new GiftCardDataType());
        // Card number and track data are each sent only when non-empty. If both are given, both
        // are sent. If neither is given, CardData goes out empty.
        if (request.getCardNumber() != null && request.getCardNumber().length() != 0)
        {
            transaction.getGiftCardDeactivate().getBlock1().getCardData().setCardNbr(request.getCardNumber());
        }
        if (request.getSwipeValue() != null && request.getSwipeValue().length() != 0)
        {
            transaction.getGiftCardDeactivate().getBlock1().getCardData().setTrackData(request.getSwipeValue());
        }
        return(transaction);
    }
    private PosRequestVer10Transaction setGiftReversalTransaction(HeartlandGiftReversalRequest request)
    {
        // The reversal amount is set before the card data. A bad amount therefore throws before
        // any card field is touched, and no partly built request escapes, because the exception
        // ends the method.
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        transaction.setGiftCardReversal(new PosGiftCardReversalReqType());
        transaction.getGiftCardReversal().setBlock1(new GiftCardReversalReqBlock1Type());
        // The amount is parsed with the BigDecimal constructor, which throws NumberFormatException
        // on text that is not a decimal number. The text's scale is kept, so "12.50" is sent as
        // 12.50, not 12.5.
        transaction.getGiftCardReversal().getBlock1().setAmt(new BigDecimal(request.getAmount()));
        transaction.getGiftCardReversal().getBlock1().setCardData(new GiftCardDataType());
        if (request.getCardNumber() != null && request.getCardNumber().length() != 0)
        {
            transaction.getGiftCardReversal().getBlock1().getCardData().setCardNbr(request.getCardNumber());
        }
        if (request.getSwipeValue() != null && request.getSwipeValue().length() != 0)
        {
            transaction.getGiftCardReversal().getBlock1().getCardData().setTrackData(request.getSwipeValue());
        }
        return(transaction);
    }
    private PosRequestVer10Transaction setGiftSaleTransaction(HeartlandGiftSaleRequest request)
    {
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        transaction.setGiftCardSale(new PosGiftCardSaleReqType());
        transaction.getGiftCardSale().setBlock1(new GiftCardSaleReqBlock1Type());
        // The amount is required. A null amount makes the BigDecimal constructor throw
        // NullPointerException, and text such as "abc" throws NumberFormatException.
        transaction.getGiftCardSale().getBlock1().setAmt(new BigDecimal(request.getAmount()));
        // Gratuity is optional here. Both null and empty skip it, so only a present value has to
        // parse as a decimal.
        if (request.getGratuityAmount() != null && request.getGratuityAmount().length() != 0)
        {
            // For example, gratuity "2.00" is sent as 2.00, while "" is skipped rather than
            // parsed, unlike the credit builders, which parse an empty gratuity.
            transaction.getGiftCardSale().getBlock1().setGratuityAmtInfo(new BigDecimal(request.getGratuityAmount()));
        }
        transaction.getGiftCardSale().getBlock1().setCardData(new GiftCardDataType());
        if (request.getCardNumber() != null && request.getCardNumber().length() != 0)
        {
            transaction.getGiftCardSale().getBlock1().getCardData().setCardNbr(request.getCardNumber());
        }
        if (request.getSwipeValue() != null && request.getSwipeValue().length() != 0)
        {
            transaction.getGiftCardSale().getBlock1().getCardData().setTrackData(request.getSwipeValue());
        }
        return(transaction);
    }
    private PosRequestVer10Transaction setGiftBalanceTransaction(HeartlandGiftBalanceRequest request)
    {
        // The balance builder sets no Amt element. Only the card data is filled.
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        transaction.setGiftCardBalance(new PosGiftCardBalanceReqType());
        transaction.getGiftCardBalance().setBlock1(new GiftCardBalanceReqBlock1Type());
        transaction.getGiftCardBalance().getBlock1().setCardData(new GiftCardDataType());
        if (request.getCardNumber() != null && request.getCardNumber().length() != 0)
        {
            transaction.getGiftCardBalance().getBlock1().getCardData().setCardNbr(request.getCardNumber());
        }
        if (request.getSwipeValue() != null && request.getSwipeValue().length() != 0)
        {
            transaction.getGiftCardBalance().getBlock1().getCardData().setTrackData(request.getSwipeValue());
        }
        return(transaction);
    }
    private PosRequestVer10Transaction setGiftAddValueTransaction(HeartlandGiftAddValueRequest request)
    {
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        transaction.setGiftCardAddValue(new PosGiftCardAddValueReqType());
        transaction.getGiftCardAddValue().setBlock1(new GiftCardAddValueReqBlock1Type());
        // The add value amount is parsed the same way as the sale amount, keeping the scale
        // written in the request text.
        transaction.getGiftCardAddValue().getBlock1().setAmt(new BigDecimal(request.getAmount()));
        transaction.getGiftCardAddValue().getBlock1().setCardData(new GiftCardDataType());
        if (request.getCardNumber() != null && request.getCardNumber().length() != 0)
        {
            transaction.getGiftCardAddValue().getBlock1().getCardData().setCardNbr(request.getCardNumber());
        }
        if (request.getSwipeValue() != null && request.getSwipeValue().length() != 0)
        {
            transaction.getGiftCardAddValue().getBlock1().getCardData().setTrackData(request.getSwipeValue());
        }
        return(transaction);
    }
    private PosRequestVer10Transaction setGiftActivateTransaction(HeartlandGiftActivateRequest request)
    {
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        transaction.setGiftCardActivate(new PosGiftCardActivateReqType());
        transaction.getGiftCardActivate().setBlock1(new GiftCardActivateReqBlock1Type());
        // The activation amount is required and parsed like the other gift card amounts.
        transaction.getGiftCardActivate().getBlock1().setAmt(new BigDecimal(request.getAmount()));
        transaction.getGiftCardActivate().getBlock1().setCardData(new GiftCardDataType());
        if (request.getCardNumber() != null && request.getCardNumber().length() != 0)
        {
            transaction.getGiftCardActivate().getBlock1().getCardData().setCardNbr(request.getCardNumber());
        }
        if (request.getSwipeValue() != null && request.getSwipeValue().length() != 0)
        {
            transaction.getGiftCardActivate().getBlock1().getCardData().setTrackData(request.getSwipeValue());
        }
        return(transaction);
    }
    private PosRequestVer10Transaction setCreditAddToBatchTransaction(HeartlandCreditAddToBatchRequest request)
    {
        // Add to batch has no Block1. The transaction id, amount and gratuity are set directly on
        // the CreditAddToBatch element.
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        transaction.setCreditAddToBatch(new PosCreditAddToBatchReqType());
        // The gateway transaction id this request acts on, the same kind of id the response
        // headers carry.
        transaction.getCreditAddToBatch().setGatewayTxnId(request.getGatewayTransactionID());
        // The amount is mandatory and goes through the same BigDecimal parsing as every other
        // amount in this class.
        transaction.getCreditAddToBatch().setAmt(new BigDecimal(request.getAmount()));
        // Only null skips the gratuity. Any other value, including an empty string, must parse as
        // a decimal or the request cannot be built.
        if (request.getGratuityAmountInfo() != null)
        {
            // For example, a gratuity of "" throws NumberFormatException here, while the gift sale
            // builder would skip it.
            transaction.getCreditAddToBatch().setGratuityAmtInfo(new BigDecimal(request.getGratuityAmountInfo()));
        }
        return(transaction);
    }
    private PosRequestVer10Transaction setCreditReversalTransaction(HeartlandCreditReversalRequest request)
    {
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        transaction.setCreditReversal(new PosCreditReversalReqType());
        transaction.getCreditReversal().setBlock1(new CreditReversalReqBlock1Type());
        transaction.getCreditReversal().getBlock1().setAmt(new BigDecimal(request.getAmount()));
        // A reversal needs both the amount and the authorized amount as decimal text. Neither one
        // is optional.
        transaction.getCreditReversal().getBlock1().setAuthAmt(new BigDecimal(request.getAuthorizedAmount()));
        // The gateway transaction id names the transaction being reversed and is passed through
        // with no conversion.
        transaction.getCreditReversal().getBlock1().setGatewayTxnId(request.getGatewayTransactionID());
        return(transaction);
    }

    private PosRequestVer10Transaction setCreditTransactionEditTransaction(HeartlandCreditTransactionEditRequest request)
    {
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        transaction.setCreditTxnEdit(new PosCreditTxnEditReqType());
        // Transaction edit, like add to batch, sets its fields directly on the operation element,
        // with no Block1.
        transaction.getCreditTxnEdit().setGatewayTxnId(request.getGatewayTransactionID());
        transaction.getCreditTxnEdit().setAmt(new BigDecimal(request.getAmount()));
        // Same rule as add to batch: null skips the gratuity, and anything else must parse.
        if (request.getGratuityAmountInfo() != null)
        {
            transaction.getCreditTxnEdit().setGratuityAmtInfo(new BigDecimal(request.getGratuityAmountInfo()));
        }
        return(transaction);
    }
    private PosRequestVer10Transaction setCreditReturnTransaction(HeartlandCreditReturnRequest request)
    {
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        transaction.setCreditReturn(new PosCreditReturnReqType());
        transaction.getCreditReturn().setBlock1(new CreditReturnReqBlock1Type());
        transaction.getCreditReturn().getBlock1().setAmt(new BigDecimal(request.getAmount()));
        // The allow-duplicate text must be one of the BooleanType values.
        transaction.getCreditReturn().getBlock1().setAllowDup(BooleanType.fromString(request.getAllowDuplicate()));
        transaction.getCreditReturn().getBlock1().setCardData(new CardDataType());
        // Credit track data is its own object holding the value and a method attribute, unlike
        // gift card data, where track data is a plain string set directly.
        transaction.getCreditReturn().getBlock1().getCardData().setTrackData(new CardDataTypeTrackData());
        // The swipe value becomes the element's text content through set_value. The method
        // attribute is set separately on the next line.
        transaction.getCreditReturn().getBlock1().getCardData().getTrackData().set_value(request.getSwipeValue());
        // Return, authorize and swiped sale always mark the track data as swiped, whatever input
        // device supplied it.
        transaction.getCreditReturn().getBlock1().getCardData().getTrackData().setMethod(CardDataTypeTrackDataMethod.fromString("swipe"));
        return(transaction);
    }
    private PosRequestVer10Transaction setCreditAuthorizeTransaction(HeartlandCreditAuthorizeRequest request)
    {
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        transaction.setCreditAuth(new PosCreditAuthReqType());
        transaction.getCreditAuth().setBlock1(new CreditAuthReqBlock1Type());
        transaction.getCreditAuth().getBlock1().setAmt(new BigDecimal(request.getAmount()));
        // Authorization takes its allow-duplicate flag from the request, so it must be text that
        // BooleanType.fromString accepts.
        transaction.getCreditAuth().getBlock1().setAllowDup(BooleanType.fromString(request.getAllowDuplicate()));
        transaction.getCreditAuth().getBlock1().setCardData(new CardDataType());
        transaction.getCreditAuth().getBlock1().getCardData().setTrackData(new CardDataTypeTrackData());
        transaction.getCreditAuth().getBlock1().getCardData().getTrackData().set_value(request.getSwipeValue());
        // As in the return builder, the method attribute is fixed to swipe.
        transaction.getCreditAuth().getBlock1().getCardData().getTrackData().setMethod(CardDataTypeTrackDataMethod.fromString("swipe"));
        return(transaction);
    }
    private PosRequestVer10Transaction setCreditSaleManualTransaction(HeartlandCreditSaleRequest request)
    {
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        transaction.setCreditSale(new PosCreditSaleReqType());
        transaction.getCreditSale().setBlock1(new CreditSaleReqBlock1Type());
        transaction.getCreditSale().getBlock1().setAmt(new BigDecimal(request.getAmount()));
        // Both flags come from the request here, unlike the hand-built envelope, which always
        // sends Y for both.
        transaction.getCreditSale().getBlock1().setAllowDup(BooleanType.fromString(request.getAllowDuplicate()));
        transaction.getCreditSale().getBlock1().setAllowPartialAuth(BooleanType.fromString(request.getAllowPartialAuthorize()));
        // Only null skips the gratuity. An empty string reaches the BigDecimal constructor.
        if (request.getGratuityAmountInfo() != null)
        {
            transaction.getCreditSale().getBlock1().setGratuityAmtInfo(new BigDecimal(request.getGratuityAmountInfo()));
        }

        transaction.getCreditSale().getBlock1().setCardData(new CardDataType());
        // Manual entry takes the place of track data in the card data. This builder sets only one
        // of the two.
        transaction.getCreditSale().getBlock1().getCardData().setManualEntry(new CardDataTypeManualEntry());
        // The manual entry fields are copied as given, with no check that the card number, expiry
        // or CVV2 are present.
        transaction.getCreditSale().getBlock1().getCardData().getManualEntry().setCardNbr(request.getManualEntry().getCardNumber());
        transaction.getCreditSale().getBlock1().getCardData().getManualEntry().setExpMonth(request.getManualEntry().getExpireMonth());
        transaction.getCreditSale().getBlock1().getCardData().getManualEntry().setExpYear(request.getManualEntry().getExpireYear());
        // The card-present text goes through BooleanType.fromString, so it must be one of the
        // BooleanType values, like the allow-duplicate flag.
        transaction.getCreditSale().getBlock1().getCardData().getManualEntry().setCardPresent(BooleanType.fromString(request.getManualEntry().getCardPresent()));
        transaction.getCreditSale().getBlock1().getCardData().getManualEntry().setCVV2(request.getManualEntry().getCVV2());
        
        // Every card holder field is copied, including nulls. The card holder bean itself must not
        // be null.
        transaction.getCreditSale().getBlock1().setCardHolderData(new CardHolderDataType()); 
        // The card holder fields are mapped one to one. The only renamed one is
        // getCardHolderAddress, which maps to CardHolderAddr.
        transaction.getCreditSale().getBlock1().getCardHolderData().setCardHolderFirstName(request.getCardHolder().getCardHolderFirstName());
        transaction.getCreditSale().getBlock1().getCardHolderData().setCardHolderLastName(request.getCardHolder().getCardHolderLastName());
        transaction.getCreditSale().getBlock1().getCardHolderData().setCardHolderAddr(request.getCardHolder().getCardHolderAddress());
        transaction.getCreditSale().getBlock1().getCardHolderData().setCardHolderCity(request.getCardHolder().getCardHolderCity());
        transaction.getCreditSale().getBlock1().getCardHolderData().setCardHolderState(request.getCardHolder().getCardHolderState());
        transaction.getCreditSale().getBlock1().getCardHolderData().setCardHolderZip(request.getCardHolder().getCardHolderZip());
        transaction.getCreditSale().getBlock1().getCardHolderData().setCardHolderPhone(request.getCardHolder().getCardHolderPhone());
        transaction.getCreditSale().getBlock1().getCardHolderData().setCardHolderEmail(request.getCardHolder().getCardHolderEmail());
        
        return(transaction);
    }
    private PosRequestVer10Transaction setCreditSaleTransaction(HeartlandCreditSaleRequest request)
    {
        PosRequestVer10Transaction transaction = new PosRequestVer10Transaction();
        transaction.setCreditSale(new PosCreditSaleReqType());
        transaction.getCreditSale().setBlock1(new CreditSaleReqBlock1Type());
        // This builder parses the amount as a decimal, unlike the hand-built envelope, which
        // writes the amount text as it is.
        transaction.getCreditSale().getBlock1().setAmt(new BigDecimal(request.getAmount()));
        transaction.getCreditSale().getBlock1().setAllowDup(BooleanType.fromString(request.getAllowDuplicate()));
        transaction.getCreditSale().getBlock1().setAllowPartialAuth(BooleanType.fromString(request.getAllowPartialAuthorize()));
        if (request.getGratuityAmountInfo() != null)
        {
            transaction.getCreditSale().getBlock1().setGratuityAmtInfo(new BigDecimal(request.getGratuityAmountInfo()));
        }

        transaction.getCreditSale().getBlock1().setCardData(new CardDataType());
        transaction.getCreditSale().getBlock1().getCardData().setTrackData(new CardDataTypeTrackData());
        transaction.getCreditSale().getBlock1().getCardData().getTrackData().set_value(request.getSwipeValue());
        // The method attribute is fixed to swipe, matching the attribute written into the
        // hand-built envelope's TrackData.
        transaction.getCreditSale().getBlock1().getCardData().getTrackData().setMethod(CardDataTypeTrackDataMethod.fromString("swipe"));
        return(transaction);
    }

    /**
     * Every locator-based request shares this header mapping. ClerkID is copied even when null,
     * unlike the hand-built envelope, which writes an empty element.
     */
    private PosRequestVer10Header setPosRequestVer10Header(HeartlandRequest request)
    {
        // A new header object is created for each request, so no header object is shared between
        // two requests.
        PosRequestVer10Header header = new PosRequestVer10Header();
        // No escaping happens here, unlike buildCreditSaleRequest. The values are handed to the
        // gateway objects as they are.
        header.setLicenseId(request.getHeader().getLicenseID());
        header.setSiteId(request.getHeader().getSiteID());
        header.setDeviceId(request.getHeader().getDeviceID());
        header.setUserName(request.getHeader().getUsername());
        header.setPassword(request.getHeader().getPassword());
        header.setDeveloperID(request.getHeader().getDeveloperID());
        header.setVersionNbr(request.getHeader().getVersionNumber());
        header.setClerkID(request.getHeader().getClerkID());
        header.setSiteTrace(request.getHeader().getSiteTrace());
        return(header);
    }
    /**
     * Header and transaction are wrapped in the Ver1.0 element the gateway expects as the single
     * child of PosRequest.
     */
    private PosRequest setPosRequest(PosRequestVer10Header header, PosRequestVer10Transaction transaction)
    {
        // Every locator-based request passes through here, so each PosRequest has exactly one
        // Ver1.0 child holding one header and one transaction.
        PosRequest posRequest = new PosRequest();
        PosRequestVer10 ver10 = new PosRequestVer10();
        ver10.setHeader(header);
        ver10.setTransaction(transaction);
        // The request side stores the wrapper through setVer10, and every response mapping reads
        // its reply back through getVer10.
        posRequest.setVer10(ver10);
        return(posRequest);
    }

    /*
        Private Methods Responses To Transactions
    */

    private HeartlandGiftDeactivateResponse setHeartlandGiftDeactivateResponse(PosResponse response)
    {
        // A null Transaction means the gateway sent only a header, and the result then carries
        // header data only. When Transaction is present, the matching gift card element and every
        // amount converted with toString must be present, because none of them is null checked.
        if (response.getVer10().getTransaction() != null)
        {
            // The gift card response code is an int and is turned into text to fit the response
            // bean.
            return(new HeartlandGiftDeactivateResponse(setHeartlandResponseHeader(response),
                                                        Integer.toString(response.getVer10().getTransaction().getGiftCardDeactivate().getRspCode()),
                                                        response.getVer10().getTransaction().getGiftCardDeactivate().getRspText(),
                                                        response.getVer10().getTransaction().getGiftCardDeactivate().getAuthCode(),
                                                        response.getVer10().getTransaction().getGiftCardDeactivate().getRefundAmt().toString(),
                                                        response.getVer10().getTransaction().getGiftCardDeactivate().getPointsBalanceAmt().toString()));
        }
        else
        {
            // The header-only constructor leaves the deactivate fields at whatever that
            // constructor gives them.
            return(new HeartlandGiftDeactivateResponse(setHeartlandResponseHeader(response)));
        }
    }
    private HeartlandGiftReversalResponse setHeartlandGiftReversalResponse(PosResponse response)
    {
        if (response.getVer10().getTransaction() != null)
        {
            // Reversal maps only the code, text and auth code, so it has no amount to convert and
            // cannot fail on a missing amount.
            return(new HeartlandGiftReversalResponse(setHeartlandResponseHeader(response),
                                                        Integer.toString(response.getVer10().getTransaction().getGiftCardReversal().getRspCode()),
                                                        response.getVer10().getTransaction().getGiftCardReversal().getRspText(),
                                                        response.getVer10().getTransaction().getGiftCardReversal().getAuthCode()));
        }
        else
        {
            return(new HeartlandGiftReversalResponse(setHeartlandResponseHeader(response)));
        }
    }
    private HeartlandGiftSaleResponse setHeartlandGiftSaleResponse(PosResponse response)
    {
        if (response.getVer10().getTransaction() != null)
        {
            // For example, a RspCode of 0 becomes the text "0". Rewards and notes are passed on as
            // returned, without conversion.
            return(new HeartlandGiftSaleResponse(setHeartlandResponseHeader(response),
                                                        Integer.toString(response.getVer10().getTransaction().getGiftCardSale().getRspCode()),
                                                        response.getVer10().getTransaction().getGiftCardSale().getRspText(),
                                                        response.getVer10().getTransaction().getGiftCardSale().getAuthCode(),
                                                        response.getVer10().getTransaction().getGiftCardSale().getBalanceAmt().toString(),
                                                        response.getVer10().getTransaction().getGiftCardSale().getPointsBalanceAmt().toString(),
                                                        response.getVer10().getTransaction().getGiftCardSale().getRewards(),
                                                        response.getVer10().getTransaction().getGiftCardSale().getNotes()));
        }
        else
        {
            return(new HeartlandGiftSaleResponse(setHeartlandResponseHeader(response)));
        }
    }
    private HeartlandGiftBalanceResponse setHeartlandGiftBalanceResponse(PosResponse response)
    {
        if (response.getVer10().getTransaction() != null)
        {
            // The balance reply gives the constructor code, text, two amounts, rewards and notes.
            // There is no auth code position.
            return(new HeartlandGiftBalanceResponse(setHeartlandResponseHeader(response),
                                                        Integer.toString(response.getVer10().getTransaction().getGiftCardBalance().getRspCode()),
                                                        response.getVer10().getTransaction().getGiftCardBalance().getRspText(),
                                                        response.getVer10().getTransaction().getGiftCardBalance().getBalanceAmt().toString(),
                                                        response.getVer10().getTransaction().getGiftCardBalance().getPointsBalanceAmt().toString(),
                                                        response.getVer10().getTransaction().getGiftCardBalance().getRewards(),
                                                        response.getVer10().getTransaction().getGiftCardBalance().getNotes()));
        }
        else
        {
            return(new HeartlandGiftBalanceResponse(setHeartlandResponseHeader(response)));
        }
    }
    private HeartlandGiftAddValueResponse setHeartlandGiftAddValueResponse(PosResponse response)
    {
        if (response.getVer10().getTransaction() != null)
        {
            // The argument order matches the sale and activate mappings: header, code, text, auth
            // code, balance, points balance, rewards, notes.
            return(new HeartlandGiftAddValueResponse(setHeartlandResponseHeader(response),
                                                        Integer.toString(response.getVer10().getTransaction().getGiftCardAddValue().getRspCode()),
                                                        response.getVer10().getTransaction().getGiftCardAddValue().getRspText(),
                                                        response.getVer10().getTransaction().getGiftCardAddValue().getAuthCode(),
                                                        response.getVer10().getTransaction().getGiftCardAddValue().getBalanceAmt().toString(),
                                                        response.getVer10().getTransaction().getGiftCardAddValue().getPointsBalanceAmt().toString(),
                                                        response.getVer10().getTransaction().getGiftCardAddValue().getRewards(),
                                                        response.getVer10().getTransaction().getGiftCardAddValue().getNotes()));
        }
        else
        {
            return(new HeartlandGiftAddValueResponse(setHeartlandResponseHeader(response)));
        }
    }

    private HeartlandGiftActivateResponse setHeartlandGiftActivateResponse(PosResponse response)
    {
        if (response.getVer10().getTransaction() != null)
        {
            // The activate reply is mapped in the same order and with the same toString
            // conversions as add value.
            return(new HeartlandGiftActivateResponse(setHeartlandResponseHeader(response),
                                                        Integer.toString(response.getVer10().getTransaction().getGiftCardActivate().getRspCode()),
                                                        response.getVer10().getTransaction().getGiftCardActivate().getRspText(),
                                                        response.getVer10().getTransaction().getGiftCardActivate().getAuthCode(),
                                                        response.getVer10().getTransaction().getGiftCardActivate().getBalanceAmt().toString(),
                                                        response.getVer10().getTransaction().getGiftCardActivate().getPointsBalanceAmt().toString(),
                                                        response.getVer10().getTransaction().getGiftCardActivate().getRewards(),
                                                        response.getVer10().getTransaction().getGiftCardActivate().getNotes()));
        }
        else
        {
            return(new HeartlandGiftActivateResponse(setHeartlandResponseHeader(response)));
        }
    }

    private HeartlandBatchSummaryResponse setHeartlandBatchSummaryResponse(PosResponse response)
    {
        // The summary element is checked too, so a Transaction without a batch summary falls back
        // to a header-only result.
        if (response.getVer10().getTransaction() != null && response.getVer10().getTransaction().getReportBatchSummary() != null)
        {
            // The Details array is used without a null check, so a summary must carry one. An
            // empty array gives an empty list.
            PosReportBatchSummaryRspTypeDetails[] details = response.getVer10().getTransaction().getReportBatchSummary().getDetails();
            List<BatchSummaryDetail> summaryDetails = new ArrayList<BatchSummaryDetail>();
            // The loop keeps the gateway's detail order, so list index i matches details[i]. A
            // report with three detail rows gives a three-element list.
            for (int i = 0; i < details.length; i++)
            {
                // Each detail's amounts are converted with toString, so every amount in a detail
                // must be present.
                summaryDetails.add(new BatchSummaryDetail(details[i].getCardType(),
                                                     details[i].getCreditCnt(),
                                                     details[i].getCreditAmt().toString(),
                                                     details[i].getDebitCnt(),
                                                     details[i].getDebitAmt().toString(),
                                                     details[i].getSaleCnt(),
                                                     details[i].getSaleAmt().toString(),
                                                     details[i].getReturnCnt(),
                                                     details[i].getReturnAmt().toString(),
                                                     details[i].getTotalCnt(),
                                                     details[i].getTotalAmt().toString(),
                                                     details[i].getTotalGratuityAmtInfo().toString()));
            }
            // The batch values come from the summary's own Header element, not from the response
            // header. Its amounts are converted with toString, so each one must be present.
            return(new HeartlandBatchSummaryResponse(setHeartlandResponseHeader(response),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getSiteId(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getMerchName(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getDeviceId(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getBatchId(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getBatchStatus(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getBatchSeqNbr(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getOpenUtcDT(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getOpenTxnId(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getCreditCnt(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getCreditAmt().toString(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getDebitCnt(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getDebitAmt().toString(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getSaleCnt(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getSaleAmt().toString(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getReturnCnt(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getReturnAmt().toString(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getTotalCnt(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getTotalAmt().toString(),
                                                           response.getVer10().getTransaction().getReportBatchSummary().getHeader().getTotalGratuityAmtInfo().toString(),
                                                           summaryDetails));
        }
        else
        {
            // A reply with a Transaction but no ReportBatchSummary ends here with a header-only
            // summary.
            return(new HeartlandBatchSummaryResponse(setHeartlandResponseHeader(response)));
        }
    }

    private HeartlandBatchCloseResponse setHeartlandBatchCloseResponse(PosResponse response)
    {
        // With a Transaction present, the BatchClose element and its total amount must be present.
        if (response.getVer10().getTransaction() != null)
        {
            // BatchId, TxnCnt and BatchSeqNbr are passed on as returned. Only TotalAmt is
            // converted to text.
            return(new HeartlandBatchCloseResponse(setHeartlandResponseHeader(response),
                                                        response.getVer10().getTransaction().getBatchClose().getBatchId(),
                                                        response.getVer10().getTransaction().getBatchClose().getTxnCnt(),
                                                        response.getVer10().getTransaction().getBatchClose().getTotalAmt().toString(),
                                                        response.getVer10().getTransaction().getBatchClose().getBatchSeqNbr()));
        }
        else
        {
            return(new HeartlandBatchCloseResponse(setHeartlandResponseHeader(response)));
        }
    }

    private HeartlandCreditAddToBatchResponse setHeartlandCreditAddToBatchResponse(PosResponse response)
    {
        // Add to batch returns only header data. Its outcome is read from the gateway code and
        // message.
        return(new HeartlandCreditAddToBatchResponse(setHeartlandResponseHeader(response)));
    }

    private HeartlandCreditTransactionEditResponse setHeartlandCreditTransactionEditResponse(PosResponse response)
    {
        // Transaction edit, like add to batch and return, returns only header data.
        return(new HeartlandCreditTransactionEditResponse(setHeartlandResponseHeader(response)));
    }

    private HeartlandCreditSaleResponse setHeartlandCreditSaleResponse(PosResponse response)
    {
        // Only the Transaction element is checked. When it is present, its CreditSale element must
        // be too, because getCreditSale's result is used directly.
        if (response.getVer10().getTransaction() != null)
        {
            // Concatenating AuthAmt with an empty string turns a missing amount into the text
            // "null" where toString would throw. The other fields are passed as the gateway
            // returned them.
            return(new HeartlandCreditSaleResponse(setHeartlandResponseHeader(response),
                                                        response.getVer10().getTransaction().getCreditSale().getRspCode(),
                                                        response.getVer10().getTransaction().getCreditSale().getRspText(),
                                                        response.getVer10().getTransaction().getCreditSale().getAuthCode(),
                                                        response.getVer10().getTransaction().getCreditSale().getAVSRsltCode(),
                                                        response.getVer10().getTransaction().getCreditSale().getRefNbr(),
                                                        response.getVer10().getTransaction().getCreditSale().getCardType(),
                                                        response.getVer10().getTransaction().getCreditSale().getAVSRsltText(),
                                                        response.getVer10().getTransaction().getCreditSale().getAuthAmt()+""));
        }
        else
        {
            // Without a Transaction element, the sale result holds only header data, as in the
            // gift card mappings.
            return(new HeartlandCreditSaleResponse(setHeartlandResponseHeader(response)));
        }
    }
    private HeartlandCreditReversalResponse setHeartlandCreditReversalResponse(PosResponse response)
    {
        if (response.getVer10().getTransaction() != null)
        {
            // The reversal reply has no amount among its mapped fields, so nothing here converts a
            // value with toString.
            return(new HeartlandCreditReversalResponse(setHeartlandResponseHeader(response),
                                                        response.getVer10().getTransaction().getCreditReversal().getRspCode(),
                                                        response.getVer10().getTransaction().getCreditReversal().getRspText(),
                                                        response.getVer10().getTransaction().getCreditReversal().getAuthCode(),
                                                        response.getVer10().getTransaction().getCreditReversal().getAVSRsltCode(),
                                                        response.getVer10().getTransaction().getCreditReversal().getRefNbr(),
                                                        response.getVer10().getTransaction().getCreditReversal().getCardType(),
                                                        response.getVer10().getTransaction().getCreditReversal().getAVSRsltText()));
        }
        else
        {
            return(new HeartlandCreditReversalResponse(setHeartlandResponseHeader(response)));
        }
    }
    private HeartlandCreditReturnResponse setHeartlandCreditReturnResponse(PosResponse response)
    {
        // Return reads nothing from the Transaction element. Only header data is returned.
        return(new HeartlandCreditReturnResponse(setHeartlandResponseHeader(response)));
    }
    private HeartlandCreditAuthorizeResponse setHeartlandCreditAuthorizeResponse(PosResponse response)
    {
        if (response.getVer10().getTransaction() != null)
        {
            // When a Transaction is present, its CreditAuth element must be too. Its seven fields
            // are passed as returned.
            return(new HeartlandCreditAuthorizeResponse(setHeartlandResponseHeader(response),
                                                        response.getVer10().getTransaction().getCreditAuth().getRspCode(),
                                                        response.getVer10().getTransaction().getCreditAuth().getRspText(),
                                                        response.getVer10().getTransaction().getCreditAuth().getAuthCode(),
                                                        response.getVer10().getTransaction().getCreditAuth().getAVSRsltCode(),
                                                        response.getVer10().getTransaction().getCreditAuth().getRefNbr(),
                                                        response.getVer10().getTransaction().getCreditAuth().getCardType(),
                                                        response.getVer10().getTransaction().getCreditAuth().getAVSRsltText()));
        }
        else
        {
            return(new HeartlandCreditAuthorizeResponse(setHeartlandResponseHeader(response)));
        }
    }
    /**
     * The eight header values are passed by position, so their order must match the
     * HeartlandResponseHeader constructor: license, site, device, gateway transaction id, gateway
     * code, gateway message, site trace and RspDT.
     */
    private HeartlandResponseHeader setHeartlandResponseHeader(PosResponse response)
    {
        // Every locator-based response builds its header here, so the reply must carry a Ver1.0
        // element with a header even when there is no Transaction.
        return(new HeartlandResponseHeader(
            response.getVer10().getHeader().getLicenseId(),
            response.getVer10().getHeader().getSiteId(),
            response.getVer10().getHeader().getDeviceId(),
            response.getVer10().getHeader().getGatewayTxnId(),
            response.getVer10().getHeader().getGatewayRspCode(),
            response.getVer10().getHeader().getGatewayRspMsg(),
            response.getVer10().getHeader().getSiteTrace(),
            response.getVer10().getHeader().getRspDT()));
    }

}
