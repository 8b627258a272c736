/*
 * Holds one device contact: a key, a display name, and lists of phone numbers and email addresses
 * that are added one at a time. Entries are ordered by display name. toHashedMap turns an entry
 * into a map holding its key as given and each phone and email passed through HashUtil.hashed.
 */
package com.elsanor.activities.addcontacts.model;

import com.elsanor.core.util.HashUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactEntry implements Comparable {
    private String key = null;
    private String displayName = null;
    /**
     * The lists start empty and grow only through addPhone and addEmail. getPhones and getEmails
     * return these same lists, so changes made through them alter the entry.
     */
    private List<String> phones = new ArrayList<>();
    private List<String> emails = new ArrayList<>();

    private int sortPriority = -1;

    @Override
    public int compareTo(Object o) {
        // Casts the argument, so comparing with anything other than a ContactEntry throws
        // ClassCastException; ordering is by name only.
        return this.compareByName((ContactEntry) o);
    }

    public ContactEntry(String key, String displayName, int sortPriority) {
        this.key = key;
        this.displayName = displayName;
        this.sortPriority = sortPriority;
    }

    public boolean hasPhones() {
        return !this.phones.isEmpty();
    }

    public boolean hasEmails() {
        return !this.emails.isEmpty();
    }

    public String getKey() {
        return this.key;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void addPhone(String phone) {
        this.phones.add(phone);
    }

    public List<String> getPhones() {
        return this.phones;
    }

    /**
     * Returns the phone added first, or null when none was added.
     */
    public String getFirstPhone() {
        return this.hasPhones() ? this.phones.get(0) : null;
    }

    public void addEmail(String email) {
        this.emails.add(email);
    }

    public List<String> getEmails() {
        return this.emails;
    }

    /**
     * The earliest email added, or null when there is none.
     */
    public String getFirstEmail() {
        return this.hasEmails() ? this.emails.get(0) : null;
    }

    public int compareByName(ContactEntry right) {
        // A null argument or null name on the right ranks this entry after it, unless both names
        // are null, which rank equal. A null name on this entry ranks it before.
        if (right == null || right.displayName == null) {
            return (right != null && this.displayName == null) ? 0 : 1;
        }

        if (this.displayName == null) {
            return -1;
        }

        // Plain String ordering, so it is case-sensitive; for ASCII names, uppercase letters sort
        // before lowercase.
        return this.displayName.compareTo(right.displayName);
    }

    public Map<String, Object> toHashedMap() {
        Map<String, Object> hashedMap = new HashMap<>();
        // The key goes in unhashed; after hashing, the emails and phones lists keep their
        // insertion order.
        hashedMap.put("key", this.getKey());

        List<String> hashedEmails = new ArrayList<>();
        for (String email : this.getEmails()) {
            hashedEmails.add(HashUtil.hashed(email));
        }
        hashedMap.put("emails", hashedEmails);

        List<String> hashedPhones = new ArrayList<>();
        for (String phone : this.getPhones()) {
            hashedPhones.add(HashUtil.hashed(phone));
        }
        hashedMap.put("phones", hashedPhones);

        return hashedMap;
    }
}
