/*
 * Builds a drawer panel of four storage rows (internal, SD card, network, USB host) as children of
 * a LinearLayout. Each row's view id is its title string resource, so later code finds it with
 * findViewById and looks up its path in mMainListPath. A click, or a drag held still for one
 * second over an enabled row, passes that path to the hosting FileManagerRoot activity and marks
 * the row selected. While resumed, a handler loop refreshes free-space text every three seconds,
 * and updateExternal enables or disables the SD, USB and network rows from mount and connection
 * state. onCreate must fill the path map before onCreateView builds the rows.
 */
package com.raltatro.filemanagerqc;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.format.Formatter;
import android.util.Log;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltatro.environment.RaltatroUtils;
import com.raltatro.environment.SystemPropertiesProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FileManagerMain extends Fragment implements View.OnClickListener, View.OnDragListener {
    private LinearLayout mList;
    /**
     * Title string resource id of the selected row. It defaults to internal storage and is
     * restored from the saved "selected" key.
     */
    private int mSelected;
    /**
     * Maps each row's title resource id to the path handed to the activity on click; onItemClick
     * ignores ids with no entry.
     */
    private SparseArray<String> mMainListPath;
    private View mRootView;
    /**
     * Child index of the row that last had focus, so focus arriving on the list itself can be
     * passed back to that row.
     */
    private int mFocused = 0;
    private ArrayList<ItemData> mListItem;
    protected SharedPreferences mPreferences;
    private View mFragmentContainerView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private boolean mUserLearnedDrawer;
    private boolean mFromSavedInstanceState;
    /**
     * Value of vold_swap_state read in onCreateView. When it is 1, the icons and labels of the
     * internal and SD rows are exchanged and line3 shows the swap captions.
     */
    private int mStorageSwapped = 0;
    /**
     * Drag position that last restarted the hover timer; later location events are measured
     * against it for the movement threshold.
     */
    private float mPreviousDragEventX;
    private float mPreviousDragEventY;
    /**
     * Child index under the drag pointer, or -1 for none. It is reset at drag start and read when
     * hover message 2 fires.
     */
    private int mHoveredItemPosition;
    /**
     * Top edge of each row in list coordinates, captured at drag start and searched by
     * pointToPosition.
     */
    private int[] mListItemsTopPosition;

    /**
     * Preference key set once the drawer has been opened, so setUp stops opening it automatically.
     */
    protected String PREF_USER_LEARNED_DRAWER = "pref_user_learned_drawer";

    /**
     * A {@link android.view.View.OnFocusChangeListener} that listens to focus
     * events on the list items.
     */
    private View.OnFocusChangeListener mItemFocusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Linear scan to turn the focused view into its child index, because rows carry
                // resource ids, not positions.
                final int N = mList.getChildCount();
                for (int i = 0; i < N; i++) {
                    if (mList.getChildAt(i) == v) {
                        FileManagerMain.this.mFocused = i;
                        break;
                    }
                }
            }
        }
    };

    /**
     * Message 1 refreshes free space and re-posts itself after 3000 ms, forming a loop that runs
     * from onResume until onPause removes it. Message 2 is the drag-hover timer from onDrag: when
     * it fires, the activity switches to the drag destination panel and the hovered row is opened
     * as if clicked.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                updateAvailableStorage();
                sendEmptyMessageDelayed(1, 3000);
            } else if (msg.what == 2) {
                ((FileManagerRoot) getActivity()).switchToDragDestinationPanel();
                // The hovered index is read when the message fires, not when it was posted, so it
                // names the row under the pointer at that moment.
                View hoveredView = mList.getChildAt(mHoveredItemPosition);
                FileManagerMain.this.onItemClick(hoveredView);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mSelected = R.string.internal_storage;
        if (savedInstanceState != null) {
            mSelected = savedInstanceState.getInt("selected", mSelected);
        }
        // The SD path comes from the "sdcardPath" preference, falling back to the utility's SD
        // card directory.
        String sdPath = mPreferences.getString("sdcardPath", RaltatroUtils.getExternalStorageSDCardDirectory()
                .toString());
        Log.d("FileManagerMain", "SD : " + sdPath);
        String usbPath = mPreferences.getString("usbpath", RaltatroUtils.getExternalStorageUsbHostDirectory().toString());
        Log.d("FileManagerMain", "USB : " + usbPath);
        mMainListPath = new SparseArray<String>();
        // Clicking the internal row opens FileManagerUtils.STORAGE_PATH, while its free-space
        // figure is measured on the primary external storage directory (set in reloadItems).
        mMainListPath.put(R.string.internal_storage, FileManagerUtils.STORAGE_PATH);
        mMainListPath.put(R.string.sd_card_storage, sdPath);
        // Network storage has a scheme rather than a filesystem path, so it is never measured with
        // StatFs.
        mMainListPath.put(R.string.network_storage, "smb://");
        mMainListPath.put(R.string.usb_host_storage, usbPath);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the selected row id survives recreation; mount and network state are re-detected on
        // resume.
        outState.putInt("selected", mSelected);
        super.onSaveInstanceState(outState);
    }

    /**
     * Null until setUp has run.
     */
    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    /**
     * Removes every row and inflates one per ItemData. The item list is filled only when it is
     * empty, so later calls keep the existing models and their last measured sizes. The closing
     * updateExternal call relies on the SD row existing, which this method always creates.
     */
    public void reloadItems(LayoutInflater inflater) {
        boolean unifiedStorageActivated = SystemPropertiesProxy.getBoolean("persist.sys.raltatro.unioned", false);
        mList.removeAllViews();
        if (mListItem.isEmpty()) {
            ItemData itemData = new ItemData();
            // When swapped, the internal row shows the SD icon, and the SD row below shows the
            // internal icon.
            if (mStorageSwapped == 1) {
                itemData.setIconResId(R.drawable.ic_sdcard_normal);
            } else {
                itemData.setIconResId(R.drawable.ic_internal_normal);
            }
            itemData.textId = R.string.internal_storage;
            itemData.showAvailableStorage = true;
            itemData.storagePath = Environment.getExternalStorageDirectory().getPath();
            mListItem.add(itemData);

            itemData = new ItemData();
            if (mStorageSwapped == 1) {
                itemData.setIconResId(R.drawable.ic_internal_normal);
            } else {
                itemData.setIconResId(R.drawable.ic_sdcard_normal);
            }
            itemData.textId = R.string.sd_card_storage;
            itemData.showAvailableStorage = true;
            itemData.storagePath = mMainListPath.get(R.string.sd_card_storage);
            mListItem.add(itemData);

            itemData = new ItemData();
            itemData.setIconResId(R.drawable.ic_network_normal);
            itemData.textId = R.string.network_storage;
            itemData.showAvailableStorage = false;
            // The network row gets no storagePath, so updateAvailableStorage skips it.
            mListItem.add(itemData);

            itemData = new ItemData();
            itemData.setIconResId(R.drawable.ic_usb_normal);
            itemData.textId = R.string.usb_host_storage;
            itemData.showAvailableStorage = true;
            itemData.storagePath = mMainListPath.get(R.string.usb_host_storage);
            mListItem.add(itemData);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.left_panel_inter_item_space);

        for (ItemData itemData : mListItem) {
            // Only the internal row starts enabled; updateExternal enables the others once their
            // state is known.
            boolean enabled = itemData.textId == R.string.internal_storage;
            boolean selected = itemData.textId == mSelected;

            // Inflated without a parent; the layout params are supplied by addView below.
            View item = inflater.inflate(R.layout.main_list_item, null);
            item.setEnabled(enabled);
            item.setOnClickListener(this);
            // Using the title resource as view id is what lets findViewById(R.string.x) locate a
            // row, so the four textIds must stay distinct.
            item.setId(itemData.textId);
            ImageView icon = (ImageView) item.findViewById(R.id.icon);
            icon.setImageResource(itemData.getIconResId());
            item.setSelected(selected);

            TextView line1 = (TextView) item.findViewById(R.id.text_line1);
            // When swapped, the internal row is labelled as SD card and the SD row as internal
            // storage. The SD row reads "unified" when persist.sys.raltatro.unioned is set.
            if (mStorageSwapped == 1) {
                if (itemData.textId == R.string.internal_storage) {
                    line1.setText(R.string.sd_card_storage);
                } else if (itemData.textId == R.string.sd_card_storage) {
                    if (unifiedStorageActivated) {
                        line1.setText(R.string.internal_storage_unified);
                    } else {
                        line1.setText(R.string.internal_storage);
                    }
                } else {
                    line1.setText(itemData.textId);
                }
            } else {
                if (unifiedStorageActivated && itemData.textId == R.string.internal_storage) {
                    line1.setText(R.string.internal_storage_unified);
                } else {
                    line1.setText(itemData.textId);
                }
            }
            line1.setEnabled(enabled);

            TextView line2 = (TextView) item.findViewById(R.id.text_line2);
            line2.setEnabled(enabled);
            // At build time only the internal row passes the enabled test, so it alone gets a
            // free-space line here.
            if (itemData.showAvailableStorage && enabled) {
                itemData.availableStorage = getAvailableSize(itemData.storagePath);
                line2.setText(getFormattedAvailableSize(itemData.availableStorage));
                line2.setVisibility(View.VISIBLE);
            } else {
                line2.setVisibility(View.GONE);
            }

            // Line3 is shown only in swapped mode and only for the internal and SD rows, as the
            // primary or secondary caption.
            TextView line3 = (TextView) item.findViewById(R.id.text_line3);
            if (mStorageSwapped == 1) {
                if (itemData.showAvailableStorage) {
                    if (itemData.textId == R.string.internal_storage) {
                        line3.setEnabled(enabled);
                        line3.setText(R.string.storage_swapped_primary);
                    } else if (itemData.textId == R.string.sd_card_storage) {
                        line3.setEnabled(enabled);
                        line3.setText(R.string.storage_swapped_secondary);
                    } else {
                        line3.setVisibility(View.GONE);
                    }
                } else {
                    line3.setVisibility(View.GONE);
                }
            } else {
                line3.setVisibility(View.GONE);
            }

            item.setOnFocusChangeListener(mItemFocusChangeListener);
            mList.addView(item, layoutParams);
        }
        // get external state (storage mounts and network)
        updateExternal();
    }

    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.main_list, container, false);
        // Read before reloadItems because it decides the icons and labels of the first two rows.
        mStorageSwapped = SystemPropertiesProxy.getInt("vold_swap_state", 0);
        mList = (LinearLayout) mRootView.findViewById(R.id.main_file_list);
        // A fresh model list each time the view is created, so reloadItems rebuilds all four
        // items.
        mListItem = new ArrayList<ItemData>();
        reloadItems(inflater);
        mList.setFocusable(true);
        // When the list itself takes focus, focus is forwarded to the last focused row, which is
        // index 0 before any row has been focused.
        mList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mList.getChildAt(mFocused).requestFocus();
                }
            }
        });
        // Registered on the list, so drag coordinates are relative to the list, the same frame as
        // the row tops from getTop.
        mList.setOnDragListener(this);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks mounts and network at once, then starts the three-second free-space loop.
        updateExternal();
        mHandler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    public void onPause() {
        // Stops only the refresh loop; the drag-hover message is cancelled by the drag events
        // instead.
        mHandler.removeMessages(1);
        super.onPause();
    }

    /**
     * Must be called after the activity's view holds fragmentId. It wires the drawer toggle and
     * opens the drawer when the user has not yet learned it and mFromSavedInstanceState is false.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // After detach, getActivity would return null, so the callbacks do nothing once
                // the fragment is not added.
                if (!isAdded()) {
                    return;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // The first real open is stored, so later setUp calls do not open the drawer
                // automatically.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
            }
        };

        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Posted so syncState runs after the drawer layout has restored its open or closed state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Polls each row that has a path and updates its text only when the byte count changed.
     * availableStorage starts at -1, so the first poll always counts as a change. Disabled rows
     * still store the new value but keep their text.
     */
    private void updateAvailableStorage() {
        for (ItemData itemData : mListItem) {
            if (itemData.showAvailableStorage && itemData.storagePath != null) {
                long availableSize = getAvailableSize(itemData.storagePath);
                if (availableSize != itemData.availableStorage) {
                    itemData.availableStorage = availableSize;
                    View item = mList.findViewById(itemData.textId);
                    if (item != null && item.isEnabled()) {
                        TextView line2 = (TextView) item.findViewById(R.id.text_line2);
                        line2.setText(getFormattedAvailableSize(availableSize));
                    }
                }
            }
        }
    }

    /**
     * Reads the SD and USB paths from preferences again rather than from mMainListPath, and ends
     * with updateSelection so disabled rows are dimmed.
     */
    protected void updateExternal() {

        // detect SD card mount
        String mountPoint = mPreferences.getString("sdcardPath", RaltatroUtils.getExternalStorageSDCardDirectory()
                .toString());
        // reloadItems always creates this row, so the lookup is expected to succeed.
        View sdItem = mList.findViewById(R.string.sd_card_storage);
        TextView sdLine2 = (TextView) sdItem.findViewById(R.id.text_line2);
        if (isMounted(mountPoint)) {
            long availableSize = getAvailableSize(mountPoint);
            sdLine2.setText(getFormattedAvailableSize(availableSize));
            sdLine2.setVisibility(View.VISIBLE);
            setItemEnabled(sdItem, true);
        } else {
            sdLine2.setVisibility(View.GONE);
            setItemEnabled(sdItem, false);
            // If the selected row just lost its medium, the activity is asked to leave that path.
            if (sdItem.isSelected()) {
                ((FileManagerRoot) getActivity()).exitNotUsablePath(mountPoint);
            }
        }

        // detect USB host mount
        String usbMountPoint = mPreferences.getString("usbpath", RaltatroUtils.getExternalStorageUsbHostDirectory()
                .toString());
        File usbPath = new File(usbMountPoint);
        // When the USB directory does not exist, the USB row keeps whatever state it already had.
        if (usbPath.exists()) {
            View usbItem = mList.findViewById(R.string.usb_host_storage);
            TextView usbLine2 = (TextView) usbItem.findViewById(R.id.text_line2);
            if (isMounted(usbMountPoint)) {
                long availableSize = getAvailableSize(usbMountPoint);
                usbLine2.setText(getFormattedAvailableSize(availableSize));
                usbLine2.setVisibility(View.VISIBLE);
                setItemEnabled(usbItem, true);
            } else {
                usbLine2.setVisibility(View.GONE);
                setItemEnabled(usbItem, false);
                if (usbItem.isSelected()) {
                    ((FileManagerRoot) getActivity()).exitNotUsablePath(usbMountPoint);
                }
            }
        }

        // detect network connection
        boolean isNetworkConnected = RaltatroUtils.isNetworkConnected(getActivity());
        setItemEnabled(mList.findViewById(R.string.network_storage), isNetworkConnected);
        // The activity is told to leave the network whenever no connection is found, whether or
        // not the network row is selected.
        if (!isNetworkConnected) {
            ((FileManagerRoot) getActivity()).exitFromNetwork();
        }

        updateSelection();
    }

    /**
     * True only when the path differs, ignoring case, from primary external storage, its volume
     * state is mounted or mounted read-only, and the directory exists. If the SD preference equals
     * the primary path, the SD row is therefore always treated as unmounted.
     */
    private boolean isMounted(String mountPoint) {
        boolean mounted = false;
        File externalStorage = Environment.getExternalStorageDirectory();
        if (externalStorage != null) {
            // the primary external storage path is never reported as a mounted volume here
            if (!mountPoint.equalsIgnoreCase(externalStorage.getPath())) {
                String volumeState = RaltatroUtils.getVolumeState(mountPoint);
                if (volumeState != null
                        && (volumeState.equals(Environment.MEDIA_MOUNTED) || volumeState
                                .equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
                    File mountDir = new File(mountPoint);
                    if (mountDir.exists()) {
                        mounted = true;
                    }
                }
            }
        }
        return mounted;
    }

    @Override
    public void onClick(View v) {
        onItemClick(v);
    }

    /**
     * Order matters: the activity switches source first, then the row is selected, then the pane
     * is hidden. It is also called from hover message 2 with a row from getChildAt.
     */
    private void onItemClick(View v) {
        int id = v.getId();
        FileManagerRoot activity = ((FileManagerRoot) getActivity());
        if (mMainListPath.get(id) != null) {
            activity.changeFrontPanelSource(id, mMainListPath.get(id));

            setSelection(id);
            activity.hideLeftPane();
        }
    }

    protected void setSelection(int titleResId) {
        mSelected = titleResId;
        updateSelection();
    }

    /**
     * Expects each ItemData to have a row view, as reloadItems builds. Disabled rows are drawn at
     * 30% opacity, and the selected state follows mSelected.
     */
    private void updateSelection() {
        for (ItemData itemData : mListItem) {
            View item = mList.findViewById(itemData.textId);
            boolean disabled = ! item.isEnabled();
            boolean selected = itemData.textId == mSelected;
            ImageView icon = (ImageView)item.findViewById(R.id.icon);

            item.setAlpha(disabled ? 0.3f : 1.0f);
            icon.setImageResource(itemData.getIconResId());
            item.setSelected(selected);
        }
    }

    /**
     * Tolerates a null row; line3 is left untouched.
     */
    private void setItemEnabled(View item, boolean enabled) {
        if (item != null) {
            item.setEnabled(enabled);
            TextView line1 = (TextView) item.findViewById(R.id.text_line1);
            line1.setEnabled(enabled);
            TextView line2 = (TextView) item.findViewById(R.id.text_line2);
            line2.setEnabled(enabled);
        }
    }

    /**
     * Wrapper for of StatFs class to check the available space left on the device.
     * 
     * @see android.os.StatFs
     */
    private long getAvailableSize(String storagePath) {
        long availableSize = 0;
        try {
            StatFs stat = new StatFs(storagePath);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            availableSize = availableBlocks * blockSize;
        } catch (IllegalArgumentException e) {
            // if stat fail the storage is unavailable
        }
        return availableSize;
    }

    /**
     * Get the text about space left on the device.
     * 
     * @param availableSize
     *            The size of the free space.
     * @return The string giving the free space left.
     */
    private String getFormattedAvailableSize(long availableSize) {
        // Scales to the largest fitting unit using the activity's locale.
        return Formatter.formatFileSize(getActivity(), availableSize);
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        // Only DRAG_STARTED returns true, which is what keeps this view receiving the later events
        // of that drag.
        boolean dragEventHandled = false;

        switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED:
            Log.d("FileManagerMain", "onDrag : ACTION_DRAG_STARTED");
            // Row tops are captured once here, so hit-testing during the drag uses the layout as
            // it was at the start.
            buildItemLayoutTable();
            ((FileManagerRoot) getActivity()).onDragStarted();
            mHoveredItemPosition = -1;
            dragEventHandled = true;
            break;

        case DragEvent.ACTION_DRAG_ENTERED:
            Log.d("FileManagerMain", "onDrag : ACTION_DRAG_ENTERED");
            // The entry point becomes the movement baseline, truncated to whole pixels.
            mPreviousDragEventX = (int) event.getX();
            mPreviousDragEventY = (int) event.getY();
            break;

        case DragEvent.ACTION_DRAG_EXITED:
            Log.d("FileManagerMain", "onDrag : ACTION_DRAG_EXITED");
            // Leaving the list cancels any pending hover switch and removes the highlight.
            mHandler.removeMessages(2);
            clearItemBackground(mHoveredItemPosition);
            break;

        case DragEvent.ACTION_DRAG_LOCATION:
            Log.d("FileManagerMain", "onDrag : ACTION_DRAG_LOCATION");
            float x = event.getX();
            float y = event.getY();
            int hoveredItemPosition = pointToPosition((int) x, (int) y);
            if (hoveredItemPosition != mHoveredItemPosition) {
                // The new row is highlighted before the old one is cleared; both calls ignore -1
                // and disabled rows.
                highlightItemBackground(hoveredItemPosition);
                clearItemBackground(mHoveredItemPosition);
                mHoveredItemPosition = hoveredItemPosition;
            }

            // The timer restarts only after movement beyond the threshold on either axis. Small
            // jitter leaves it running, so holding still for 1000 ms over an enabled row fires
            // message 2.
            if (Math.abs(x - mPreviousDragEventX) > FileManagerFragment.VALID_MOVE_EVENT_THRESHOLD
                    || Math.abs(y - mPreviousDragEventY) > FileManagerFragment.VALID_MOVE_EVENT_THRESHOLD) {
                Log.d("FileManagerMain", "onDrag : ACTION_DRAG_LOCATION at x=" + x + " y=" + y);
                // -1 means the pointer is above the first row's top.
                boolean enabled = (hoveredItemPosition >= 0) && mList.getChildAt(hoveredItemPosition).isEnabled();
                mHandler.removeMessages(2);
                // start change current folder to drag destination action only if item is enabled
                // (erase any current timer and restart clock)
                if (enabled) {
                    Message msg = mHandler.obtainMessage(2);
                    mHandler.sendMessageDelayed(msg, 1000);
                }
                mPreviousDragEventX = x;
                mPreviousDragEventY = y;
            }
            break;

        case DragEvent.ACTION_DRAG_ENDED:
            Log.d("FileManagerMain", "onDrag : ACTION_DRAG_ENDED");
            // Cancels the hover timer, clears the highlight and tells the activity the drag is
            // over.
            mHandler.removeMessages(2);
            clearItemBackground(mHoveredItemPosition);
            ((FileManagerRoot) getActivity()).onDragEnded();
            break;

        case DragEvent.ACTION_DROP:
            // A drop on this panel triggers nothing; only hovering switches folders.
            Log.d("FileManagerMain", "onDrag : ACTION_DROP");
            break;

        default:
            break;
        }

        return dragEventHandled;
    }

    /**
     * Only enabled rows are highlighted.
     */
    private void highlightItemBackground(int position) {
        boolean highlight = false;

        if (position >= 0) {
            if (mList.getChildAt(position).isEnabled()) {
                highlight = true;
            }
        }

        if (highlight) {
            View view = mList.getChildAt(position);
            // Padding is saved and reapplied because setBackgroundResource can replace it with the
            // drawable's own padding.
            int paddingLeft = view.getPaddingLeft();
            int paddingRight = view.getPaddingRight();
            int paddingTop = view.getPaddingTop();
            int paddingBottom = view.getPaddingBottom();
            view.setBackgroundResource(R.drawable.main_list_item_background_hovered);
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    /**
     * Mirrors highlightItemBackground, restoring the normal background on enabled rows only.
     */
    private void clearItemBackground(int position) {
        boolean clearbackground = false;

        if (position >= 0) {
            View view = mList.getChildAt(position);
            if (view.isEnabled()) {
                clearbackground = true;
            }
        }
        if (clearbackground) {
            View view = mList.getChildAt(position);
            int paddingLeft = view.getPaddingLeft();
            int paddingRight = view.getPaddingRight();
            int paddingTop = view.getPaddingTop();
            int paddingBottom = view.getPaddingBottom();
            view.setBackgroundResource(R.drawable.main_list_item_background);
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    private void buildItemLayoutTable() {
        int itemCount = mList.getChildCount();

        mListItemsTopPosition = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            View item = mList.getChildAt(i);
            mListItemsTopPosition[i] = item.getTop();
        }
    }

    /**
     * Returns the last row whose top is at or above y; x is ignored. With tops [0, 120, 240, 360],
     * y=130 stops at i=2 and returns 1, y=500 falls through to row 3, and y=-5 returns -1.
     */
    private int pointToPosition(int x, int y) {
        int itemCount = mList.getChildCount();
        int hoveredItemPosition = itemCount - 1; // be default return the last item
        for (int i = 0; i < itemCount; i++) {
            // LinearLayout does not provide a pointToPosition method like
            // AdapterViews do, so use the list item positions recorded when the
            // drag started to determine which item was hovered
            if (mListItemsTopPosition[i] > y) {
                hoveredItemPosition = i - 1;
                break;
            }
        }
        return hoveredItemPosition;
    }

    /**
     * Per-row model. textId serves as both the row's view id and its key in mMainListPath, and an
     * availableStorage of -1 means not yet measured.
     */
    static class ItemData {
        int textId;
        int iconResId;
        boolean showAvailableStorage;
        long availableStorage;
        String storagePath;
        
        public ItemData() {
            availableStorage = -1;
            storagePath = null;
        }

        public int getIconResId() {
            return iconResId;
        }
        public void setIconResId(int resId) {
            iconResId = resId;
        }
    }
}
