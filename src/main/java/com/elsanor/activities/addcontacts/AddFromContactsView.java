/*
 * View contract that the contact-loading and follow actions call back into with results or an
 * error message.
 */
package com.elsanor.activities.addcontacts;

import com.elsanor.activities.Exitable;
import com.elsanor.activities.addcontacts.model.ContactEntry;
import com.elsanor.core.data.bean.StorehouseUser;

import java.util.List;

public interface AddFromContactsView extends Exitable {
    void showError(String error);

    void showContacts(List<StorehouseUser> users, List<ContactEntry> entries);
}
