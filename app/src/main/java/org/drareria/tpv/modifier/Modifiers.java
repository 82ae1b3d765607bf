/*
 * Loads modifier definitions from the "Ticket.Modifiers" XML resource into a list of bitmask
 * entries and combines them into per-ticket-line modifier masks. The constructor parses the
 * resource with a SAX handler that fills the modifier list and the global and default masks, then
 * caches taxes by visible id in a static map that all instances share. set, unset and toggle add
 * or clear bits and drop any modifier that another excludes or whose cron schedule does not match
 * the line's date. modifyTicketline uses evaluateMask to layer the line, active, product and
 * global masks, limited by user and product restrictions, and stores the result on the line. It
 * then runs each selected modifier's function through a beanshell engine against one shared
 * ModifierFunctions object.
 */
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
import org.drareria.gui.forms.UserView;
import org.drareria.hibernate.Customer;
import org.drareria.hibernate.CustomerGroup;
import org.drareria.hibernate.HibDAOFactory;
import org.drareria.hibernate.Product;
import org.drareria.hibernate.Tax;
import org.drareria.hibernate.TicketLine;
import org.drareria.hibernate.User;
import org.drareria.scripting.ScriptEngine;
import org.drareria.scripting.ScriptException;
import org.drareria.scripting.ScriptFactory;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.util.CronExpression;
import org.drareria.tpv.util.ResourceLoader;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Modifiers {
    /**
     * Session-wide set of switched-on modifiers; setActive, unsetActive and resetActive write it,
     * while toggleActive only reads it and returns a new value.
     */
    private int activeMask;
    /**
     * Definitions in XML document order; the indices used by getModifierNames, indicesToMask and
     * getModifierIndices are positions in this list.
     */
    private List<Modifier> mMod = new ArrayList<>();
    private List<String> functions;
    private int globalMask;
    private int defaultUserMask;
    private int defaultCustomerMask;
    private int defaultCustomerGroupMask;
    private int defaultProductMask;
    private int defaultProductExcludeMask;
    private User m_Usr;
    /**
     * Complement of the user's modifier bits, so bits set on the user are the ones removed; it
     * stays 0 until a user is given, which makes evaluateMask return 0.
     */
    private int userMask;
    private int gastroMask;
    private int retailMask;
    private ModifierTimers m_timers = new ModifierTimers();
    /**
     * Created once and reused by every instance's readModifiers.
     */
    private static SAXParser m_sp = null;
    private static Modifiers instance;
    /**
     * Static, so each constructor refills the same map, overwriting entries that share a visible
     * id.
     */
    private static HashMap<Integer, Tax> m_taxes = new HashMap<>();

    public Modifiers() {
	readModifiers("Ticket.Modifiers");

	List<Tax> taxes = HibDAOFactory.getTaxDAO().list();
	for (Tax t : taxes) {
	    m_taxes.put(t.getVisibleId(), t);
	}
    }

    public Modifiers(UserView oUser) {
	this();
	m_Usr = oUser.getUser();
	// For example, user modifiers 0b100 give a mask with every bit set except bit 2.
	userMask = ~m_Usr.getModifiers();
    }

    public Modifiers(User oUser) {
	this();
	m_Usr = oUser;
	userMask = ~m_Usr.getModifiers();
    }

    public void setUser(User oUser) {
	m_Usr = oUser;
	userMask = ~m_Usr.getModifiers();
    }

    /**
     * Lazily built without a user, so userMask stays 0 until setUser is called.
     */
    public static Modifiers getInstance() {
	if (instance == null) {
	    instance = new Modifiers();
	}

	return instance;
    }

    public HashMap<Integer, String> getModifierMap() {
	HashMap<Integer, String> modMap = new HashMap<Integer, String>();
	Iterator<Modifier> i = mMod.iterator();
	while (i.hasNext()) {
	    Modifier mod = i.next();
	    // A repeated id keeps the last name read.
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

    // Convert a list of modifier indices into it's corresponding bitmask
    public int indicesToMask(int[] indices) {
	int mask = 0;

	for (int i = 0; i < indices.length; i++) {
	    mask += Math.pow(2, mMod.get(indices[i]).getId());
	}

	return mask;
    }

    /**
     * Returns positions in mMod whose mask shares at least one bit with the argument.
     */
    public int[] getModifierIndices(int mask) {
	List<Integer> indices = new ArrayList<Integer>();
	for (int i = 0; i < mMod.size(); i++) {
	    if ((mMod.get(i).getMask() & mask) > 0) {
		indices.add(i);
	    }
	}

	int[] indexArray = new int[indices.size()];
	for (int i = 0; i < indices.size(); i++) {
	    indexArray[i] = indices.get(i);
	}
	return indexArray;
    }

    /**
     * First, each modifier being switched on clears from activeMask the bits it excludes; then the
     * new bits are added. After that, exclusions of other modifiers overlapping mask are removed,
     * and, when a date is given, modifiers whose schedule misses it. Example: modifier mask 1 with
     * exclude 2, activeMask 2, setActive(1): the loop clears bit 2, then OR gives 1.
     */
    public int setActive(int mask, Date lineDate) {
	for (int i = 0; i < mMod.size(); i++) {
	    if ((mMod.get(i).getMask() & mask) > 0) {
		activeMask ^= (activeMask & mMod.get(i).getExcludeMask());
	    }
	}

	activeMask |= mask;
	activeMask ^= (activeMask & getExcluded(mask));

	if (lineDate != null) {
	    activeMask ^= (activeMask & getTimerExcluded(mask, lineDate));
	}

	return activeMask;
    }

    public int setActive(int mask) {
	return setActive(mask, null);
    }

    /**
     * Same steps as setActive but on a given mask, leaving activeMask untouched; exclusions here
     * are gathered from the whole combined mask, not just the new bits.
     */
    public int set(int oMask, int mask, Date lineDate) {
	int oldMask = oMask;
	for (int i = 0; i < mMod.size(); i++) {
	    if ((mMod.get(i).getMask() & mask) > 0) {
		oldMask ^= (oldMask & mMod.get(i).getExcludeMask());
	    }
	}

	oldMask |= mask;
	oldMask ^= (oldMask & getExcluded(oldMask));
	oldMask ^= (oldMask & getTimerExcluded(oldMask, lineDate));
	return oldMask;
    }

    /**
     * Checks cron schedules against the current time.
     */
    public int set(int oMask, int mask) {
	int oldMask = oMask;
	for (int i = 0; i < mMod.size(); i++) {
	    if ((mMod.get(i).getMask().intValue() & mask) > 0) {
		oldMask = oldMask
			^ (oldMask & mMod.get(i).getExcludeMask().intValue());
	    }
	}
	oldMask = oldMask | mask;
	oldMask = oldMask ^ (oldMask & getExcluded(oldMask));
	oldMask = oldMask ^ (oldMask & getTimerExcluded(oldMask, new Date()));
	return oldMask;
    }

    public int unsetActive(int mask) {
	activeMask ^= (activeMask & mask);
	return activeMask;
    }

    public void resetActive() {
	activeMask = 0;
    }

    /**
     * Clears the bits of mask: unset(0b1011, 0b0010) gives 0b1001.
     */
    public int unset(int oldMask, int mask) {
	return (oldMask ^ (oldMask & mask));
    }

    /**
     * Bits of mask already active are removed; the others go through set, so exclusions and
     * schedules apply. With activeMask 0b01 and mask 0b11 and no exclusions, the result is 0b10.
     */
    public int toggleActive(int mask, Date lineDate) {
	int m = unset(activeMask, activeMask & mask);
	return set(m, (~activeMask & mask), lineDate);
    }

    public int toggleActive(int mask) {
	int m = unset(activeMask, activeMask & mask);
	return set(m, ~activeMask & mask);
    }

    public int toggle(int oldMask, int mask, Date lineDate) {
	int m = unset(oldMask, oldMask & mask);
	return set(m, ~oldMask & mask, lineDate);
    }

    public int toggle(int oldMask, int mask) {
	int m = unset(oldMask, oldMask & mask);
	return set(m, ~oldMask & mask);
    }

    public int _getMask() {
	return activeMask;
    }

    /**
     * Display names are joined with no separator, in list order.
     */
    public String getDisplayNames(int mask) {
	String list = "";
	for (int i = 0; i < mMod.size(); i++) {
	    if ((mMod.get(i).getMask() & mask) > 0)
		list += mMod.get(i).getDisplayName();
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

    public int getDefaultCustomerGroupMask() {
	return defaultCustomerGroupMask;
    }

    public int getDefaultProductMask() {
	return defaultProductMask;
    }

    public int getDefaultProductExcludeMask() {
	return defaultProductExcludeMask;
    }

    public int getRetailMask() {
	return retailMask;
    }

    public int getGastroMask() {
	return gastroMask;
    }

    /**
     * Collects non-empty function strings of the selected modifiers in list order; the field is
     * replaced on every call.
     */
    private List<String> getActions(int actMask) {
	functions = new ArrayList<String>();
	for (int i = 0; i < mMod.size(); i++) {
	    if ((mMod.get(i).getMask() & actMask) > 0) {
		if (mMod.get(i).getFunction() != null && !mMod.get(i).getFunction().isEmpty())
		    functions.add(mMod.get(i).getFunction());
	    }
	}
	return Collections.unmodifiableList(functions);
    }

    /**
     * The evaluated mask is stored on the line before any function runs. Functions then run in
     * list order after resetTicketline. Each one is evaluated as "modfuncs.<function>" in a new
     * engine, all sharing one ModifierFunctions, so their effects build up. A script error is
     * logged and the remaining functions still run.
     */
    public void modifyTicketline(TicketLine oTicketline) {
	TicketLine modLine = oTicketline;
	int actMask = evaluateMask(oTicketline);

	modLine.setModifiers(actMask);
	List<String> functionCalls = getActions(actMask);
	ModifierFunctions modFunc = new ModifierFunctions(modLine, m_timers, m_taxes);
	modFunc.resetTicketline();

	Iterator<String> itr = functionCalls.iterator();
	while (itr.hasNext()) {
	    String function = "modfuncs." + itr.next();
	    try {
		ScriptEngine script = ScriptFactory.getScriptEngine("beanshell");
		script.put("modfuncs", modFunc);
		modLine = (TicketLine) script.eval(function);
	    } catch (ScriptException e) {
		Logger.getLogger(getClass().getName()).log(Level.WARN, "Error while parsing Ticket.Modifiers: " + e.getMessage());
	    }
	}
    }

    /**
     * A null product yields -1 (all bits), so the AND in evaluateMask keeps everything; otherwise
     * the product's bits become forbidden.
     */
    private int getProductMask(Product prod) {
	if (prod == null)
	    return -1;
	else
	    return ~prod.getModifiers();
    }

    /**
     * Bits the product forces on; a null product adds none.
     */
    private int getActProductMask(Product prod) {
	if (prod == null)
	    return 0;
	else
	    return prod.getActMod();
    }

    /**
     * Any exception while reaching the line's ticket or customer counts as no customer and gives
     * 0.
     */
    public static int getCustomerMask(TicketLine line) {
	Customer customer = null;

	try {
	    customer = line.getParent().getCustomer();
	} catch (Exception e) {
	    // No accessible ticket for this line
	    return 0;
	}

	return customer == null ? 0 : customer.getModifiers();
    }

    public static int getCustomerGroupMask(TicketLine line) {
	Customer customer = null;

	try {
	    customer = line.getParent().getCustomer();
	} catch (Exception e) {
	    // No accessible ticket for this line
	    return 0;
	}

	if (customer == null)
	    return 0;

	CustomerGroup cgroup = customer.getGroup();

	return cgroup != null ? cgroup.getModifiers() : 0;
    }

    /**
     * Gathers exclude masks of modifiers that overlap mask but are not exactly equal to it. For
     * mask 1 and a modifier with mask 1, that modifier's own exclusions are skipped here; set's
     * first loop handles them.
     */
    private int getExcluded(int mask) {
	int m;
	int excluded = 0;

	for (int i = 0; i < mMod.size(); i++) {
	    m = mMod.get(i).getMask();
	    if (((m & mask) > 0) & (m != mask)) {
		excluded |= mMod.get(i).getExcludeMask();
	    }
	}
	return excluded;
    }

    /**
     * A selected modifier with a cron schedule that misses lineDate has its whole mask excluded;
     * modifiers without a schedule are never excluded here.
     */
    private int getTimerExcluded(int mask, Date lineDate) {
	int m;
	int excluded = 0;

	for (int i = 0; i < mMod.size(); i++) {
	    m = mMod.get(i).getMask();
	    if ((m & mask) > 0) {
		String timecode = mMod.get(i).getCronExpression();
		if (timecode != null) {
		    if (!isInInterval(timecode, lineDate)) {
			excluded |= m;
		    }
		}
	    }
	}

	return excluded;
    }

    /*
     * Build an active mask from the hierarchy Ticketline -> user -> product ->
     * global
     */
    private int evaluateMask(TicketLine oLine) {
	int mask = oLine.getModifiers();
	Product prod = oLine.getProduct();

	int actMask = set(mask, activeMask, oLine.getCreated_at());
	actMask &= userMask & getProductMask(prod);

	actMask = set(actMask, getActProductMask(prod), oLine.getCreated_at());
	actMask = set(actMask, globalMask, oLine.getCreated_at());
	actMask &= userMask & getProductMask(prod);

	return actMask;
    }

    /**
     * External entities and external DTD loading are switched off, so parsing the string reads
     * nothing outside it. Errors are only logged, and mMod keeps whatever elements were handled
     * before the failure.
     */
    private void readModifiers(String resourceKey) {
	String xmlResource = getResourceAsXML(resourceKey);

	if (xmlResource != null) {
	    try {
		if (m_sp == null) {
		    SAXParserFactory factory = SAXParserFactory.newInstance();
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    m_sp = factory.newSAXParser();
		}

		m_sp.parse(new InputSource(new StringReader(xmlResource)), new ModHandler());
	    } catch (ParserConfigurationException e) {
		Logger.getLogger(getClass().getName()).log(Level.WARN,
			AppLocal.getInstance().getIntString("message.xmlanalyzeerror") + e.getMessage());
	    } catch (SAXException e) {
		Logger.getLogger(getClass().getName()).log(Level.WARN,
			AppLocal.getInstance().getIntString("message.xmlanalyzeerror") + e.getMessage());
	    } catch (IOException e) {
		Logger.getLogger(getClass().getName()).log(Level.WARN,
			AppLocal.getInstance().getIntString("message.xmlreaderror") + e.getMessage());
	    } catch (Exception e) {
		Logger.getLogger(getClass().getName()).log(Level.WARN, "Unhandled Exception: " + e.getMessage());
	    }
	}
    }

    /**
     * Any failure returns null, so readModifiers skips parsing, leaving no modifiers and all masks
     * at 0.
     */
    private String getResourceAsXML(String resourceName) {
	try {
	    return ResourceLoader.get(resourceName).getText();
	} catch (Exception e) {
	    Logger.getLogger(getClass().getName()).log(Level.WARN, "Missing template: " + resourceName);
	    return null;
	}
    }

    private boolean isInInterval(String timecode) {
	return isInInterval(timecode, new Date());
    }

    /**
     * The timecode may hold several cron expressions separated by ";", and it matches if any one
     * does. For "A;B" where only B matches, the result is true. An empty string gives false, and
     * expressions that cannot be parsed are logged and skipped.
     */
    private boolean isInInterval(String timecode, Date date) {
	boolean ret = false;

	if (timecode.isEmpty()) {
	    return ret;
	}

	String[] cron_exp = timecode.split(";");

	for (String exp : cron_exp) {
	    try {
		CronExpression cron = new CronExpression(exp);
		if (cron.isSatisfiedBy(date)) {
		    ret = true;
		}
	    } catch (ParseException ex) {
		Logger.getLogger(getClass().getName()).log(Level.WARN,
			"Could not parse timecode: " + timecode);
	    } catch (UnsupportedOperationException ex) {
		Logger.getLogger(getClass().getName()).log(Level.WARN,
			"timecode expression not supported: " + timecode + ", " + ex.getMessage());
	    }
	}

	return ret;
    }

    /**
     * One XML modifier entry; its id and its mask are separate values, and only indicesToMask uses
     * the id as a bit number.
     */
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

	/**
	 * Names starting with "Timer." are resolved through m_timers; an empty or null value means the
	 * modifier has no time limit.
	 */
	private void setCronExpression(String timerExpression) {
	    if (timerExpression == null || timerExpression.isEmpty()) {
		this.cronExpression = null;
	    } else {
		this.cronExpression = timerExpression.startsWith("Timer.") ? m_timers.getCronExpression(timerExpression)
			: timerExpression;
	    }
	}
    }

    /**
     * Elements other than the listed names are ignored. A missing attribute makes Integer.valueOf
     * throw NumberFormatException, so each numeric value then falls back to 0.
     */
    private class ModHandler extends DefaultHandler {
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
	    if ("modifier".equals(qName)) {
		int id;
		try {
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
		    oMod.setMask(Integer.valueOf(attributes.getValue("mask")));
		} catch (NumberFormatException e) {
		    oMod.setMask(0);
		}

		try {
		    oMod.setExcludeMask(Integer.valueOf(attributes.getValue("exclude")));
		} catch (NumberFormatException e) {
		    oMod.setExcludeMask(0);
		}

		// Appending in document order fixes the index positions used by the index-based methods.
		mMod.add(oMod);
	    } else if ("globalMask".equals(qName)) {
		try {
		    globalMask = Integer.valueOf(attributes.getValue("value"));
		} catch (NumberFormatException e) {
		    globalMask = 0;
		}

	    } else if ("defaultUserMask".equals(qName)) {
		try {
		    defaultUserMask = Integer.valueOf(attributes.getValue("value"));
		} catch (NumberFormatException e) {
		    defaultUserMask = 0;
		}
	    } else if ("defaultProductMask".equals(qName)) {
		try {
		    defaultProductMask = Integer.valueOf(attributes.getValue("value"));
		} catch (NumberFormatException e) {
		    defaultProductMask = 0;
		}
	    } else if ("defaultProductExcludeMask".equals(qName)) {
		try {
		    defaultProductExcludeMask = Integer.valueOf(attributes.getValue("value"));
		} catch (NumberFormatException e) {
		    defaultProductExcludeMask = 0;
		}
	    } else if ("defaultCustomerMask".equals(qName)) {
		try {
		    defaultCustomerMask = Integer.valueOf(attributes.getValue("value"));
		} catch (NumberFormatException e) {
		    defaultCustomerMask = 0;
		}
	    } else if ("defaultCustomerGroupMask".equals(qName)) {
		try {
		    defaultCustomerGroupMask = Integer.valueOf(attributes.getValue("value"));
		} catch (NumberFormatException e) {
		    defaultCustomerGroupMask = 0;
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
