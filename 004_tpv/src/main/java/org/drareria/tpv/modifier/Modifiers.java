package org.drareria.tpv.modifier;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.drareria.hibernate.Customer;
import org.drareria.hibernate.CustomerGroup;
import org.drareria.hibernate.Product;
import org.drareria.hibernate.TicketLine;
import org.drareria.hibernate.User;
import org.drareria.scripting.ScriptEngine;
import org.drareria.scripting.ScriptException;
import org.drareria.scripting.ScriptFactory;
import org.drareria.tpv.util.CronExpression;
import org.drareria.tpv.util.ResourceLoader;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Modifiers {

	private int activeMask;

	private List<Modifier> mMod = new ArrayList<Modifier>();
	private List<String> functions;

	private int globalMask;
	private int defaultUserMask;
	private int defaultCustomerMask;
	private int defaultProductMask;

	private User m_Usr;
	private int userMask;

	private int gastroMask;
	private int retailMask;

	/**
	 * This must be set at declaration, because the constructor parses the XML and
	 * setCronExpression already resolves "Timer." names through it.
	 */
	private ModifierTimers m_timers = new ModifierTimers();

	private static SAXParser m_sp = null;

	private class Modifier {

		private Integer Id;
		private String name;
		private String displayName;
		private Integer mask;
		private String function;
		private Integer excludeMask;
		private String cronExpression;

		public Integer getId() {
			return Id;
		}

		public void setId(Integer Id) {
			this.Id = Id;
		}

		public String getName() {
			return name;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDisplayName() {
			return displayName;
		}

		public Integer getMask() {
			return mask;
		}

		public void setMask(Integer mask) {
			this.mask = mask;
		}

		public String getFunction() {
			return function;
		}

		public void setFunction(String function) {
			this.function = function;
		}

		public Integer getExcludeMask() {
			return excludeMask;
		}

		public void setExcludeMask(Integer mask) {
			this.excludeMask = mask;
		}

		private String getCronExpression() {
			return cronExpression;
		}

		private void setCronExpression(String timerExpression) {
			// An empty cron attribute becomes null, which means the modifier has no timer
			// restriction.
			if (timerExpression != null && !timerExpression.isEmpty()) {
				String ex;
				// Names starting with "Timer." are resolved through the modifier timers
				if (timerExpression.startsWith("Timer.")) {
					ex = m_timers.getCronExpression(timerExpression);
				} else {
					ex = timerExpression;
				}
				cronExpression = ex;
			} else {
				cronExpression = null;
			}
		}
	}

	public Modifiers() {
		readModifiers("Ticket.Modifiers");
	}

	public Modifiers(User oUser) {
		this();
		m_Usr = oUser;
		// User modifiers are stored as forbidden bits. The inverted value keeps only allowed bits
		// when ANDed, e.g. user modifiers 0b0100 give a mask that clears bit 2 only.
		userMask = ~m_Usr.getModifiers();
	}

	public void setUser(User oUser) {
		m_Usr = oUser;
		userMask = ~m_Usr.getModifiers();
	}

	public HashMap<Integer, String> getModifierMap() {
		HashMap<Integer, String> modMap = new HashMap<Integer, String>();
		Iterator<Modifier> i = mMod.iterator();
		while (i.hasNext()) {
			Modifier mod = i.next();
			modMap.put(mod.getId(), mod.getName());
		}
		return modMap;
	}

	public String[] getModifierNames() {
		String[] names = new String[mMod.size()];
		for (int i = 0; i < mMod.size(); i++) {
			names[i] = mMod.get(i).getName();
		}
		return names;
	}

	public int indicesToMask(int[] indices) {
		int mask = 0;
		for (int i = 0; i < indices.length; i++) {
			// Indices are positions in mMod, not ids. Each chosen modifier's id is its bit number,
			// so id 3 adds 8. Indices should be distinct, since a repeated index adds its bit
			// again.
			mask += Math.pow(2, mMod.get(indices[i]).getId().intValue());
		}
		return mask;
	}

	public int[] getModifierIndices(int mask) {
		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < mMod.size(); i++) {
			if ((mMod.get(i).getMask().intValue() & mask) > 0) {
				indices.add(i);
			}
		}
		int[] indexArray = new int[indices.size()];
		for (int i = 0; i < indices.size(); i++) {
			indexArray[i] = indices.get(i).intValue();
		}
		return indexArray;
	}

	public int setActive(int mask) {
		for (int i = 0; i < mMod.size(); i++) {
			if ((mMod.get(i).getMask().intValue() & mask) > 0) {
				// x ^ (x & e) clears the bits of e in x. Each modifier being switched on first
				// drops the modifiers it excludes from what is already active.
				activeMask = activeMask
						^ (activeMask & mMod.get(i).getExcludeMask().intValue());
			}
		}
		activeMask = activeMask | mask;
		// Exclusions and timers are checked on the requested bits only, so modifiers already
		// active are not re-checked here.
		activeMask = activeMask ^ (activeMask & getExcluded(mask));
		activeMask = activeMask ^ (activeMask & getTimerExcluded(mask));
		return activeMask;
	}

	public int set(int oMask, int mask) {
		int oldMask = oMask;
		for (int i = 0; i < mMod.size(); i++) {
			if ((mMod.get(i).getMask().intValue() & mask) > 0) {
				oldMask = oldMask
						^ (oldMask & mMod.get(i).getExcludeMask().intValue());
			}
		}
		oldMask = oldMask | mask;
		// Unlike setActive, exclusions and timers are checked on the whole resulting mask.
		oldMask = oldMask ^ (oldMask & getExcluded(oldMask));
		oldMask = oldMask ^ (oldMask & getTimerExcluded(oldMask));
		return oldMask;
	}

	public int unsetActive(int mask) {
		activeMask = activeMask ^ (activeMask & mask);
		return activeMask;
	}

	public void resetActive() {
		activeMask = 0;
	}

	public int unset(int oldMask, int mask) {
		return oldMask ^ (oldMask & mask);
	}

	public int toggleActive(int mask) {
		// Bits set in both are cleared and the rest of mask is switched on through set. The result
		// is returned only, and activeMask itself is left unchanged.
		int m = unset(activeMask, activeMask & mask);
		return set(m, ~activeMask & mask);
	}

	public int toggle(int oldMask, int mask) {
		int m = unset(oldMask, oldMask & mask);
		return set(m, ~oldMask & mask);
	}

	public int _getMask() {
		return activeMask;
	}

	public String getDisplayNames(int mask) {
		String list = "";
		for (int i = 0; i < mMod.size(); i++) {
			if ((mMod.get(i).getMask().intValue() & mask) > 0) {
				list = list + mMod.get(i).getDisplayName();
			}
		}
		return list;
	}

	public String getDisplayNames(TicketLine oLine) {
		return getDisplayNames(oLine.getModifiers());
	}

	public int getDefaultUserMask() {
		return defaultUserMask;
	}

	public int getDefaultCustomerMask() {
		return defaultCustomerMask;
	}

	public int getDefaultProductMask() {
		return defaultProductMask;
	}

	public int getRetailMask() {
		return retailMask;
	}

	public int getGastroMask() {
		return gastroMask;
	}

	private List<String> getActions(int actMask) {
		functions = new ArrayList<String>();
		for (int i = 0; i < mMod.size(); i++) {
			if ((mMod.get(i).getMask().intValue() & actMask) > 0
					&& !mMod.get(i).getFunction().isEmpty()) {
				functions.add(mMod.get(i).getFunction());
			}
		}
		return Collections.unmodifiableList(functions);
	}

	public void modifyTicketline(TicketLine oTicketline) {
		TicketLine modLine = oTicketline;
		int actMask = evaluateMask(oTicketline);
		// The evaluated mask is stored on the line before any modifier function runs.
		modLine.setModifiers(actMask);
		List<String> functionCalls = getActions(actMask);
		ModifierFunctions modFunc = new ModifierFunctions(modLine, m_timers);
		modFunc.resetTicketline();
		Iterator<String> itr = functionCalls.iterator();
		while (itr.hasNext()) {
			// Each function is evaluated as a BeanShell call on modfuncs, e.g. "discount(10)"
			// becomes "modfuncs.discount(10)". A script error is logged and the remaining
			// functions still run.
			String function = "modfuncs." + itr.next();
			try {
				ScriptEngine script = ScriptFactory
						.getScriptEngine("beanshell");
				script.put("modfuncs", modFunc);
				modLine = (TicketLine) script.eval(function);
			} catch (ScriptException e) {
				Logger.getLogger(this.getClass().getName())
						.log(Level.WARN,
								"Error while parsing Ticket.Modifiers: "
										+ e.getMessage());
			}
		}
	}

	private int getProductMask(Product prod) {
		// TODO: Should we evaluate Product categories as well?
		if (prod == null) {
			// With no product every bit is allowed, so the AND keeps the mask unchanged.
			return 0xFFFFFFFF;
		}
		// Product modifiers are forbidden bits and are inverted like the user mask.
		return ~prod.getModifiers();
	}

	private int getActProductMask(Product prod) {
		// TODO: Should we evaluate Product categories as well?
		if (prod == null) {
			// With no product no modifier is forced on.
			return 0;
		}
		return prod.getActMod();
	}

	public static int getCustomerMask(TicketLine line) {
		Customer customer = line.getParent().getCustomer();
		// Customer modifiers are returned as stored, not inverted. The line must have a parent
		// ticket.
		return customer == null ? 0 : customer.getModifiers();
	}

	public static int getCustomerGroupMask(TicketLine line) {
		Customer customer = line.getParent().getCustomer();
		if (customer == null) {
			return 0;
		}
		CustomerGroup cgroup = customer.getGroup();
		return cgroup != null ? cgroup.getModifiers() : 0;
	}

	private int getExcluded(int mask) {
		int excluded = 0;
		for (int i = 0; i < mMod.size(); i++) {
			int m = mMod.get(i).getMask().intValue();
			// A modifier whose mask equals the whole tested mask adds no exclusions. A modifier
			// tested alone therefore never excludes itself or others.
			if ((m & mask) > 0 & m != mask) {
				excluded = excluded | mMod.get(i).getExcludeMask().intValue();
			}
		}
		return excluded;
	}

	/**
	 * Evaluate modifier's cron timer
	 * 
	 * @param mask modifiers to check
	 * @return mask of the given modifiers whose timer is currently not active
	 */
	private int getTimerExcluded(int mask) {
		int excluded = 0;
		for (int i = 0; i < mMod.size(); i++) {
			int m = mMod.get(i).getMask().intValue();
			if ((m & mask) > 0) {
				String timecode = mMod.get(i).getCronExpression();
				if (timecode != null) {
					if (!isInInterval(timecode)) {
						excluded = excluded | m;
					}
				}
			}
		}
		return excluded;
	}

	private int evaluateMask(TicketLine oLine) {
		// Read masks from product line
		int mask = oLine.getModifiers();
		Product prod = oLine.getProduct();
		// Add active mask
		int actMask = set(mask, activeMask);
		// clean out modifiers that are not allowed with this user
		actMask = actMask & userMask & getProductMask(prod);
		// Enable modifiers that are active on this product
		actMask = set(actMask, getActProductMask(prod));
		// Apply global masks set
		actMask = set(actMask, globalMask);
		// Clean again user and product masks from global setting
		actMask = actMask & userMask & getProductMask(prod);
		return actMask;
	}

	private void readModifiers(String resourceKey) {
		String xmlResource = getResourceAsXML(resourceKey);
		if (xmlResource != null) {
			try {
				// One parser is shared by all instances. SAXParser is not thread-safe, so
				// instances must not be constructed concurrently.
				if (m_sp == null) {
					// No pool of parsers
					SAXParserFactory spf = SAXParserFactory.newInstance();
					// External entities are off, so the modifiers XML cannot pull in outside files
					// or URLs.
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					m_sp = spf.newSAXParser();
				}

				// The handler appends to mMod in document order. That order fixes the indices used
				// by getModifierNames, indicesToMask and getModifierIndices.
				m_sp.parse(new InputSource(new StringReader(xmlResource)),
						new ModHandler());
			} catch (ParserConfigurationException e) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARN,
						"xml analyze error: " + e.getMessage());
			} catch (SAXException e) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARN,
						"xml analyze error: " + e.getMessage());
			} catch (IOException e) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARN,
						"xml read error" + e.getMessage());
			} catch (Exception e) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARN,
						"Unhandled Exception: " + e.getMessage());
			}
		}
	}

	private String getResourceAsXML(String resourceName) {
		try {
			return ResourceLoader.get(resourceName).getText();
		} catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.WARN,
					"Missing template: " + resourceName);
			return null;
		}
	}

	/**
	 * Checks whether the current time matches any of the given cron
	 * expressions.
	 * 
	 * @param timecode cron expressions separated by ';'
	 * @return true if the current time satisfies at least one expression
	 */
	private boolean isInInterval(String timecode) {
		boolean ret = false;
		// Every part is parsed again on each call and checked against the current time. An
		// unparsable part counts as not satisfied, so a modifier whose parts all fail is always
		// timer-excluded.
		if (!timecode.isEmpty()) {
			String[] cron_exp = timecode.split(";");
			for (String exp : cron_exp) {
				try {
					CronExpression cron = new CronExpression(exp);
					if (cron.isSatisfiedBy(new Date())) {
						ret = true;
					}
				} catch (ParseException ex) {
					Logger.getLogger(this.getClass().getName()).log(
							Level.WARN,
							"Could not parse timecode: " + timecode);
				} catch (UnsupportedOperationException ex) {
					// Cron expression is not supported
					Logger.getLogger(this.getClass().getName()).log(
							Level.WARN,
							"timecode expression not supported: " + timecode
									+ ", " + ex.getMessage());
				}
			}
		}
		return ret;
	}

	private class ModHandler extends DefaultHandler {
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws org.xml.sax.SAXException {

			if ("modifier".equals(qName)) {
				// Create new modifier object
				int id;
				try {
					// A missing or non-numeric id becomes 0, because Integer.valueOf(null) also
					// throws NumberFormatException.
					id = Integer.valueOf(attributes.getValue("id"));
				} catch (NumberFormatException e) {
					id = 0;
				}
				Modifier oMod = new Modifier();
				oMod.setId(id);
				oMod.setName(attributes.getValue("name"));
				oMod.setDisplayName(attributes.getValue("display"));
				oMod.setFunction(attributes.getValue("function"));
				oMod.setCronExpression(attributes.getValue("cron"));
				try {
					// With mask 0 the modifier never matches any mask test.
					oMod.setMask(Integer.valueOf(attributes.getValue("mask")));
				} catch (NumberFormatException e) {
					oMod.setMask(0);
				}
				try {
					oMod.setExcludeMask(Integer.valueOf(attributes
							.getValue("exclude")));
				} catch (NumberFormatException e) {
					// A missing exclude attribute excludes nothing.
					oMod.setExcludeMask(0);
				}
				mMod.add(oMod);
			} else if ("globalMask".equals(qName)) {
				try {
					globalMask = Integer.valueOf(attributes.getValue("value"));
				} catch (NumberFormatException e) {
					globalMask = 0;
				}
			} else if ("defaultUserMask".equals(qName)) {
				try {
					// This is stored inverted like userMask. A missing value allows every bit.
					defaultUserMask = ~Integer.valueOf(attributes
							.getValue("value"));
				} catch (NumberFormatException e) {
					defaultUserMask = 0xFFFFFFFF;
				}
			} else if ("defaultProductMask".equals(qName)) {
				try {
					defaultProductMask = ~Integer.valueOf(attributes
							.getValue("value"));
				} catch (NumberFormatException e) {
					defaultProductMask = 0xFFFFFFFF;
				}
			} else if ("gastroMask".equals(qName)) {
				try {
					gastroMask = Integer.valueOf(attributes.getValue("value"));
				} catch (NumberFormatException e) {
					gastroMask = 0;
				}
			} else if ("retailMask".equals(qName)) {
				try {
					retailMask = Integer.valueOf(attributes.getValue("value"));
				} catch (NumberFormatException e) {
					retailMask = 0;
				}
			}
		}
	}
}
