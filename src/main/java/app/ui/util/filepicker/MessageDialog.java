/*
 * A non-cancelable dialog with a title and a text view inflated from the message layout, built on
 * ManagedDialog. The constructors that take resource ids look up the strings and delegate to one
 * of the two String constructors, which differ only in whether they pass a theme to the
 * superclass.
 */
package app.ui.util.filepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.dialog.ManagedDialog;
import app.ui.util.DrawerIds;
import app.ui.util.DrawerLayouts;

public class MessageDialog extends ManagedDialog {

    private TextView messageView;
    /**
     * The base text that appendMessage builds on. setMessage does not change it.
     */
    private String message;

    @Override
    protected void onDismissed() {
        // After dismissal messageView is null, so appendMessage and setMessage must not be called
        // again.
        this.messageView = null;
    }

    public MessageDialog(Context context, int resIdTitle) {
        this(context, context.getString(resIdTitle), null);
    }

    public MessageDialog(Context context, int resIdTitle, int resIdMessage) {
        this(context, context.getString(resIdTitle), context.getString(resIdMessage));
    }

    public MessageDialog(Context context, int resIdTheme, int resIdTitle, int resIdMessage) {
        this(context, resIdTheme, context.getString(resIdTitle), context.getString(resIdMessage));
    }

    @SuppressLint("InflateParams")
    public MessageDialog(Context context, String title, String message) {
        super(context);
        this.message = message;

        this.setCancelable(false);
        this.setTitle(title);

        View contentView = this.getLayoutInflater()
                .inflate(DrawerLayouts.messageDialog, null, false);
        this.setView(contentView);

        messageView = contentView.findViewById(DrawerIds.messageText);
        // With a null message, the text view keeps whatever text the layout gives it.
        if (message != null)
            messageView.setText(message);
    }

    @SuppressLint("InflateParams")
    public MessageDialog(Context context, int resIdTheme, String title, String message) {
        super(context, resIdTheme);
        this.message = message;

        this.setCancelable(false);
        this.setTitle(title);

        View contentView = this.getLayoutInflater()
                .inflate(DrawerLayouts.messageDialog, null, false);
        this.setView(contentView);

        messageView = contentView.findViewById(DrawerIds.messageText);
        if (message != null)
            messageView.setText(message);
    }

    public void appendMessage(String str) {
        // Each call replaces the previous suffix rather than adding to it. Example: "Copying",
        // then " 1", then " 2" shows "Copying 2". With a null base message the text starts with
        // "null".
        messageView.setText(this.message + str);
    }

    @Override
    public void setMessage(CharSequence str) {
        // Replaces the shown text only, so a later appendMessage starts again from the
        // constructor's message.
        messageView.setText(str);
    }
}
