package org.drareria.hibernate;

import java.util.Calendar;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A reservation of a resource (e.g. a jump slot) for a number of consecutive time slots of a day.
 * Slots are numbered from midnight: with a slot length of 15 minutes, slot 40 starts at 10:00.
 */
@Entity
@Table(name = "reservation")
@Access(AccessType.FIELD)
public class Reservation extends AbstractVisiblyIdentifiedHibernateObject<Reservation> {

    private static final long serialVersionUID = 1L;

    /** the customer's name or zip code */
    private String customer;
    @Temporal(TemporalType.TIMESTAMP)
    private Date reservationDate;
    private String description;
    private int chairs;
    private int slots;
    private int slotLength;
    private String resourceType;
    private String resource_id;
    @Temporal(TemporalType.TIMESTAMP)
    private Date created_at;

    /**
     * @return the first slot starting at or after the given time (now if null)
     */
    public static int getNextSlot(Date start, int slotLength) {
        Calendar cal = Calendar.getInstance();
        if (start != null) {
            cal.setTime(start);
        }
        int minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        return (minutes + slotLength - 1) / slotLength;
    }

    /**
     * @return the start of the slot today
     */
    public static Date getStartTime(int slot, int slotLength) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, slot * slotLength);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * @return the end of nrslots slots from the given slot on, today
     */
    public static Date getEndTime(int slot, int nrslots, int slotLength) {
        return getStartTime(slot + nrslots, slotLength);
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public Date getReservationDate() {
        return reservationDate;
    }

    public void setReservationDate(Date reservationDate) {
        this.reservationDate = reservationDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setChairs(int chairs) {
        this.chairs = chairs;
    }

    public void setSlots(int slots) {
        this.slots = slots;
    }

    public void setSlotLength(int slotLength) {
        this.slotLength = slotLength;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public void setResource_id(String resource_id) {
        this.resource_id = resource_id;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }
}
