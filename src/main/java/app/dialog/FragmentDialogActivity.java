/*
 * Base activity that tracks open ManagedDialog instances through weak references and dismisses
 * them, along with every added DialogFragment in its fragment tree, on pause or destroy as the
 * subclass's configuration asks. onCreate builds the configuration before any lifecycle callback
 * reads it. ManagedDialog adds and removes its own entries in dialogRefs. onDestroy nulls the
 * list, so dialogs created afterwards are never registered.
 */
package app.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class FragmentDialogActivity extends AppCompatActivity {
    /**
     * Written by ManagedDialog's attach and detach; weak references do not keep a closed dialog
     * reachable through this list.
     */
    protected List<WeakReference<ManagedDialog>> dialogRefs = new ArrayList<>();
    private Configuration2 configuration;

    public static class Configuration2 {
        private boolean dismissOnPause;
        private boolean dismissOnDestroy;

        private Configuration2() {

        }

        /**
         * Defaults are dismissOnDestroy true and dismissOnPause false; nothing else writes
         * dismissOnDestroy, so it stays true for every configuration.
         */
        public static Configuration2 create() {
            Configuration2 config = new Configuration2();
            config.dismissOnDestroy = true;
            return config;
        }

        public Configuration2 setDismissOnPause(boolean dismiss) {
            dismissOnPause = dismiss;
            return this;
        }

        @Override
        public String toString() {
            return "Configuration{" +
                    "dismissFragmentsOnPause=" + dismissOnPause +
                    ", dismissFragmentsOnDestroy=" + dismissOnDestroy +
                    '}';
        }
    }

    /**
     * dispose true uses dismissAllowingStateLoss, as onDestroy needs after state is saved; false
     * uses plain dismiss, as onPause does. An exception from any dismiss ends the whole walk and
     * is swallowed.
     */
    private void dismissFragments(boolean dispose, FragmentManager fm) {
        if (fm == null)
            return;
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            try {
                for (Fragment fragment : fragments) {
                    if (fragment != null && fragment.isAdded()) {
                        if (fragment instanceof DialogFragment) {
                            if (dispose)
                                ((DialogFragment) fragment).dismissAllowingStateLoss();
                            else
                                ((DialogFragment) fragment).dismiss();
                        }
                        // Recursing into child managers reaches dialogs hosted by nested
                        // fragments.
                        if (fragment.getChildFragmentManager() != null)
                            dismissFragments(dispose, fragment.getChildFragmentManager());
                    }
                }
            }
            catch (Exception e) {
            }
        }
    }

    public void dismissDialogs(boolean dispose) {
        if (dialogRefs != null) {
            // A copy, since each dismiss removes its dialog's reference from dialogRefs.
            for (WeakReference<ManagedDialog> ref : new ArrayList<>(dialogRefs)) {
                if (!ref.isEnqueued()) {
                    // Only cancelable, attached dialogs are dismissed; the others stay open.
                    if (ref.get() != null && ref.get().isCancelable() && ref.get().isAttached()) {
                        ref.get().dismiss();
                        ref.clear();
                    }
                }
            }
            // This also drops references to dialogs skipped above, so a non-cancelable dialog is
            // no longer tracked after this call.
            dialogRefs.clear();
        }
        dismissFragments(dispose, getSupportFragmentManager());
    }

    protected abstract FragmentDialogActivity.Configuration2 createConfiguration();

    protected void initConfiguration() {
        configuration = createConfiguration();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that onPause and onDestroy always find a configuration.
        initConfiguration();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes true, so fragments are removed with state loss allowed.
        if (configuration.dismissOnDestroy)
            dismissDialogs(true);
        dialogRefs.clear();
        // From here on the list is null. dismissDialogs and ManagedDialog check for this.
        dialogRefs = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (configuration.dismissOnPause) {
            // Passes false, so DialogFragments are closed with a plain dismiss.
            dismissDialogs(false);
        }
    }
}
