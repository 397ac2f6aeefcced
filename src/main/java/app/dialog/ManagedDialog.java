/*
 * AlertDialog base that registers itself with a hosting FragmentDialogActivity so the activity can
 * close it, and reports its end to subclasses through onDismissed. Both constructors attach using
 * the caller's context. dismiss and cancel detach, and setCancelableFlag attaches or detaches. The
 * dismissed flag, shared by dismiss, cancel and the wrapped listeners, makes onDismissed run at
 * most once and makes isShowing false from then on.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import java.lang.ref.WeakReference;

public abstract class ManagedDialog extends AlertDialog {
    /**
     * Separate from the platform's setCancelable; it only decides whether the activity tracks and
     * dismisses this dialog.
     */
    private boolean cancelable = true;
    /**
     * Never reset, so a dialog shown again after a dismiss will not call onDismissed a second
     * time.
     */
    private boolean dismissed;
    private boolean attached = false;
    /**
     * Kept because the dialog's own context may be a theme wrapper, which would fail the activity
     * check in detach.
     */
    private Context host;

    protected ManagedDialog(Context context) {
        super(context);
        attach(context);
    }

    private void attach(Context context) {
        host = context;
        // A destroyed host's list is null: the dialog is then left unregistered.
        if (context instanceof FragmentDialogActivity && ((FragmentDialogActivity) context).dialogRefs != null) {
            ((FragmentDialogActivity) context).dialogRefs.add(new WeakReference<ManagedDialog>(ManagedDialog.this));
            attached = true;
        }
    }

    /**
     * Finds this dialog's reference by identity, clears it and removes it after the loop. Removing
     * inside the for-each would throw ConcurrentModificationException. attached becomes false even
     * when the host is not an activity.
     */
    private void detach(Context context) {
        if (context instanceof FragmentDialogActivity && ((FragmentDialogActivity) context).dialogRefs != null) {
            FragmentDialogActivity activity = ((FragmentDialogActivity) context);
            WeakReference<ManagedDialog> reference = null;
            for (WeakReference<ManagedDialog> ref : activity.dialogRefs) {
                if (!ref.isEnqueued()) {
                    if (ref.get() == ManagedDialog.this) {
                        ref.clear();
                        reference = ref;
                        break;
                    }
                }
            }
            if (reference != null) {
                activity.dialogRefs.remove(reference);
            }
        }
        attached = false;
    }

    protected abstract void onDismissed();

    protected ManagedDialog(Context context, int themeResId) {
        // The themed wrapper goes to the superclass, but attach gets the raw context so the
        // instanceof check can see the activity.
        super(new ContextThemeWrapper(context, themeResId), themeResId);
        attach(context);
    }

    @Override
    public void cancel() {
        super.cancel();
        // host, not getContext(): the dialog's own context is a theme wrapper, never the activity.
        detach(host);
        // Set after the call, so a later dismiss or listener callback skips onDismissed.
        if (!dismissed)
            onDismissed();
        dismissed = true;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        detach(host);
        if (!dismissed)
            onDismissed();
        dismissed = true;
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * For example, setCancelableFlag(false) on an attached dialog removes its reference, so
     * dismissDialogs no longer reaches it; true registers it again.
     */
    public void setCancelableFlag(boolean on) {
        this.cancelable = on;
        if (on && !attached)
            attach(host);
        else if (!on && attached)
            detach(host);
    }

    @Override
    public boolean isShowing() {
        return !dismissed && super.isShowing();
    }

    @Override
    public void setOnCancelListener(final OnCancelListener listener) {
        // The wrapper marks the dialog dismissed and calls onDismissed before the caller's
        // listener. A null listener still installs the wrapper.
        super.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!dismissed)
                    onDismissed();
                dismissed = true;
                if (listener != null)
                    listener.onCancel(dialog);
            }
        });
    }

    @Override
    public void setOnDismissListener(final OnDismissListener listener) {
        super.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!dismissed)
                    onDismissed();
                dismissed = true;
                if (listener != null)
                    listener.onDismiss(dialog);
            }
        });
    }
}
