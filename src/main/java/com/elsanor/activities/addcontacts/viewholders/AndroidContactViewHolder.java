/*
 * Shows one device contact row and sends that contact an invitation. bindContact sets the name and
 * a click listener on the invite button. The click chooses email, SMS or a dialog offering both,
 * depending on which contact details exist. Both send paths read the signed-in user's username
 * from the persisted session and insert it into the same invite text resource. Each then starts a
 * chooser for an ACTION_SENDTO intent aimed at the contact's first address or number. setLastItem
 * shows exactly one of two divider views.
 */
package com.elsanor.activities.addcontacts.viewholders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elsanor.R;
import com.elsanor.StorehouseApplication;
import com.elsanor.activities.addcontacts.model.ContactEntry;
import com.elsanor.core.data.bean.StorehouseSession;
import com.elsanor.recycler.BindableViewHolder;

public class AndroidContactViewHolder extends BindableViewHolder {

    private TextView nameText = null;
    private ImageView avatar = null;
    private View inviteButton = null;
    /**
     * The entry from the latest bindContact. The send methods read its first email or phone when
     * they run, so they use the contact bound at that moment.
     */
    private ContactEntry contact = null;
    private View divider = null;
    private View fullDivider = null;

    @Override
    public void bind(Object o) {
        this.bindContact((ContactEntry) o);
    }

    public AndroidContactViewHolder(View root) {
        super(root);

        this.nameText = (TextView) root.findViewById(R.id.viewholder_addFromContacts_contactName);
        this.avatar = (ImageView) root.findViewById(R.id.viewholder_addFromContacts_avatar);
        this.inviteButton = root.findViewById(R.id.viewholder_addFromContacts_invite);
        this.divider = root.findViewById(R.id.divider_bar);
        this.fullDivider = root.findViewById(R.id.full_divider_bar);
    }

    /**
     * Called again each time the holder is reused; setting a new listener replaces the one left by
     * the previous contact.
     */
    public void bindContact(final ContactEntry entry) {
        this.contact = entry;

        this.nameText.setText(entry.getDisplayName());

        this.inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A contact with both kinds of detail gets the dialog; one with neither does
                // nothing on click.
                if (entry.hasEmails() && entry.hasPhones()) {
                    AndroidContactViewHolder.this.showInviteChooser();
                } else if (entry.hasEmails()) {
                    AndroidContactViewHolder.this.sendInviteEmail();
                } else if (entry.hasPhones()) {
                    AndroidContactViewHolder.this.sendInviteSms();
                }
            }
        });
    }

    /**
     * Exactly one of the two divider views is visible after this call.
     */
    public void setLastItem(boolean last) {
        if (last == true) {
            this.fullDivider.setVisibility(View.VISIBLE);
            this.divider.setVisibility(View.GONE);
        } else {
            this.fullDivider.setVisibility(View.GONE);
            this.divider.setVisibility(View.VISIBLE);
        }
    }

    // --- Private Methods
    private void sendInviteEmail() {

        StorehouseSession session = StorehouseApplication.getServiceLocator().getSessionManager().getSessionFromPersistance();

        Context context = this.itemView.getContext();
        String subject = "";
        String inviteMessageFormat = context.getResources().getString(R.string.email_invite_body);
        String inviteMessage = String.format(inviteMessageFormat, session.getUser().getUsername());
        // Only the body is URI-encoded; the address is inserted as stored and the subject is
        // empty.
        String uriText =
            "mailto:" + this.contact.getFirstEmail() +
            "?subject=" + subject +
            "&body=" + Uri.encode(inviteMessage);

        Uri uri = Uri.parse(uriText);

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.invite_via_email)));
    }

    private void sendInviteSms() {

        StorehouseSession session = StorehouseApplication.getServiceLocator().getSessionManager().getSessionFromPersistance();

        Context context = this.itemView.getContext();
        // fromParts encodes the number into the smsto URI; the message travels separately in the
        // sms_body extra.
        Uri uri = Uri.fromParts("smsto", this.contact.getFirstPhone(), null);
        String inviteMessageFormat = context.getResources().getString(R.string.email_invite_body);
        String inviteMessage = String.format(inviteMessageFormat, session.getUser().getUsername());
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.putExtra("sms_body", inviteMessage);
        context.startActivity(Intent.createChooser(smsIntent, context.getString(R.string.invite_via_text)));
    }

    private void showInviteChooser() {
        Toast.makeText(this.itemView.getContext(), "Chooser: Text and Email", Toast.LENGTH_SHORT).show();

        Context context = this.itemView.getContext();
        // Rows are added text first, then email. The dialog handler relies on this order: index 0
        // sends an SMS and any other index sends an email.
        final ArrayAdapter<String> inviteAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_item);
        inviteAdapter.add(context.getString(R.string.invite_via_text));
        inviteAdapter.add(context.getString(R.string.invite_via_email));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setAdapter(inviteAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    AndroidContactViewHolder.this.sendInviteSms();
                } else {
                    AndroidContactViewHolder.this.sendInviteEmail();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
