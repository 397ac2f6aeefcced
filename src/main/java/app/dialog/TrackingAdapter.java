/*
 * Adapter base that remembers every holder it binds, with its last bound position, so holders can
 * be found by position and all released at once. destroy runs only once: it releases each tracked
 * holder, drops the map and calls releaseResources. finalize also calls destroy. After destroy,
 * binding and recycling no longer record anything.
 */
package app.dialog;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

public abstract class TrackingAdapter<VH extends TrackedViewHolder> extends RecyclerView.Adapter<VH> {
    private boolean destroyed = false;
    /**
     * Maps holder to last bound position, or NO_POSITION once recycled.
     */
    private HashMap<VH, Integer> positions = new HashMap<>();

    protected abstract void releaseResources();

    public final void destroy() {
        if (destroyed)
            return;
        destroyed = true;
        for (VH holder : positions.keySet()) {
            holder.release();
        }
        positions.clear();
        positions = null;
        releaseResources();
    }

    public VH getHolderForPosition(int position) {
        // After destroy, positions is null and no holder is bound.
        if (destroyed)
            return null;
        for (Map.Entry<VH, Integer> entry : positions.entrySet()) {
            // The Integer is unboxed for the compare; the first match found in HashMap order is
            // returned.
            if (entry.getValue() == position) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!destroyed)
            positions.put(holder, position);
    }

    @Override
    public void onViewRecycled(VH holder) {
        // A recycled holder stays tracked for destroy but is no longer bound at any position.
        if (!destroyed)
            positions.put(holder, RecyclerView.NO_POSITION);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        destroy();
    }
}
