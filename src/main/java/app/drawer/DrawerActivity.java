/*
 * Hosts a navigation drawer whose list, adapter, toggle and sizes are built by a background
 * SetupTask started in onCreate, then wired to the views on the UI thread when the task finishes.
 * Once the drawer list first gets a nonzero size, the default item is selected. Selecting an item
 * runs its listener, which may leave a pending fragment. That fragment is swapped into the content
 * frame at once when the drawer is closed, or after the drawer finishes closing otherwise.
 * Selected items are also recorded in an optional back stack that onBackPressed walks to return to
 * earlier items with their arguments.
 */
package app.drawer;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.FragmentDialogActivity;
import app.ui.util.DrawerIds;
import app.ui.util.DrawerLayouts;
import app.ui.navigation.DrawerStrings;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * A navigation drawer base activity.
 */
public abstract class DrawerActivity extends FragmentDialogActivity {
    /**
     * Static, so one typeface instance is shared by every drawer activity; it is reloaded by each
     * setup task run.
     */
    private static Typeface robotoMedium;
    // The drawer toggle button
    private ActionBarDrawerToggle drawerToggle;
    // The drawer layout
    private DrawerLayout drawerLayout;
    // The items list
    private List<DrawerItem> items;
    // The drawer width
    private int drawerWidth;
    // The action bar size
    private int actionBarSize;
    // True if the drawer is opened
    private boolean drawerOpen;
    // The drawer recycler view
    private RecyclerView recyclerView;
    // The drawer adapter
    private MenuAdapter adapter;
    // The frame layout hosting item fragments
    private FrameLayout contentFrame;
    // The index of the selected drawer item
    private int selectedPosition = -1;
    /**
     * Fragment produced by the last item listener, waiting for commitPendingFragment; null when
     * nothing is queued.
     */
    private Fragment pendingFragment;
    /**
     * Fragment last committed to the content frame.
     */
    private Fragment currentFragment;
    /**
     * Card view passed to setCardView before the adapter existed; applied by the setup callback.
     */
    private View pendingCardView;
    /**
     * Card view shown as the first list row; when non-null, every item sits one adapter row below
     * its index in items.
     */
    private View headerView;
    /**
     * Oldest entries at the head, newest at the tail; entries hold weak item references so cleared
     * items can be collected.
     */
    private Deque<ItemBackState> backStack = new ArrayDeque<>();
    /**
     * Style from createDrawerConfig, used for the adapter and the list background.
     */
    private MenuItemStyle config;

    /**
     * Item whose selection was last handled; onBackPressed skips entries for it.
     */
    private DrawerItem currentItem;

    /**
     * Non-null from onCreate until the setup callback finishes, so onDestroy can cancel an
     * unfinished setup.
     */
    private AsyncTask<DrawerActivity, Void, Void> setupTask;

    /**
     * One-shot callback that selects the default item at the first usable layout; nulled after it
     * runs.
     */
    private LayoutReadyListener layoutListener;

    /**
     * Width in pixels of the default display, read through the window manager.
     */
    private int getDisplayWidth() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    /**
     * Returns the holder for an adapter row, asking the adapter first and then the RecyclerView;
     * null when the row is not currently bound.
     */
    private MenuAdapter.MenuViewHolder findViewHolder(int position) {
        MenuAdapter.MenuViewHolder holder =
                (MenuAdapter.MenuViewHolder) adapter.getHolderForPosition(position);
        if (holder == null)
            holder = (MenuAdapter.MenuViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        return holder;
    }

    /**
     * Builds the UI-thread half of setup as a Runnable and wraps it in a SetupTask; onCreate
     * starts the task right after this returns.
     */
    private void startDeferredSetup() {
        Runnable finishTask = new Runnable() {
            @Override
            public void run() {
                // Width must be written before the adapter is attached so the first layout of the
                // drawer list uses it.
                applyRecyclerWidth();
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(DrawerActivity.this));
                // Waits for a real layout because selecting the default item updates view holders,
                // which only exist once the list has size.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The first layout with nonzero width and height that finds a pending
                        // listener runs it and unregisters this observer; later layouts only null
                        // the field.
                        if (recyclerView.getWidth() > 0 && recyclerView.getHeight() > 0) {
                            if (layoutListener != null) {
                                layoutListener.onLayoutReady();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    //noinspection deprecation
                                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                            }
                            layoutListener = null;

                        }
                    }
                });
                // Set up drawer listeners
                drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                    // Tracked so selectItem knows whether to commit a fragment now or leave it for
                    // onDrawerClosed.
                    @Override
                    public void onDrawerOpened(View view) {
                        drawerOpen = true;
                    }


                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        // Offsets run from 0 when closed to 1 when open, so the keyboard is hidden
                        // only at the two end positions, not during the drag.
                        if (slideOffset == 0 || slideOffset == 1.d) {
                            // Hide keyboard when the drawer is fully closed or fully opened.
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            if (inputMethodManager != null && getCurrentFocus() != null)
                                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View view) {
                        // Drawer is now closed, reset drawerOpen flag.
                        drawerOpen = false;
                        // Commits the fragment that selectItem deferred while the drawer was open,
                        // so the swap happens after the close.
                        if (pendingFragment != null) {
                            commitPendingFragment();
                        }
                    }
                });
                // Set up item click listener
                adapter.setListener(new MenuAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Clicks on a row that is already selected are ignored, so the current
                        // fragment is not recreated.
                        if (!view.isSelected()) {
                            selectItem(position, null, false);
                        }
                    }

                    @Override
                    public boolean onItemLongClick(View view, int position) {
                        // A long click is consumed only when the item has a listener and that
                        // listener returns true.
                        DrawerItem item = items.get(position);
                        return item.getListener() != null && item.getListener().onItemLongClick(item, DrawerActivity.this);
                    }

                });

                // A card view set before setup finished takes priority over any earlier header.
                if (pendingCardView != null) {
                    setCardView(pendingCardView);
                } else if (headerView != null) {
                    setCardView(headerView);
                }

                // Registered here because the toggle is created in the background task and only
                // then exists.
                drawerLayout.addDrawerListener(drawerToggle);
                drawerToggle.syncState();

                applyBackground();

                // Marks setup as done, so onDestroy no longer tries to cancel the task.
                setupTask = null;
            }
        };

        // The task is only created here; onCreate executes it on the thread pool executor.
        setupTask = new SetupTask(finishTask);
    }

    private void readActionBarSize() {
        final TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        // Converts the theme's action bar height attribute to pixels for the current display
        // metrics.
        actionBarSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
    }

    /**
     * Selects the item at index position in items; immediate forces the pending fragment to be
     * committed even when the drawer is open.
     */
    private void selectItem(int position, Bundle arguments, boolean immediate) {
        // Hides the keyboard before switching content so it does not stay over the new screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        DrawerItem item = items.get(position);

        // Items without a listener count as handled.
        boolean handled = true;
        if (item.getListener() != null) {
            handled = item.getListener().onItemClick(item, DrawerActivity.this, arguments);
        }

        if (handled) {
            // Recorded before currentItem changes; headers are skipped inside pushBackState.
            pushBackState(item, arguments);

            item.setSelected(true);

            // Headers never carry the selected flag, so a previous header is not cleared.
            if (currentItem != null && !currentItem.isHeader()) {
                currentItem.setSelected(false);
            }

            // Commits now when forced or when the drawer is closed; otherwise a fragment item gets
            // a placeholder and the pending fragment waits for onDrawerClosed.
            if ((immediate || !drawerOpen) && pendingFragment != null) {
                commitPendingFragment();
            } else {
                if (items.get(position).hasFragment()) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(DrawerIds.content_frame, new PlaceholderFragment());
                    transaction.commit();
                }
            }

            // Updated only after commitPendingFragment, so a commit made inside this method sees
            // the previous item in its divider check.
            currentItem = items.get(position);
            getSupportActionBar().setTitle(getItems().get(position).getTitle());
            if (getSupportActionBar().getSubtitle() != null && !getSupportActionBar().getSubtitle().equals("")) {
                getSupportActionBar().setSubtitle("");
            }

            // Set when the old row is not bound, so it is refreshed through the adapter after the
            // new row is marked.
            boolean updateAdapterOld = false;

            if (selectedPosition != -1) {
                MenuAdapter.MenuViewHolder holder = findViewHolder(selectedPosition);
                if (holder == null) {
                    // Holder is null, rebind adapter after selecting the new item
                    updateAdapterOld = true;
                } else {
                    // Reset selected state
                    holder.applySelection(false);
                }
            }

            // Adapter rows are offset by one when a card view is shown; for example, item index 2
            // is row 3 with a card view and row 2 without one.
            MenuAdapter.MenuViewHolder holder = findViewHolder(position + (headerView == null ? 0 : 1));
            if (holder != null) {
                holder.applySelection(true);
            }

            if (updateAdapterOld) {
                adapter.notifyItemChanged(selectedPosition);
            }
            // An unbound new row is rebound through the adapter, which reads the item's selected
            // flag.
            if (holder == null) {
                adapter.notifyItemChanged(position + (headerView == null ? 0 : 1));
            }

            // Stored as an adapter row, not as an index in items.
            selectedPosition = position + (headerView == null ? 0 : 1);
        }

        // Called whether or not the listener handled the click, with the outcome passed as the
        // second argument.
        onItemSelected(items.get(position), handled);

        // Closing the drawer fires onDrawerClosed, which commits any fragment still pending.
        getDrawerLayout().closeDrawer(getRecyclerView());
    }

    /**
     * Changes the existing layout params object in place instead of setting a new one.
     */
    private void applyRecyclerWidth() {
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        params.width = drawerWidth;
    }

    /**
     * Makes the pending fragment current, replaces the content frame with it and clears the
     * pending slot; pendingFragment must be non-null.
     */
    private void commitPendingFragment() {
        currentFragment = pendingFragment;

        // A divider item as current item causes the options menu to be rebuilt.
        if (currentItem != null && currentItem.isDivider()) {
            invalidateOptionsMenu();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(DrawerIds.content_frame, pendingFragment);
        transaction.commit();
        pendingFragment = null;
    }
    /**
     * Appends an entry for a non-header item when the back stack is enabled, first trimming
     * entries for the same item.
     */
    private void pushBackState(DrawerItem item, Bundle arguments) {
        if (item.isHeader()) {
            return;
        }

        if (isBackStackEnabled()) {
            int count = 0;
            // Counts this item's entries from oldest to newest and removes each one past
            // getMaxBackStackSize; with a limit of 1 and two entries for X, the older stays, the
            // newer goes, and adding the new one leaves two.
            Iterator<ItemBackState> iterator = backStack.iterator();
            while (iterator.hasNext()) {
                ItemBackState backState = iterator.next();
                // Compares by identity, so only entries for this exact item object are counted.
                if (backState.drawerItemRef.get() == item)
                    if (++count > getMaxBackStackSize()) {
                        iterator.remove();
                    }
            }
            // Arguments are kept so going back replays the selection with the same Bundle.
            backStack.add(new ItemBackState(item, arguments));
        }
    }

    /**
     * A title color other than Integer.MIN_VALUE is applied after the icon, so it replaces any
     * drawable background.
     */
    private void applyBackground() {
        if (this.config.getIcon() != null) {
            getRecyclerView().setBackgroundDrawable(this.config.getIcon());
        }
        if (this.config.getTitleColor() != Integer.MIN_VALUE) {
            getRecyclerView().setBackgroundColor(this.config.getTitleColor());
        }
    }

    public MenuAdapter getAdapter() { return adapter; }

    /**
     * Null until the setup task has loaded the font.
     */
    public Typeface getTypeface() {
        return robotoMedium;
    }

    /**
     * Replaces the item list with a fresh createItems result, builds a new adapter for it and
     * selects the default item at once; does nothing before setup has created items.
     */
    public void rebuildItems() {
        if (this.items == null) return;

        // Old items drop their drawables and callbacks before the list is replaced.
        for (DrawerItem item : items) {
            item.clear();
        }

        // Counted to size the recycled view pools; for example, 5 headers and 12 items give 22
        // item views and 15 header views.
        int headers = 0;
        int nonHeaders = 0;

        items = createItems();

        for (DrawerItem item : items) {
            if (item.isHeader()) {
                headers++;
            } else {
                nonHeaders++;
            }
        }

        // The old adapter is destroyed before a new one takes over the list.
        if (adapter != null) {
            adapter.destroy();
        }

        // The click handlers must be attached again because the new adapter has no listener.
        adapter = new MenuAdapter(this, items, config);
        adapter.setListener(new MenuAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (!view.isSelected()) {
                    selectItem(position, null, false);
                }
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                DrawerItem item = items.get(position);
                return item.getListener() != null && item.getListener().onItemLongClick(item, DrawerActivity.this);
            }
        });

        // Pool sizes per view type: items, headers and the card view
        RecyclerView.RecycledViewPool recycledViewPool = recyclerView.getRecycledViewPool();
        recycledViewPool.setMaxRecycledViews(0, nonHeaders+10);
        recycledViewPool.setMaxRecycledViews(1, headers+10);
        recycledViewPool.setMaxRecycledViews(2, 1);
        // Clearing drops views made for the previous adapter so they are not reused for the new
        // items.
        recycledViewPool.clear();

        recyclerView.setAdapter(adapter);

        if (headerView != null)
            setCardView(headerView);

        // The default item must be in the new list; its index is passed straight to getItem and
        // selectItem.
        int defaultIndex = adapter.indexOf(getDefaultItem());
        getSupportActionBar().setTitle(adapter.getItem(defaultIndex).getTitle());
        getSupportActionBar().setSubtitle("");
        selectItem(defaultIndex, null, true);
    }
    /**
     * Called by fragment item listeners during selectItem or onConfigurationChanged; the fragment
     * is committed by commitPendingFragment.
     */
    void setPendingFragment(Fragment fragment) {
        this.pendingFragment = fragment;
    }

    /**
     * With the back stack enabled, returns to the newest earlier item; otherwise, or if none is
     * left, falls back to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (isBackStackEnabled()) {
            ItemBackState backState = null;
            // Pops from the newest end, discarding entries that are collected, are for the current
            // item or are headers.
            while (!backStack.isEmpty()) {
                backState = backStack.removeLast();
                // For example, with entries A then B and B current, B is discarded and A is
                // chosen; selecting A pushes A again, leaving only A.
                if (backState != null && backState.drawerItemRef.get() != null) {
                    if (backState.drawerItemRef.get() != currentItem &&
                            !backState.drawerItemRef.get().isHeader()) {
                        break;
                    }
                }
                backState = null;
            }

            // The item is still alive here, so it is selected with the arguments it had.
            if (backState != null && backState.drawerItemRef.get() != null) {
                selectDrawerItem(backState.drawerItemRef.get(), backState.arguments);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
        // Only enabled fragment items are rebuilt; their listener creates a new pending fragment
        // for the new configuration.
        if (currentItem != null && currentItem.hasFragment() && currentItem.isEnabled()) {
            currentItem.getListener().onItemClick(currentItem, this, null);
            // While the drawer is open, the new fragment is committed when the drawer closes.
            if (!drawerOpen) {
                commitPendingFragment();
            }
        }
    }

    /**
     * Inflates the drawer layout and starts background setup; items, adapter and toggle stay null
     * until that setup has run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(DrawerLayouts.activity_drawer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerLayout = findViewById(DrawerIds.drawer_layout);
        recyclerView = findViewById(DrawerIds.drawer_list);
        contentFrame = findViewById(DrawerIds.content_frame);

        // Creates setupTask, which the next line runs.
        startDeferredSetup();
        setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes the task skip the finish callback, so views are not wired after
        // destruction.
        if (setupTask != null && setupTask.getStatus() != AsyncTask.Status.FINISHED) {
            setupTask.cancel(true);
        }

        // Detaching the adapter first stops the list from binding items while they are cleared
        // below.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }

        if (adapter != null) {
            adapter.destroy();
        }

        if (config != null) {
            config.reset();
        }

        if (items != null) {
            for (DrawerItem item : items)
                item.clear();
            items.clear();
        }

        backStack.clear();

        super.onDestroy();
    }

    /**
     * DPAD up and down scroll the drawer list by 20 pixels, Menu toggles the drawer, and Back only
     * closes an open drawer; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                recyclerView.scrollBy(0, -20);
                handled = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                recyclerView.scrollBy(0, 20);
                handled = true;
                break;
            case KeyEvent.KEYCODE_MENU:
                if (drawerLayout.isDrawerOpen(getRecyclerView())) {
                    drawerLayout.closeDrawer(getRecyclerView());
                } else {
                    drawerLayout.openDrawer(getRecyclerView());
                }
                handled = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                if (drawerLayout.isDrawerOpen(getRecyclerView())) {
                    drawerLayout.closeDrawer(getRecyclerView());
                    handled = true;
                }
                break;
        }
        // Keys this method did not consume are passed to the superclass.
        return handled || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the item first, so the home button opens and closes the drawer; before
        // setup the toggle is null and only the superclass runs.
        return drawerToggle != null && drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Selects an item by object, looking up its index in the adapter; unknown items are ignored.
     */
    public void selectDrawerItem(DrawerItem drawerItem, Bundle arguments) {
        // Calls made before setup built the adapter are dropped.
        if (adapter == null) return;
        int index = adapter.indexOf(drawerItem);
        // Fragment items are committed at once when the drawer is closed; otherwise the commit
        // waits for the drawer to close.
        if (index >= 0)
            selectItem(index, arguments, drawerItem.hasFragment() && !drawerOpen);
    }

    /**
     * Sets the card view shown at the top of the drawer list, replacing any previous one.
     * If the adapter is not created yet, the view is kept and applied once it is.
     *
     * @param view The view to show as list header.
     */
    public void setCardView(View view) {
        // Before setup the view is only stored; the setup callback applies it.
        if (getAdapter() == null) {
            pendingCardView = view;
            return;
        }

        // The first card view shifts the selected row down by one.
        if (headerView == null && selectedPosition != -1) selectedPosition++;
        // The height cap applies to explicit sizes of 136 or more; MATCH_PARENT and WRAP_CONTENT
        // are negative and stay as set.
        headerView = view;
        pendingCardView = null;
        // Cap the card view height
        if (headerView.getLayoutParams() != null && headerView.getLayoutParams().height >= 136)
            headerView.getLayoutParams().height = 136;
        // Every row is rebound because adding a header shifts all item rows by one.
        getAdapter().setHeader(headerView);
        getAdapter().notifyDataSetChanged();
    }

    protected FrameLayout getContentFrame() {
        return contentFrame;
    }

    protected final Fragment getCurrentFragment() { return currentFragment; }

    /**
     * Returns the items, waiting up to about ten one-millisecond sleeps while the setup task is
     * creating them; null if still missing, an empty list if interrupted.
     */
    public List<DrawerItem> getItems() {
        try {
            if (items == null) {
                for (int i = 0; i < 10; i++) {
                    if (items != null) return items;
                    Thread.sleep(1);
                }
                return null;
            }
            return items;
        } catch (InterruptedException e) {
            return Collections.emptyList();
        }
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Called on the setup task's background thread.
     */
    public abstract MenuItemStyle createDrawerConfig();

    /**
     * Must be in the item list; its index is used to select it at startup and after a rebuild.
     */
    public abstract DrawerItem getDefaultItem();

    /**
     * Maximum number of back stack entries kept for one item before a new one is added.
     */
    public abstract int getMaxBackStackSize();

    public abstract boolean isBackStackEnabled();

    /**
     * Called on the background thread during setup and on the calling thread in rebuildItems.
     */
    public abstract List<DrawerItem> createItems();

    /**
     * Receives the item and whether its listener handled the selection.
     */
    public abstract void onItemSelected(DrawerItem drawerItem, boolean select);

    /**
     * One back stack entry: a weakly held item and the arguments it was selected with.
     */
    private static class ItemBackState {
        private WeakReference<DrawerItem> drawerItemRef;
        private Bundle arguments;

        ItemBackState(DrawerItem drawerItem, Bundle arguments) {
            this.drawerItemRef = new WeakReference<>(drawerItem);
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return "ItemBackState{" +
                    "drawerItem=" + drawerItemRef +
                    ", arguments=" + arguments +
                    '}';
        }
    }

    /**
     * Fills the content frame while the real fragment waits for the drawer to close.
     */
    public static class PlaceholderFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(DrawerLayouts.fragment_placeholder, container, false);
        }
    }

    /**
     * Runs the slow part of setup off the UI thread and then runs the finish callback on the UI
     * thread unless cancelled.
     */
    private static final class SetupTask extends AsyncTask<DrawerActivity, Void, Void> {
        private Runnable finishCallback;
        SetupTask(Runnable finishCallback) {
            this.finishCallback = finishCallback;
        }
        @Override
        protected Void doInBackground(final DrawerActivity... params) {
            // The activity is passed as the single execute argument.
            final DrawerActivity activity = params[0];
            activity.items = activity.createItems();
            activity.drawerToggle = new ActionBarDrawerToggle(activity, activity.drawerLayout,
                    DrawerStrings.drawer_open, DrawerStrings.drawer_close);
            final int nonHeader, header;

            // Must run before the width calculation, which uses actionBarSize.
            activity.readActionBarSize();

            // Drawer width: display width minus the action bar size, at most six action bar sizes.
            activity.drawerWidth = Math.min(activity.getDisplayWidth() - activity.actionBarSize, 6 * activity.actionBarSize);

            robotoMedium = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf");
            activity.config = activity.createDrawerConfig();
            activity.adapter = new MenuAdapter(activity, activity.items, activity.config);
            // Installed here and run by the global layout observer set up in the finish callback.
            activity.layoutListener = new LayoutReadyListener() {
                @Override
                public void onLayoutReady() {
                    int defaultIndex = activity.adapter.indexOf(activity.getDefaultItem());
                    activity.getSupportActionBar().setTitle(activity.items.get(defaultIndex).getTitle());
                    activity.getSupportActionBar().setSubtitle("");
                    activity.selectItem(defaultIndex, null, true);
                    activity.layoutListener = null;
                }
            };
            // Calculate number of headers and non-headers
            int nh = 0;
            int h = 0;
            for (DrawerItem item : activity.items) {
                if (item.isHeader()) {
                    h++;
                } else {
                    nh++;
                }
            }
            nonHeader = nh;
            header = h;

            // The pool belongs to the RecyclerView, so it is configured on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.RecycledViewPool recycledViewPool = activity.recyclerView.getRecycledViewPool();
                    recycledViewPool.setMaxRecycledViews(0, nonHeader + 10);
                    recycledViewPool.setMaxRecycledViews(1, header + 10);
                    recycledViewPool.setMaxRecycledViews(2, 1);
                }
            });

            return null;
        }

        /**
         * Dropping the callback on cancel ensures view wiring never runs for a cancelled setup.
         */
        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            finishCallback = null;
        }

        /**
         * Runs on the UI thread; the callback runs at most once and only if the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (finishCallback != null) {
                if (!this.isCancelled())
                    this.finishCallback.run();
                finishCallback = null;
            }
        }

        /**
         * Covers the no-argument cancel callback as well.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            finishCallback = null;
        }
    }

    /**
     * Callback run once the drawer list first has a nonzero size.
     */
    private interface LayoutReadyListener {
        void onLayoutReady();
    }
}
