/*
 * String codes placed under the "return_code" key of the web service's JSON responses, so clients
 * compare against these exact values. Constants in an interface are implicitly public static
 * final, so any class can refer to them as ReturnCode.NAME.
 */
package org.drareria.webservice.resources;

public interface ReturnCode {
    /**
     * List of return codes for web service actions.
     */

    public final static String OK
            = "ok";
    public final static String NO_TEMPLATE_ERROR
            = "no_template";
    public final static String INVALID_TEMPLATE_ERROR
            = "invalid_template_name";
    public final static String UNKNOWN_ERROR
            = "cannot_print_ticket";
    public final static String LOGGED_ERROR
            = "cannot_print_ticket_view_log";
    public final static String NO_TICKET_ERROR
            = "ticket_not_found_by_print_server";
    public final static String SCRIPT_ERROR
            = "error_in_script_view_log";
    public final static String TICKET_PRINTER_ERROR
            = "ticket_printer_error";
    public final static String CAST_ERROR
            = "class_cast_error";
    public final static String EVENT_ERROR
            = "event_error";
    public final static String EMPTY_STRING_ERROR
            = "empty_string_error";
    /**
     * Set by the signature resource when signing or reading certificates throws a
     * GeneralSecurityException, and by the certificate endpoint when the request body is null.
     */
    public static final String CERTIFICATE_ERROR
            = "certificate_error";
    public final static String NO_INPUT_STRING
            = "no_input_string";

}
