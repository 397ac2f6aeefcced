/*
 * ViewHolder base whose subclasses free resources in release, called from TrackingAdapter.destroy
 * and from finalize.
 */
package app.dialog;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class TrackedViewHolder extends RecyclerView.ViewHolder {
    public TrackedViewHolder(View itemView) {
        super(itemView);
    }

    protected abstract void release();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }
}
