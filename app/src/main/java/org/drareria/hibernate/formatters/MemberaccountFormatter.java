package org.drareria.hibernate.formatters;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.drareria.format.Formats;
import org.drareria.hibernate.Customer;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.resources.AppLocal;

/**
 * a formatter for a JSON string with the data needed to print
 * member account details
 *
 */
public class MemberaccountFormatter {

	private List<Memberaccount> m_accountRecords = new ArrayList<Memberaccount>();
	/**
	 * Holds the last record parsed and is used only as a loop variable.
	 */
	private Memberaccount m_record;
	/**
	 * Constructor
	 *
	 * @param 	jsonDataString JSON array of account records
	 */
	public MemberaccountFormatter(String jsonDataString) {
		// Malformed JSON is only logged. Records parsed before the error are kept, so the list may
		// be partial or empty but is never null.
		try {
			JSONArray reclist = new JSONArray(jsonDataString);
			for(int i = 0; i < reclist.length(); i++)     {
				m_record = new Memberaccount(reclist.getJSONObject(i));
				m_accountRecords.add(m_record);
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	public List<Memberaccount> getAccountRecords(){
		return m_accountRecords;
	}

	public class Memberaccount {
		private String customer_id;
		private Double amount;
		private Double balance;
		private Date created_at;
		private Date updated_at;
		private String trans_type;
		private String transaction_id;
		private Customer customer;


		public Memberaccount(JSONObject jRecord) {
			// Fields are read in this order, and a failure stops at that point, leaving the rest
			// null. The record is still created and added.
			try {
				this.amount = jRecord.getDouble("amount");
				this.balance = jRecord.getDouble("balance");
				// Dates must match this pattern, including a numeric zone offset such as +0100.
				// Otherwise a ParseException skips the remaining fields.
				this.created_at = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z").parse(jRecord.getString("created_at"));
				this.updated_at = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z").parse(jRecord.getString("updated_at"));
				this.customer_id = jRecord.getString("customer_id");
				this.trans_type = jRecord.getString("trans_type");
				this.transaction_id = jRecord.getString("transaction_id");
			} catch (ParseException ex) {
				ex.printStackTrace();
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			// This runs even after a parse failure, so the lookup may receive a null customer_id.
			customer = HibDAOFactory.getCustomerDAO().get(this.customer_id);
		}

		/**
		 * @return amount
		 */
		public Double getAmount() {
			return amount;
		}

		/**
		 * @return amount (currency)
		 */
		public String printAmount() {
			return Formats.CURRENCY.formatValue(this.amount);
		}

		/**
		 * Getter for Balance
		 *
		 * @return balance
		 */
		public Double getBalance() {
			return balance;
		}

		/**
		 * @return balance (currency)
		 */
		public String printBalance() {
			return Formats.CURRENCY.formatValue(this.balance);
		}

		/**
		 * @return date created at
		 */
		public Date getCreated_at() {
			return created_at;
		}

		/**
		 * @return date and time created at
		 */
		public String printCreated_at() {
			return Formats.DATE.formatValue(this.created_at)+ " " + Formats.HOURMIN.formatValue(this.created_at);
		}

		/**
		 * @return customer's ID
		 */
		public String getCustomer_id() {
			return customer_id;
		}

		/**
		 * @return transaction type
		 */
		public String getTrans_type() {
			// trans_type is a key into the localized strings, not display text.
			return AppLocal.getInstance().getIntString(this.trans_type);
		}

		/**
		 * @return transaction's ID
		 */
		public String getTransaction_id() {
			return transaction_id;
		}

		/**
		 * @return date updated at
		 */
		public Date getUpdated_at() {
			return updated_at;
		}

		/**
		 * @return date and time updated at
		 */
		public String printUpdated_at() {
			return Formats.DATE.formatValue(this.updated_at)+ " " +Formats.HOURMIN.formatValue(this.updated_at);
		}

		/**
		 * @return Customer formatter
		 */
		public CustomerFormatter getCustomer() {
			// A new wrapper is made on each call. If no customer was found, its string getters
			// return null.
			return new CustomerFormatter(customer);
		}
	}
}
