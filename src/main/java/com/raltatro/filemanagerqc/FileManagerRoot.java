/*
 * Hosts two file-list fragments as a front panel and a back panel, next to a left column that can
 * sit in a drawer; the back panel is hidden in single mode and shown in double mode. Menus, keys,
 * touches and list clicks act on the front panel, and a touch, D-pad move or drag into the back
 * panel swaps the two panel references. Cut and copy state lives here and survives rotation and
 * process death through the retained instance and the saved bundle. A paste hands source and
 * target lists to the bound FileManagerService, which this activity observes so it can refresh
 * both panels once no copy or cut is running. Network shortcut paths and their database row ids
 * are kept in two parallel lists.
 */
package com.raltatro.filemanagerqc;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.raltatro.filecorelibrary.FileManagerCore;
import com.raltatro.filecorelibrary.MetaFile;
import com.raltatro.filecorelibrary.Paste;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves as the item click listener for both fragments' lists and as an Observer of
 * FileManagerService, whose notifications arrive through update.
 */
public class FileManagerRoot extends Activity implements AdapterView.OnItemClickListener, Observer {

    /**
     * Shortcut paths, index-aligned with mShortcutDbIdList: entry i in each list refers to the
     * same database row. loadShortcuts fills both, and the add and remove methods keep them in
     * step.
     */
    private ArrayList<String> mShortcutList;

    /**
     * Row ids returned by the shortcut database, used to delete the right row when a path is
     * removed.
     */
    private ArrayList<Long> mShortcutDbIdList;

    /**
     * Opened and closed around each read or write rather than held open.
     */
    private ShortcutDbAdapter mShortcutDb;

    // UI
    private Panel mFrontPanel = new Panel();
    /**
     * Front and back are swapped by exchanging these references, not by moving views. The front
     * panel is the one that receives menus, keys and item clicks.
     */
    private Panel mBackPanel = new Panel();

    /**
     * Its orientation follows the screen orientation (set in initLayout), and its layout
     * transition is created lazily on the first global layout.
     */
    private LinearLayout mRoot;

    /**
     * Fixed containers for R.id.f1 and R.id.f2. Which one is front depends only on the Panel
     * references.
     */
    private ViewGroup mVG1;
    private ViewGroup mVG2;

    /**
     * True while both panels are visible. It is restored from the bundle and updated by the init
     * and switch methods.
     */
    private boolean mDoubleMode = false;
    /**
     * When true, notifyResult returns the chosen Uri to the caller and finishes. A fresh start
     * sets it to false, and only the bundle restores it.
     */
    protected boolean mPickFileMode;

    /**
     * Start directory taken from the external intent. It is used only when the first panel's
     * fragment is created fresh.
     */
    private File mCurrentDirectory;

    /**
     * Non-null while the contextual action mode is shown; onDestroyActionMode resets it to null.
     */
    private ActionMode mCurrentActionMode;

    // Frag
    private FileManagerFragment mF1;
    /**
     * Fragments living in the f1 and f2 containers. The Panel objects point at them, and the drop
     * listeners call them directly.
     */
    private FileManagerFragment mF2;
    /**
     * Left column fragment; its selection mirrors the front panel's storage through
     * updateSelectionInfo.
     */
    private FileManagerMain mLeftPanel;

    // Service
    private FileManagerService mFileManagerService;

    // Paste management
    private Paste.PasteEnum mPasteMode = Paste.PasteEnum.NONE;
    /**
     * Files picked by cut or copy. The same list object is shared with the retained instance, so
     * it is cleared and refilled rather than replaced.
     */
    private ArrayList<MetaFile> mFilesToPaste;
    /**
     * Directory the pending cut or copy came from, saved as an access path in the bundle.
     */
    private MetaFile mSourceDirectory;

    // Starting paste dialog for the wait state
    private boolean mLaunchDialog = false;

    /**
     * Front panel container at the moment a drag starts, used to decide which container the drag
     * should bring forward.
     */
    private View mInitialDragView;

    /**
     * Read by onDestroyActionMode to decide whether to clear the selection. It is reset to true
     * after every destroy, so only stopEditMode with false keeps the selection.
     */
    private boolean mNeedToUnselectFiles;

    /**
     * Moves any panel whose root equals the given path back to internal storage. Only the front
     * panel also updates the left column, because that column reflects the front panel.
     */
    public void exitNotUsablePath(String path) {
        String storagePath = FileManagerUtils.STORAGE_PATH;

        if (mFrontPanel.rootPath.equals(path)) {
            changeFrontPanelSource(R.string.internal_storage, storagePath);
            mLeftPanel.setSelection(R.string.internal_storage);
        }
        if (mBackPanel.rootPath.equals(path)) {
            changeBackPanelSource(R.string.internal_storage, storagePath);
        }
    }

    /**
     * Sends every panel whose root is a Samba URL back to internal storage. The fields are set
     * first, and changePanelSource then sets them again from the root it actually resolves.
     */
    protected void exitFromNetwork() {
        String storagePath = FileManagerUtils.STORAGE_PATH;
        if ((mFrontPanel.rootPath != null)
                && mFrontPanel.rootPath.startsWith("smb://"))
        {
            mFrontPanel.storageId = R.string.internal_storage;
            mFrontPanel.rootPath = storagePath;
            mLeftPanel.setSelection(R.string.internal_storage);
            // Only the front panel updates the left column selection here, which matches the
            // handling in exitNotUsablePath.
            changePanelSource(mFrontPanel, R.string.internal_storage, storagePath);
        }

        if ((mBackPanel.rootPath != null)
                && mBackPanel.rootPath.startsWith("smb://"))
        {
            mBackPanel.storageId = R.string.internal_storage;
            mBackPanel.rootPath = storagePath;
            changePanelSource(mBackPanel, R.string.internal_storage, storagePath);
        }

    }

    /**
     * Rebuilds the contextual menu from scratch on every invalidate. Item ids are the same string
     * resource ids as their titles, and those ids are what the fragment's actionItemSelected
     * dispatches on. File operations are skipped when the current directory is a Samba root or
     * lies directly below one, and shortcut items for remote selections are added after that.
     * Returns true in every path, and the double mode item is added last unless a zipped directory
     * returned early.
     */
    private boolean prepareActionMenu(ActionMode actionMode, Menu menu) {

        menu.clear();
        ArrayList<MetaFile> selectedItems = mFrontPanel.fragment.getSelectedItems();

        MetaFile currentDir = mFrontPanel.fragment.getCurrentDirectory();
        MetaFile selectedFileInfo = mFrontPanel.fragment.getSelectedFileInfo();

        // Inside a Samba root or its direct child, none of the file operations, select all or
        // paste items are added; only the remote shortcut block below can add items.
        if (!FileManagerUtils.isSambaRoot(currentDir.getAccessPath())
                && !FileManagerUtils.isSambaRoot(currentDir.getParent()))
        {
            // True only when the current directory is a local java File that can be written, so
            // remote directories never get cut, delete, rename or compress.
            boolean canWriteFile = false;

            if (currentDir.isJavaFile()) {
                File dir = currentDir.getJavaFile();
                if (dir.canWrite())
                    canWriteFile = true;
            }


            // unique menus
            if (selectedItems.size() == 1) {

                // With exactly one item selected, that item becomes the fragment's selected file,
                // so the share intent and later actions use the same file.
                selectedFileInfo = selectedItems.get(0);
                mFrontPanel.fragment.setSelectedFileInfo(selectedFileInfo);

                // Shortcut entries get no file operations; they can only be handled by the remote
                // block below.
                if (!selectedFileInfo.isShortcut()) {
                    // DO_NOT_TOUCH lists protected paths: they still get details and copy, but
                    // never cut, delete or rename.
                    HashSet<String> hs = new HashSet<String>(FileManagerCore.DO_NOT_TOUCH.length);
                    Collections.addAll(hs, FileManagerCore.DO_NOT_TOUCH);


                    menu.add(0, R.string.details, 0, R.string.details)
                        .setIcon(R.drawable.ic_menu_info)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Cut needs both a writable directory and a path outside DO_NOT_TOUCH; copy,
                    // below, is always offered.
                    if (canWriteFile && !hs.contains(selectedFileInfo.getAccessPath())) {

                            menu
                                .add(0, android.R.string.cut, 0, android.R.string.cut)
                                .setIcon(R.drawable.ic_menu_file_cut)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    }

                    menu
                        .add(0, android.R.string.copy, 0, android.R.string.copy)
                        .setIcon(R.drawable.ic_menu_file_copy)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                    if (canWriteFile) {
                        // delete and rename
                        // delete in menu if available for the file
                        if (!hs.contains(selectedFileInfo.getAccessPath()) && !FileManagerUtils.isRemote(currentDir.getAccessPath())) {
                            // Delete and rename appear only together, and only when the file is
                            // neither protected nor in a remote directory.
                            menu.add(0, R.string.delete, 0, R.string.delete)
                                    .setIcon(R.drawable.ic_menu_delete)
                                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            menu
                                    .add(0, R.string.rename, 0, R.string.rename)
                                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        }


                        // 3. If a single file menu (shows "Extract" if a
                        // zip file or shows "Compress" for everything else)
                        if (selectedFileInfo.getMimeType() != null &&
                                selectedFileInfo.getMimeType().equalsIgnoreCase("application/zip"))
                            menu
                                .add(0, R.string.zip_extract_action, 9, R.string.zip_extract_action);
                        else
                            menu
                                .add(0, R.string.zip_compress_action, 9, R.string.zip_compress_action)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                    }

                    // share
                    if (selectedFileInfo.isJavaFile() && selectedFileInfo.isFile()) {
                        // Share is offered for a single local regular file; addShareSubMenu builds
                        // the intent from the fragment's selected file info set above.
                        addShareSubMenu(menu);
                    }

                    // if a directory and (on sdcard or on internal), allow to
                    // share over DLNA
                    PackageManager pm = getPackageManager();
                    // getApplicationInfo throws NameNotFoundException when the DLNA server package
                    // is absent, so the item is added only when that package is installed; the
                    // empty catch just leaves the item out.
                    if (selectedFileInfo.isDirectory() &&
                            (FileManagerUtils.isOnSDCard(selectedFileInfo.getAccessPath()) ||
                                    FileManagerUtils.isOnInternal(selectedFileInfo.getAccessPath())))
                        try {
                            pm.getApplicationInfo("com.raltatro.dlnaserv", 0);
                            menu
                            .add(0, R.string.dlna_share, 0, R.string.dlna_share)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        } catch (PackageManager.NameNotFoundException e) { }

                }
            } else {
                // Zero or several selected items land here. Inside a zipped directory the method
                // returns at once, so no select all, paste or double mode item is added.
                if (currentDir.isZippedFile())
                    return true;

                // details
                menu.add(0, R.string.details, 0, R.string.details)
                        .setIcon(R.drawable.ic_menu_info)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // delete
                if (canWriteFile)

                    menu.add(0, R.string.delete, 0, R.string.delete)
                            .setIcon(R.drawable.ic_menu_delete)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Cut and delete both require a writable directory; copy, details and share do
                // not.
                if (canWriteFile)

                    // cut
                    menu
                            .add(0, android.R.string.cut, 0, android.R.string.cut)
                            .setIcon(R.drawable.ic_menu_file_cut)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                // copy
                menu
                        .add(0, android.R.string.copy, 0, android.R.string.copy)
                        .setIcon(R.drawable.ic_menu_file_copy)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                // share
                if (currentDir.isJavaFile()) {
                    // addShareSubMenu returns early if any selected item is a directory, so a
                    // mixed selection gets no share item.
                    addShareSubMenu(menu);
                }

                // create a zip containing the files
                if (!FileManagerUtils.isRemote(currentDir.getAccessPath()))
                    menu
                            .add(0, R.string.zip_compress_action, 9, R.string.zip_compress_action)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            // multiple-selection menus

            // 3. Select all (disabled in no file inside)
            menu
                    .add(0, android.R.string.selectAll, 5, android.R.string.selectAll)
                    .setIcon(R.drawable.ic_menu_select_all)
                    .setEnabled(selectedItems.size() != mFrontPanel.fragment.getFileItemsCount());
            // 3. Select none
            menu.add(0, R.string.none_select, 5, R.string.none_select)
                    .setIcon(R.drawable.ic_menu_select_none);

            // 4. Paste
            menu.add(0, android.R.string.paste, 0, android.R.string.paste)
                    .setIcon(R.drawable.ic_menu_file_paste)
                    .setVisible(currentDir.canWrite() &&
                            getPasteMode() != Paste.PasteEnum.NONE &&
                            mFrontPanel.fragment.allowPasteInActionMenu())
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // Added even in Samba roots. selectedFileInfo is either the item set above or, when the
        // file block was skipped, the fragment's current selected file.
        if (selectedItems.size() == 1
                && FileManagerUtils.isRemote(selectedFileInfo.getAccessPath())) {

            // An entry that is itself a shortcut can only be removed.
            if (selectedFileInfo.getFileType() == MetaFile.FileType.Shortcut) { // remove from shortcuts
                menu.add(0, R.string.remove_from_shortcuts, 0, R.string.remove_from_shortcuts)
                        .setIcon(R.drawable.ic_menu_delete);

                // The index scan items appear only on builds whose Build.TYPE is "eng".
                if ("eng".equals(Build.TYPE)) {
                    menu.add(0, R.string.scan_network_index, 0, R.string.scan_network_index);
                    menu.add(0, R.string.scan_network_remove, 0, R.string.scan_network_remove);
                }

            } else if ((selectedFileInfo.getFileType() == MetaFile.FileType.SmbDir || selectedFileInfo
                    .getFileType() == MetaFile.FileType.SSHFile)
                    && !FileManagerUtils.isSambaRoot(currentDir.getAccessPath())
                    ) {
                // Toggle between add and remove, based on whether the exact access path is in the
                // loaded shortcut list. It is not offered inside the Samba root itself.
                ArrayList<String> shortcutList = getShortcutList();
                if (shortcutList.contains(selectedFileInfo.getAccessPath())) {
                    // delete shortcut
                    menu.add(0, R.string.remove_from_shortcuts, 0, R.string.remove_from_shortcuts)
                            .setIcon(R.drawable.ic_menu_delete);
                } else {
                    // add shortcut
                    menu.add(0, R.string.add_to_shortcuts, 0, R.string.add_to_shortcuts);
                }
            }
        }

        // The double mode item sits at order 99 and never shows as an action. prepareDoubleMenu
        // then sets its title and icon, which works because the item was just added.
        addDoubleMenu(menu, MenuItem.SHOW_AS_ACTION_NEVER, 99);
        prepareDoubleMenu(menu);

        return true;
    }

    /**
     * Attaches a ShareActionProvider holding an ACTION_SEND or ACTION_SEND_MULTIPLE intent. It
     * adds nothing if any selected item is a directory.
     */
    private void addShareSubMenu(Menu menu) {
        ArrayList<MetaFile> selectedItems = mFrontPanel.fragment.getSelectedItems();
        MetaFile selectedFileInfo = mFrontPanel.fragment.getSelectedFileInfo();
        // if one or more selected file is/are directory(ies),
        // return
        for (MetaFile m : selectedItems)
            if (m.isDirectory())
                return;

        menu.addSubMenu(
                        0, R.string.share, 0, R.string.share);
        // The item is looked up by the same string id it was added with; the null check guards the
        // rest of the setup.
        final MenuItem actionItem = menu.findItem(R.string.share);
        if (actionItem != null) {
            ShareActionProvider sap = new ShareActionProvider(getApplicationContext());
            actionItem.setActionProvider(sap).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            Intent i = new Intent(Intent.ACTION_SEND);
            // The provider is built on the application context, and starting an activity from a
            // non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // With one or zero selected items, the fragment's selected file supplies the type and
            // the single stream Uri.
            if (selectedItems.size() <= 1) {
                i.setType(selectedFileInfo.getMimeType());
                Uri uri = selectedFileInfo.getUri();
                i.putExtra(Intent.EXTRA_STREAM, uri);
            } else {

                int nbrUris = selectedItems.size();
                if (nbrUris == 0) {
                    return;
                }
                ArrayList<Uri> uris = new ArrayList<Uri>(nbrUris);
                String mimeType = null;
                for (int i2 = 0; i2 < nbrUris; i2++) {
                    MetaFile file = selectedItems.get(i2);
                    // Only regular files add a Uri and take part in the MIME merge.
                    if (file.isFile()) {
                        String tempMimeType = file.getMimeType();
                        if (mimeType == null)
                            mimeType = tempMimeType;
                        else if (!mimeType.equals(tempMimeType)
                                && !mimeType.equals("*/*")) {
                            // we have to unify mimetypes
                            int posMT = mimeType.indexOf('/');
                            int posTMT = tempMimeType.indexOf('/');
                            if (posMT != posTMT)
                                mimeType = "*/*";
                            else {
                                String gMT = mimeType.substring(0, posMT);
                                String gTMT = tempMimeType.substring(0, posTMT);
                                if (gMT.equals(gTMT))
                                    mimeType = mimeType.substring(0, posMT + 1)
                                            + "*";
                                else
                                    mimeType = "*/*";
                            }
                        }

                        uris.add(file.getUri());
                    }
                }
                if (mimeType == null)
                    mimeType = "*/*";

                // The same intent is switched to the multiple-stream action, carrying the whole
                // Uri list.
                i.setAction(Intent.ACTION_SEND_MULTIPLE);
                i.setType(mimeType);
                i.putExtra(Intent.EXTRA_STREAM, uris);
            }
            sap.setShareIntent(i);
        }
    }

    /**
     * Keeps the contextual action mode in step with the front fragment's edit mode. While editing,
     * the title is the selected count, for example "3". Outside edit mode the action mode is
     * finished without unselecting.
     */
    public void updateActionBar() {
        Log.d("actionmodedbug", "updateActionBar");
        if (mFrontPanel.fragment.isInEditMode()) {
            // Set before starting, so a later close by the user clears the selection.
            mNeedToUnselectFiles = true;
            startEditMode();

            ArrayList<MetaFile> selectedItems = mFrontPanel.fragment.getSelectedItems();
            if (selectedItems != null) {
                if (mCurrentActionMode != null) {
                    mCurrentActionMode.setTitle(Integer.toString(selectedItems.size()));
                }
            }
        } else {
            stopEditMode(false);
        }
    }

    /**
     * Starts the action mode once; later calls invalidate it, which runs onPrepareActionMode and
     * so prepareActionMenu again.
     */
    private void startEditMode() {

        if (mCurrentActionMode == null) {
            mCurrentActionMode = startActionMode(mActionModeCallback);
        } else {
            mCurrentActionMode.invalidate();
        }
    }

    /**
     * The flag must be set before finish, because finish triggers onDestroyActionMode, which reads
     * it. Does nothing when no action mode is shown.
     */
    private void stopEditMode(boolean unselectFiles) {

        if (mCurrentActionMode != null) {
            mNeedToUnselectFiles = unselectFiles;
            mCurrentActionMode.finish();
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // The menu stays empty here; prepareActionMenu fills it on each prepare.
            return true;
        }

        // Called each time the action mode is shown. Always called after
        // onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return prepareActionMenu(mode, menu);

        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // When the fragment does not handle the item, the menu is rebuilt through invalidate
            // and false is returned.
            boolean selectItemOK = true;
            if (mFrontPanel.fragment.actionItemSelected(item)) {
                selectItemOK = true;
            } else {
                selectItemOK = false;
                mode.invalidate();
            }
            return selectItemOK;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection unless stopEditMode(false) asked to keep it, then restores the
            // default of true for the next mode.
            if (mNeedToUnselectFiles) {
                mFrontPanel.fragment.unselectAllItems();
            }
            mCurrentActionMode = null;
            mNeedToUnselectFiles = true;
        }
    };

    /**
     * Sets up in this order: state from the bundle or the intent, FTP shortcuts, service start and
     * bind, layout and left column, panels from the retained instance or fresh fragments, panel
     * wiring, single or double mode, drop listeners, shortcuts, then the action bar. Panel wiring
     * must follow fragment creation, because it reads mF1 and mF2.
     */
    @SuppressLint("InflateParams") @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("FileManagerRoot","onCreate savedInstanceState = "+savedInstanceState);
        // On restore, the paste list is rebuilt from saved access paths through MetaFile.from.
        // mCurrentDirectory is not set on this path, so it stays null.
        if (savedInstanceState!= null) {
            mDoubleMode=savedInstanceState.getBoolean("doubleMode",false);
            mPickFileMode=savedInstanceState.getBoolean("pickFilemode",false);
            mPasteMode=(Paste.PasteEnum)savedInstanceState.getSerializable("pasteMode");
            if (savedInstanceState.getString("sourceDirectory")!=null)
                mSourceDirectory=MetaFile.from(savedInstanceState.getString("sourceDirectory"));
            mFilesToPaste=new ArrayList<MetaFile>();
            if (savedInstanceState.getSerializable("filesToPaste")!=null) {
                ArrayList<String> filesToPasteStrings=(ArrayList<String>)savedInstanceState.getSerializable("filesToPaste");
                for (int i=0;i<filesToPasteStrings.size();i++)
                    mFilesToPaste.add(MetaFile.from(filesToPasteStrings.get(i)));
            }


        }else {

            mDoubleMode = false;
            mPickFileMode = false;

            // For the custom file-manager action, the intent data is read as a file URI. A
            // malformed, non-file or missing URI falls back to no start directory.
            if ("raltatro.intent.action.FILE_MANAGER".equals(getIntent().getAction())) { //for external calls with the directory as start
                try {
                    mCurrentDirectory = new File(new URI(getIntent().getData().toString()));
                } catch (URISyntaxException | IllegalArgumentException | NullPointerException e) {
                    mCurrentDirectory = null;
                }
            } else {
                mCurrentDirectory=null;
            }
        }

        // FTP shortcuts are loaded into the shared FILEMANAGER store before any panel can ask
        // about them.
        FTPShortcutDbAdapter.FILEMANAGER.loadShortcuts(this);

        // The LAUNCH_DIALOG extra is read once and then cleared in the stored intent, so a later
        // recreation with the same intent does not show the paste dialog again.
        mLaunchDialog = getIntent().getBooleanExtra("LAUNCH_DIALOG", false);
        if (mLaunchDialog) {
            getIntent().putExtra("LAUNCH_DIALOG", false);
        }

        // startService
        if (mFileManagerService == null) {
            // The service is started as well as bound, so it keeps running after onDestroy
            // unbinds. Binding is asynchronous, and the fragments get the service in
            // onServiceConnected.
            startService(new Intent(this, FileManagerService.class));
            Intent intentService = new Intent(this, FileManagerService.class);
            bindService(intentService, mFileManagerServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Shows the paste dialog at once when a service reference is already held.
            if (mLaunchDialog) {
                getIntent().putExtra("LAUNCH_DIALOG", false);
                mFrontPanel.fragment.showDialog(FileManagerFragment.DIALOG_PASTE, -1);
            }
        }

        // UI

        setContentView(R.layout.root);

        // Must run after setContentView, which creates the panels root.
        mRoot = (LinearLayout) findViewById(R.id.panels_root);

        // Runs after each layout pass, but the transition is built only once (the null check),
        // with slide distances taken from the root size at that moment. A horizontal root slides
        // panels vertically by its height; a vertical root slides them horizontally by its width.
        mRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mRoot.getLayoutTransition() == null) {
                    LayoutTransition lt = new LayoutTransition();

                    if (mRoot.getOrientation() == LinearLayout.HORIZONTAL) {
                        int rootSize = mRoot.getHeight();
                        lt.setAnimator(LayoutTransition.APPEARING, ObjectAnimator.ofFloat(null, "TranslationY", rootSize, 0));
                        lt.setAnimator(LayoutTransition.DISAPPEARING,
                                ObjectAnimator.ofFloat(null, "TranslationY", 0, rootSize));
                    } else if (mRoot.getOrientation() == LinearLayout.VERTICAL) {
                        int rootSize = mRoot.getWidth();
                        lt.setAnimator(LayoutTransition.APPEARING, ObjectAnimator.ofFloat(null, "TranslationX", rootSize, 0));
                        lt.setAnimator(LayoutTransition.DISAPPEARING,
                                ObjectAnimator.ofFloat(null, "TranslationX", 0, rootSize));
                    }

                    lt.addTransitionListener(new LayoutTransition.TransitionListener() {

                        @Override
                        public void startTransition(LayoutTransition transition, ViewGroup container,
                                View view, int transitionType)
                        {
                        }

                        @Override
                        public void endTransition(LayoutTransition transition, ViewGroup container,
                                View view, int transitionType)
                        {
                            // When a panel view finishes appearing, the active highlight is set to
                            // match the current front and back references.
                            if ((view == mFrontPanel.view || view == mBackPanel.view)
                                    && transitionType == LayoutTransition.APPEARING)
                            {
                                // views have changed panel
                                mFrontPanel.fragment.setActiveAnimated(true);
                                mBackPanel.fragment.setActiveAnimated(false);
                            }
                        }

                    });
                    mRoot.setLayoutTransition(lt);

                }
            }
        });


        // The left column fragment comes from the layout, and initLayout below uses it.
        mLeftPanel = (FileManagerMain) getFragmentManager().findFragmentById(R.id.left_column);

        final ActionBar actionBar = getActionBar();

        // Only layouts with a drawer_layout have a drawer. Without one, the field stays null, and
        // the action bar shows its custom view instead of the title.
        mSlidingMenu = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mSlidingMenu != null) {
            mLeftPanel.setUp(R.id.left_column, mSlidingMenu);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        } else {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        }
        // Sets the root orientation and reloads the left column items.
        initLayout();

        // Registers this activity with the session singleton.
        FileManagerSession fileManagerSession = FileManagerSession.instance();
        fileManagerSession.setRootActivity(this);

        // Present after a configuration change. The retained Panel objects keep their ids, so the
        // container that was front before rotation stays front. Their views and fragments are
        // reassigned below.
        NonConfigurationInstance nci = (NonConfigurationInstance) getLastNonConfigurationInstance();

        if (nci != null) {
            // restore frag so that references are good
            mFrontPanel = nci.mFrontPanel;
            mBackPanel = nci.mBackPanel;
            mFilesToPaste = nci.mFilesToPaste;
            mSourceDirectory = nci.mSourceDirectory;
            mPasteMode = nci.mPasteMode;

            // Fragments already exist in the FragmentManager; they are attached, and their click
            // listener is pointed at this new activity. Failures are only logged.
            try {
                mF1 = (FileManagerFragment) getFragmentManager().findFragmentById(R.id.f1);
                mF1.setOnItemClickListener(this);
                FragmentTransaction trans = getFragmentManager().beginTransaction();
                trans.attach(mF1);
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                trans.commit();

                mF2 = (FileManagerFragment) getFragmentManager().findFragmentById(R.id.f2);
                mF2.setOnItemClickListener(this);
                trans = getFragmentManager().beginTransaction();
                trans.attach(mF2);
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                trans.commit();
            } catch (Exception e) {
                Log.e("FileManagerRoot", "onCreate", e);
            }
        } else {
            // A fresh start puts both panels at internal storage, with f1 in front.
            mFrontPanel.id = R.id.f1;
            mFrontPanel.storageId = R.string.internal_storage;
            mFrontPanel.rootPath = FileManagerUtils.STORAGE_PATH;

            mBackPanel.id = R.id.f2;
            mBackPanel.storageId = R.string.internal_storage;
            mBackPanel.rootPath = FileManagerUtils.STORAGE_PATH;

            // Paste state is reset only without a bundle, so values restored from the bundle above
            // are kept.
            if (savedInstanceState == null) {
                mFilesToPaste = new ArrayList<MetaFile>();
                mSourceDirectory = null;
                mPasteMode = Paste.PasteEnum.NONE;
            }

            try {
                // Only the first panel opens at the directory passed in by the external intent.
                // The second starts at its root. Panels that the FragmentManager restored from
                // the saved state are taken as they are.
                mF1 = (FileManagerFragment) getFragmentManager().findFragmentById(R.id.f1);
                FragmentTransaction trans = getFragmentManager().beginTransaction();
                if (mF1 == null) {
                    mF1 = FileManagerFragment.newInstance(0, mFrontPanel.rootPath, mCurrentDirectory != null ? mCurrentDirectory.getPath() : null);
                    trans.add(R.id.f1, mF1);
                }
                mF1.setOnItemClickListener(this);
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                trans.commit();

                mF2 = (FileManagerFragment) getFragmentManager().findFragmentById(R.id.f2);
                trans = getFragmentManager().beginTransaction();
                if (mF2 == null) {
                    // The second panel always starts at its root with no start directory.
                    mF2 = FileManagerFragment.newInstance(0, mBackPanel.rootPath, null);
                    trans.add(R.id.f2, mF2);
                }
                mF2.setOnItemClickListener(this);
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                trans.commit();
            } catch (Exception e) {
                Log.e("FileManagerRoot", "onCreate", e);
            }
        }

        // Wires each panel to the container and fragment given by its id. This keeps the front and
        // back choice correct whether the Panel objects are fresh or retained.
        mVG1 = (ViewGroup) findViewById(R.id.f1);
        mVG2 = (ViewGroup) findViewById(R.id.f2);

        if (mFrontPanel.id == R.id.f1) {
            mFrontPanel.view = mVG1;
            mFrontPanel.fragment = mF1;
            mBackPanel.view = mVG2;
            mBackPanel.fragment = mF2;
        } else {
            mFrontPanel.view = mVG2;
            mFrontPanel.fragment = mF2;
            mBackPanel.view = mVG1;
            mBackPanel.fragment = mF1;
        }

        // Shows or hides the back panel to match mDoubleMode, which a restored bundle may have set
        // to true.
        if (mDoubleMode) {
            initDouble();
        } else {
            initSingle();
        }

        // Returning true on DRAG_STARTED keeps this container receiving the drag. A drop goes to
        // the fragment in this container, and entering the container brings it to front. All other
        // events return false.
        mVG1.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                boolean rc = false;
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        rc = true;
                        break;

                    case DragEvent.ACTION_DROP:
                        rc = mF1.dropFiles(event);
                        break;

                    case DragEvent.ACTION_DRAG_ENTERED:
                        switchFromVG2ToVG1();
                        break;
                }
                return rc;
            }
        });

        // Same handling as the first container, mirrored for f2.
        mVG2.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                boolean rc = false;
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        rc = true;
                        break;
                    case DragEvent.ACTION_DROP:
                        rc = mF2.dropFiles(event);
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        switchFromVG1ToVG2();
                        break;
                }
                return rc;
            }
        });

        // Shortcuts load after the panels exist; updateActionBar then reflects any edit mode the
        // front fragment restored.
        loadShortcuts();
        updateActionBar();
    }

    //save pending operation is the application is killed
    @Override
    public void onSaveInstanceState(Bundle outState) {
        //oncreate must restore the folder and files to paste
        //saving the following values must be enough to be able to resume the same state when the app is killed

        outState.putBoolean("doubleMode", mDoubleMode);
        // The paste list is saved as access path strings and rebuilt with MetaFile.from in
        // onCreate. A null list is saved as an empty list, and the source directory is written
        // only when set.
        outState.putBoolean("pickFilemode", mPickFileMode);

        //transform File into string for this bundle
        ArrayList<String> filesToPasteStrings=new ArrayList<String>();
        if (mFilesToPaste!=null) {
            for (int i = 0; i < mFilesToPaste.size(); i++)
                filesToPasteStrings.add(mFilesToPaste.get(i).getAccessPath());
        }

        outState.putSerializable("filesToPaste", filesToPasteStrings);
        outState.putSerializable("pasteMode", mPasteMode);
        if (mSourceDirectory!=null)
            outState.putString("sourceDirectory", mSourceDirectory.getAccessPath());

        super.onSaveInstanceState(outState);
    }

    /**
     * Hands the Panel objects, which still reference the old views and fragments, plus the paste
     * state to the next instance. onCreate reassigns the views and fragments.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        NonConfigurationInstance nci = new NonConfigurationInstance();
        nci.mFrontPanel = mFrontPanel;
        nci.mBackPanel = mBackPanel;
        nci.mFilesToPaste = mFilesToPaste;
        nci.mSourceDirectory = mSourceDirectory;
        nci.mPasteMode = mPasteMode;
        return nci;
    }

    @Override
    public void onResume() {
        super.onResume();


        // Shows the paste progress dialog again if the service is still copying or cutting on
        // return.
        if (mFileManagerService != null)
            if (mFileManagerService.isCopying()||mFileManagerService.isCutting()) {
                mFrontPanel.fragment.showDialog(FileManagerFragment.DIALOG_PASTE, -1);
            }

        // Receivers registered here are unregistered in onPause, so they are active only while
        // resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateListener, filter);
        IntentFilter f = new IntentFilter("com.raltatro.action.MEDIA_MOUNTED");
        f.addAction("com.raltatro.action.MEDIA_UNMOUNTED");
        // With a data scheme in the filter, only media intents carrying a file Uri match.
        f.addDataScheme("file");
        registerReceiver(mExternalStorageReceiver, f);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mExternalStorageReceiver);
        unregisterReceiver(mNetworkStateListener);

        // Leaving during a paste without finishing moves the progress to a status bar
        // notification; onDestroy removes it.
        if (!isFinishing()) {
            if (isCopying() || isCutting()){
                startStatusbarNotification();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The notification can only be removed while the service reference is still held, before
        // unbinding.
        removeStatusbarNotification();
        // Detaches the observer if the service is connected, then unbinds the binding onCreate made.
        if (mFileManagerService != null) {
            mFileManagerService.deleteObserver(this);
        }
        unbindService(mFileManagerServiceConnection);
        super.onDestroy();
    }

    public FileManagerService getFileManagerService() {
        return mFileManagerService;
    }

    /**
     * Mutable panel state. id is the container id, storageId is the string resource the left
     * column selects, and rootPath is the access path of the panel's root.
     */
    private class Panel {
        public int id;
        public int storageId;
        public String rootPath;
        public FileManagerFragment fragment;
        public View view;
    }

    /**
     * Carries panel and paste state across a configuration change through
     * onRetainNonConfigurationInstance.
     */
    private static class NonConfigurationInstance {
        public Panel mFrontPanel;
        public Panel mBackPanel;
        public ArrayList<MetaFile> mFilesToPaste;
        public MetaFile mSourceDirectory;
        public Paste.PasteEnum mPasteMode;
    }

    /**
     * Mount and unmount broadcasts refresh the external storage entries in the left column.
     */
    private final BroadcastReceiver mExternalStorageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLeftPanel.updateExternal();
        }
    };

    private BroadcastReceiver mNetworkStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity change refreshes the external and network entries in the left
            // column.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                mLeftPanel.updateExternal();
            }
        }
    };

    /**
     * Resets the panel's fragment to a new root and lists it, then records the storage id and the
     * root that was actually used. For example, an unresolvable path lists internal storage, and
     * rootPath becomes STORAGE_PATH's access path.
     */
    private void changePanelSource(Panel panel, int storageId, String rootPath) {
        FileManagerFragment frag = panel.fragment;
        MetaFile newRoot = MetaFile.from(rootPath);
        // A path that cannot be resolved falls back to internal storage. panel.rootPath is then
        // taken from the root actually used.
        if (newRoot == null) { // non usable path
            newRoot = MetaFile.from(FileManagerUtils.STORAGE_PATH);
        }
        frag.setNewRoot(newRoot);
        frag.listFiles(newRoot, false, false);

        panel.storageId = storageId;
        panel.rootPath = newRoot.getAccessPath();
    }

    public void changeFrontPanelSource(int storageId, String rootPath) {
        changePanelSource(mFrontPanel, storageId, rootPath);
    }

    public void hideLeftPane() {
        if (mSlidingMenu != null) {
            mSlidingMenu.closeDrawers();
        }
    }

    public void changeBackPanelSource(int storageId, String rootPath) {
        changePanelSource(mBackPanel, storageId, rootPath);
    }

    /**
     * Focuses the front panel, then sends it a BACK key with a null event.
     */
    protected void goTopOfFrontPanel() {
        setFocusOnFrontPanel();
        mFrontPanel.fragment.onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }

    /**
     * Updates only the recorded storage and root, not the fragment's listing, then syncs the path
     * bar and the left column.
     */
    protected void setInternalStorageOnFrontPanel() {
        mFrontPanel.storageId = R.string.internal_storage;
        mFrontPanel.rootPath = FileManagerUtils.STORAGE_PATH;
        updateSelectionInfo();
    }

    /**
     * Null when the layout has no drawer; every drawer method checks this.
     */
    DrawerLayout mSlidingMenu;

    /**
     * Landscape places the panels side by side (horizontal), and any other orientation stacks them
     * (vertical). The left column items are reloaded in both cases.
     */
    private void initLayout() {
        Log.d("FileManagerRoot", "initLayout");
        int orient = getResources().getConfiguration().orientation;
        if (mRoot != null)
        {
            if (orient == Configuration.ORIENTATION_LANDSCAPE) {
                mRoot.setOrientation(LinearLayout.HORIZONTAL);

            } else {
                mRoot.setOrientation(LinearLayout.VERTICAL);
            }
        }

        mLeftPanel.reloadItems(getLayoutInflater());

    }

    /**
     * Hides the back panel and focuses the front one.
     */
    private void initSingle() {
        Log.d("FileManagerRoot", "initSingle");
        mBackPanel.view.setVisibility(View.GONE);
        setFocusOnFrontPanel();
        mDoubleMode = false;
    }

    /**
     * Both panels become visible, with only the front one marked active.
     */
    private void initDouble() {
        Log.d("FileManagerRoot", "initDouble");

        mFrontPanel.view.setVisibility(View.VISIBLE);
        mFrontPanel.fragment.setActive(true);

        mBackPanel.view.setVisibility(View.VISIBLE);
        mBackPanel.fragment.setActive(false);

        mDoubleMode = true;

    }

    /**
     * Tests screen coordinates against the panel's on-screen rectangle, with inclusive edges. When
     * not fullscreen, the rectangle shrinks by the fragment view's padding. Example: a panel at
     * x=100, 400 wide, with left and right padding of 20, gives left=120, right=480. Returns false
     * when the fragment has no view.
     */
    private boolean isPointInsidePanel(Panel panel, float x, float y, boolean fullscreen) {
        boolean rc = false;
        View contentView = panel.fragment.getView();
        if (contentView != null) {
            int[] panelLocation = new int[2];
            panel.view.getLocationOnScreen(panelLocation);

            int w = panel.view.getWidth() - (fullscreen ? 0
                    : (contentView.getPaddingRight() + contentView.getPaddingLeft()));
            float left = panelLocation[0] + (fullscreen ? 0 : contentView.getPaddingLeft());
            float right = left + w;
            if (!(x < left) && !(x > right)) {
                int h = panel.view.getHeight() - (fullscreen ? 0
                        : contentView.getPaddingTop() + contentView.getPaddingBottom());
                float top = panelLocation[1] + (fullscreen ? 0 : contentView.getPaddingTop());
                float bottom = top + h;
                if (!(y < top) && !(y > bottom)) {
                    rc = true;
                }
            }
        }
        return rc;
    }


    /**
     * Returns true only if it actually opened the drawer.
     */
    public boolean openSlidingMenu() {
        boolean handled = false;
        if (mSlidingMenu != null && !mSlidingMenu.isDrawerOpen(mLeftPanel.getView())) {
            mSlidingMenu.openDrawer(mLeftPanel.getView());
            handled = true;
        }
        return handled;
    }

    /**
     * False when there is no drawer.
     */
    public boolean isSlidingMenuOpen()
    {
        boolean handled = false;
        if (mSlidingMenu != null ) {
            handled = mSlidingMenu.isDrawerOpen(mLeftPanel.getView());
        }
        return handled;
    }

    /**
     * BACK goes to the front fragment first, and onPrevious runs if the fragment does not handle
     * it. Each D-pad direction asks where focus would go next and swaps the panels when that
     * target lies inside the back panel. Returns false for every key, and super.onKeyDown is not
     * called.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("FileManagerRoot", "onKeyDown " + keyCode);

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            FileManagerFragment fmf = mFrontPanel.fragment;

            if (!fmf.onKeyDown(keyCode, event)) {
                fmf.onPrevious();
            }

        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {

            View next;
            if (getCurrentFocus() != null) {
                next = getCurrentFocus().focusSearch(View.FOCUS_RIGHT);
                // Climbs from the focus target through its parents until it reaches the back
                // panel's view or runs out of View parents.
                while (next != null && next != mBackPanel.view && next.getParent() != null
                        && next.getParent() instanceof View)
                    next = (View) next.getParent();
                if (next != null && next == mBackPanel.view)
                    swap();
            }

        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {

            View next;
            if (getCurrentFocus() != null) {
                next = getCurrentFocus().focusSearch(View.FOCUS_LEFT);
                while (next != null && next != mBackPanel.view && next.getParent() != null
                        && next.getParent() instanceof View)
                    next = (View) next.getParent();
                if (next != null && next == mBackPanel.view)
                    swap();
            }

        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            View next;
            if (getCurrentFocus() != null) {
                next = getCurrentFocus().focusSearch(View.FOCUS_DOWN);
                while (next != null && next != mBackPanel.view && next.getParent() != null
                        && next.getParent() instanceof View)
                    next = (View) next.getParent();
                if (next != null && next == mBackPanel.view)
                    swap();
            }
        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
            View next;
            if (getCurrentFocus() != null) {
                next = getCurrentFocus().focusSearch(View.FOCUS_UP);
                while (next != null && next != mBackPanel.view && next.getParent() != null
                        && next.getParent() instanceof View)
                    next = (View) next.getParent();
                if (next != null && next == mBackPanel.view)
                    swap();
            }
        }

        return false;
    }


    /**
     * With the drawer open, touches go through normally. In double mode, multi-touch goes only to
     * the front panel. A touch inside the front panel's padded area goes through normally. A touch
     * anywhere in the back panel is consumed: ACTION_DOWN swaps the panels, and none of these
     * events reach the back panel's children, so the first tap only brings that panel forward.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isSlidingMenuOpen()) {
            return super.dispatchTouchEvent(ev);
        }
        if (mDoubleMode) {
            float x = ev.getX();
            float y = ev.getY();

            if (ev.getPointerCount() > 1) {
                // just dispatch multi touch to front panel
                mFrontPanel.view.dispatchTouchEvent(ev);
                return true;
            }

            if (isPointInsidePanel(mFrontPanel, x, y, false)) {
                // just perform standard
            } else if (isPointInsidePanel(mBackPanel, x, y, true)) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    swap();
                    updateSelectionInfo();
                }
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Clicks from the back panel's list are dropped; only the front panel's list reaches its
     * fragment.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // forward event if listview of the same panel
        if ((mFrontPanel.view == mVG1 && parent == mF1.getListView())
                || (mFrontPanel.view == mVG2 && parent == mF2.getListView()))
            mFrontPanel.fragment.onItemClick(parent, v, position, id);
    }

    // depend on double mode
    private void swap() {
        // Flips the active highlight, then exchanges the Panel references; the containers stay
        // where they are. updateActionBar then follows the new front fragment's edit mode. Callers
        // also run updateSelectionInfo to sync the left column.
        Log.d("FileManagerRoot", "swap()");
        mFrontPanel.fragment.setActiveAnimated(false);
        mBackPanel.fragment.setActiveAnimated(true);
        Panel tmp = mFrontPanel;
        mFrontPanel = mBackPanel;
        mBackPanel = tmp;

        // reset to refresh icon and text

        updateActionBar();
    }

    /**
     * invalidateOptionsMenu makes the system call onPrepareOptionsMenu again for the new front
     * panel.
     */
    protected void updatePathBar() {
        mFrontPanel.fragment.updatePathBar();
        invalidateOptionsMenu();
    }

    /**
     * Selects internal storage in the left column, whatever the front panel's storageId is.
     */
    public void setStorageSelected() {
        updatePathBar();
        mLeftPanel.setSelection(R.string.internal_storage);
    }

    public void updateSelectionInfo() {
        updatePathBar();
        mLeftPanel.setSelection(mFrontPanel.storageId);
    }

    /**
     * Hides the back panel; the front panel is unchanged.
     */
    private void switchDoubleToSingle() {
        Log.d("FileManagerRoot", "switchDoubleToSingle");
        mDoubleMode = false;

        mBackPanel.view.setVisibility(View.GONE);
    }

    /**
     * Swaps first, so the hidden back panel becomes the front panel and is shown, while the old
     * front panel is already visible. The newly revealed panel therefore takes the actions.
     */
    private void switchSingleToDouble() {
        Log.d("FileManagerRoot", "switchSingleToDouble");
        Panel tmp = mFrontPanel;
        mFrontPanel = mBackPanel;
        mBackPanel = tmp;

        mDoubleMode = true;
        mFrontPanel.view.setVisibility(View.VISIBLE);

        // reset to refresh icon and text
        updateActionBar();
        updateSelectionInfo();
    }

    /**
     * Records the front panel container so switchToDragDestinationPanel can tell whether the front
     * has changed since the drag began.
     */
    public void onDragStarted() {
        mInitialDragView = mFrontPanel.view;
        Log.d("FileManagerRoot", "onDragStarted : current front panel is "
                + ((mInitialDragView == mVG1) ? "VG1" : "VG2"));
    }

    /**
     * Reapplies the layout and refreshes the options menu after a drag in double mode.
     */
    public void onDragEnded() {
        if (mDoubleMode) {
            initLayout();
            invalidateOptionsMenu();
        }
    }

    /**
     * In double mode, brings the other container forward only if the front is still the drag's
     * origin. In single mode, it switches to double, which puts the previously hidden panel in
     * front as the destination.
     */
    public void switchToDragDestinationPanel() {
        Log.d("FileManagerRoot", "switchToDragDestinationPanel() mDoubleMode=" + mDoubleMode);
        if (mDoubleMode) {
            if (mFrontPanel.view == mInitialDragView)
                if (mInitialDragView == mVG1) {
                    switchFromVG1ToVG2();

                } else {
                    switchFromVG2ToVG1();
                }
        } else {
            initLayout();
            Log.d("FileManagerRoot", "Switching to double panel mode");
            switchSingleToDouble();
            invalidateOptionsMenu();
        }
    }

    private void switchFromVG2ToVG1() {
        Log.d("FileManagerRoot", "Bringing panel 1 to front");
        if (mVG1 != mFrontPanel.view) {
            swap();
            updateSelectionInfo();
        }
    }

    private void switchFromVG1ToVG2() {
        Log.d("FileManagerRoot", "Bringing panel 2 to front");
        if (mVG2 != mFrontPanel.view) {
            swap();
            updateSelectionInfo();
        }
    }

    // option menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The double mode item is added first as an always-shown action, then the front fragment
        // adds its own items.
        addDoubleMenu(menu, MenuItem.SHOW_AS_ACTION_ALWAYS, 0);
        return mFrontPanel.fragment.onCreateOptionsMenu(menu);
    }

    public void addDoubleMenu(Menu menu, int showAsAction, int pos) {
        menu.add(0, R.string.double_mode, pos, R.string.double_mode)
                .setIcon(R.drawable.ic_menu_double).setShowAsAction(showAsAction);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Relies on the double mode item added in onCreateOptionsMenu.
        prepareDoubleMenu(menu);

        // the fragment may not be attached yet
        if (mFrontPanel.fragment.isAdded())
            mFrontPanel.fragment.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * The title and icon show the mode the item would switch to: "single" while in double mode,
     * "double" otherwise.
     */
    public void prepareDoubleMenu(Menu menu) {
        if (mDoubleMode)
            menu.findItem(R.string.double_mode).setTitle(R.string.single_mode)
                    .setIcon(R.drawable.ic_menu_single);
        else
            menu.findItem(R.string.double_mode).setTitle(R.string.double_mode)
                    .setIcon(R.drawable.ic_menu_double);
    }

    /**
     * Toggles the mode, then syncs the path bar, options menu and left column.
     */
    public void doubleMenuSelected() {
        if (mDoubleMode)
            switchDoubleToSingle();
        else
            switchSingleToDouble();
        updateSelectionInfo();
    }

    /**
     * The drawer toggle gets the item first. Home goes to the top of the front panel, double mode
     * toggles, and every other id goes to the front fragment, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mLeftPanel.getDrawerToggle() == null || !mLeftPanel.getDrawerToggle().onOptionsItemSelected(item)) {


            switch (item.getItemId()) {

                case android.R.id.home:
                    goTopOfFrontPanel();
                    break;

                case R.string.double_mode:
                    doubleMenuSelected();
                    break;

                default:
                    handled = mFrontPanel.fragment.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    //paste management
    protected Paste.PasteEnum getPasteMode () {
        return mPasteMode;
    }

    protected MetaFile getSourceDirectory() {
        return mSourceDirectory;
    }

    protected void setPasteMode(Paste.PasteEnum pasteMode) {
        mPasteMode = pasteMode;
    }

    protected ArrayList<MetaFile> getFilesToPaste () {
        return mFilesToPaste;
    }

    /**
     * Refills the shared list in place rather than replacing it. This relies on onCreate having
     * set mFilesToPaste to a non-null list on every path.
     */
    protected void oneFileCutCopy(Paste.PasteEnum pasteMode, MetaFile sourceDirectory, MetaFile fileToPaste) {
        mPasteMode = pasteMode;
        mSourceDirectory = sourceDirectory;
        mFilesToPaste.clear();
        mFilesToPaste.add(fileToPaste);
    }

    /**
     * Same as the single-file case, but copies every given file into the shared list.
     */
    protected void multiFileCutCopy (Paste.PasteEnum pasteMode,
            MetaFile sourceDirectory,
            ArrayList<MetaFile> filesToPaste) {
        mPasteMode = pasteMode;
        mSourceDirectory = sourceDirectory;
        mFilesToPaste.clear();
        mFilesToPaste.addAll(filesToPaste);
    }

    /**
     * Builds one target per file as the current directory joined with the file's last path
     * segment. Example: "/sdcard/a/photo.jpg" pasted into "/sdcard/b" gives "/sdcard/b/photo.jpg",
     * and "/sdcard/a/dir/" gives "/sdcard/b/dir" because the trailing slash is stripped first. Any
     * refused directory stops the whole paste. On success it starts the service operation and
     * shows the progress dialog, leaving the paste state in place.
     */
    protected void filePaste(MetaFile currentDirectory) {

        boolean doPaste = true;
        String absolutePath;
        String sourceDirectory;
        boolean isDirectory;

        int fileCount = mFilesToPaste.size();
        ArrayList<MetaFile> targetFiles = new ArrayList<MetaFile>(fileCount);

        // checking if the user's pasting directory is not a child of the
        // directory to paste
        for (MetaFile fileToPaste : mFilesToPaste) {
            // A directory's own path is its source; a file uses its parent. Only directories are
            // checked against the destination below.
            isDirectory = fileToPaste.isDirectory();

            if (isDirectory) {
               sourceDirectory = fileToPaste.getAccessPath();
            } else {
                sourceDirectory = fileToPaste.getParent();
            }

            absolutePath = fileToPaste.getAccessPath();

            // remove trailing separator
            if (absolutePath.endsWith("/"))
                absolutePath = absolutePath.substring(0, absolutePath.length() - 1);

            // remove path
            absolutePath = absolutePath.substring(absolutePath.lastIndexOf('/') + 1);

            // A separator is inserted only when the current directory path does not already end
            // with "/".
            MetaFile target = MetaFile.from(currentDirectory.getAccessPath() +
                    ((!(currentDirectory.getAccessPath().endsWith("/") || absolutePath
                    .startsWith("/"))) ? "/" : "") + absolutePath);


            // Refuses to paste a directory into itself or a folder below it, e.g. "/sdcard/a" into
            // "/sdcard/a/b" (but not into "/sdcard/ab"). The break abandons the whole paste, and
            // the partly built targetFiles list is dropped.
            if (isDirectory && (currentDirectory.getAccessPath() + "/").startsWith(sourceDirectory.replaceAll("/$", "") + "/")) {
                Toast.makeText(this,
                        getString(R.string.cannot_paste_folder_into_itself),
                        Toast.LENGTH_SHORT).show();
                doPaste = false;
                break;
            }
            targetFiles.add(target);
        }
        // The service gets a new source list, separate from mFilesToPaste, which a later cut or
        // copy clears. Any mode other than COPY is handed over as a cut.
        if (doPaste) {
            ArrayList<MetaFile> sourceFiles = new ArrayList<MetaFile>(mFilesToPaste.size());
            for (MetaFile fileToPaste : mFilesToPaste) {
                sourceFiles.add(fileToPaste);
            }
            if (mPasteMode == Paste.PasteEnum.COPY)
                mFileManagerService.copy(sourceFiles, targetFiles);
            else
                mFileManagerService.cut(sourceFiles, targetFiles);
            mFrontPanel.fragment.showDialog(FileManagerFragment.DIALOG_PASTE, -1);
        }
    }

    protected void stopFilePasting() {
        // Requires a bound service; mFileManagerService is used without a null check.
        mFileManagerService.stopPasting();
    }

    // Called when FileManagerService notifies its observers
    @Override
    public void update(Observable observable, Object data) {
        // At the end of a paste the panels show its result.
        if (!isCopying() && !isCutting()) {
            // Both panels refresh, since either may show the source or the target of the finished
            // paste.
            refreshPanels();
        }
    }

    protected void refreshPanels() {
        mFrontPanel.fragment.refreshFolder();
        mBackPanel.fragment.refreshFolder();
    }

    /**
     * Both panels are told about the changed path, whichever one shows it.
     */
    protected void contentHasChanged(String str) {
        mFrontPanel.fragment.directoryNeedUpdate(str);
        mBackPanel.fragment.directoryNeedUpdate(str);
    }

    public boolean isPickFileMode() {
        return mPickFileMode;
    }

    /**
     * Acts only in pick mode: a non-null Uri becomes the result intent's data with RESULT_OK, a
     * null Uri gives RESULT_CANCELED, and the activity finishes. Outside pick mode nothing
     * happens.
     */
    public void notifyResult(Uri intent) {
        if (mPickFileMode) {
            if (intent != null) {
                setResult(RESULT_OK, new Intent(null, intent));
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }

    public void setFocusOnThisFragment(Fragment frag) {
    }

    public void setFocusOnFrontPanel() {
        // Focus goes to the container view, not to a child list.
        mFrontPanel.view.requestFocus();
    }

    public boolean isCopying()
    {
        // False until the service connects and after it disconnects.
        return (mFileManagerService != null && mFileManagerService.isCopying());
    }

    public boolean isCutting()
    {
        return (mFileManagerService != null && mFileManagerService.isCutting());
    }

    /**
     * Runs some time after onCreate's bind. It registers this activity as observer, gives the
     * service to both fragments, and shows the paste dialog when the activity was launched with
     * LAUNCH_DIALOG. mLaunchDialog itself is not reset here.
     */
    private ServiceConnection mFileManagerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mFileManagerService = ((FileManagerService.FileManagerServiceBinder) service).getService();
            mFileManagerService.addObserver(FileManagerRoot.this);
            mFrontPanel.fragment.setFileManagerService(mFileManagerService);
            mBackPanel.fragment.setFileManagerService(mFileManagerService);
            //Display paste dialog if necessary
            if (mLaunchDialog) {
                mFrontPanel.fragment.showDialog(FileManagerFragment.DIALOG_PASTE, -1);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Every user of the service checks for null, so later calls become no-ops or false.
            mFileManagerService = null;
        }
    };

    private void startStatusbarNotification() {
        if (mFileManagerService != null) {
            // The service owns the notification; without a connection nothing is shown.
            mFileManagerService.startStatusbarNotification();
        }
    }

    private void removeStatusbarNotification() {
        if (mFileManagerService != null) {
            mFileManagerService.removeStatusbarNotification();
        }
    }

    // manage shortcut
    private void loadShortcuts() {
        // Rebuilds both parallel lists from every database row, in cursor order, so index i of
        // each refers to the same row. Column positions are looked up by the names "_id" and
        // "path".
        mShortcutList = new ArrayList<String>();
        mShortcutDbIdList = new ArrayList<Long>();
        mShortcutDb = new ShortcutDbAdapter(this);
        mShortcutDb.open();
        Cursor cursor = mShortcutDb.getAllShortcuts();
        if (cursor != null) {
            int rowIdColumnIndex = cursor.getColumnIndex("_id");
            int pathColumnIndex = cursor.getColumnIndex("path");
            int nbrShortcuts = cursor.getCount();
            if (nbrShortcuts > 0) {
                Log.d("FileManagerRoot", "loadShortcuts : found " + nbrShortcuts
                        + " shortcuts in the database");
                cursor.moveToFirst();
                // moveToFirst is safe because the count was checked to be positive, and the loop
                // stops when moveToNext returns false.
                do {
                    String shortcutPath = cursor.getString(pathColumnIndex);
                    mShortcutList.add(shortcutPath);
                    long rowid = cursor.getLong(rowIdColumnIndex);
                    mShortcutDbIdList.add(rowid);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        mShortcutDb.close();
        Log.d("FileManagerRoot", "loadShortcuts : found " + mShortcutList.size() + " shortcuts");
    }

    public ArrayList<String> getShortcutList() {
        return mShortcutList;
    }

    /**
     * Appends without a duplicate check, so adding the same path twice creates two rows and two
     * entries. The row id from the insert lands at the matching index.
     */
    public void addToShortcutList(String shortcutPath) {
        Log.d("FileManagerRoot", "adding shortcut " + shortcutPath);
        mShortcutList.add(shortcutPath);
        mShortcutDb.open();
        long rowid = mShortcutDb.insertShortcut(shortcutPath);
        mShortcutDb.close();
        mShortcutDbIdList.add(rowid);
    }

    public boolean isInShortcutList(MetaFile f) {
        ArrayList<String> shortcutList = getShortcutList();
        // Because && binds tighter than ||, non-FTP files are looked up by access path in the
        // local list, and FTP-type files are looked up in the FTP shortcut store.
        return !f.isGenericFTPFile() && shortcutList != null && shortcutList.contains(f.getAccessPath()) ||
                f.isGenericFTPFile() && FTPShortcutDbAdapter.FILEMANAGER
                .contains(FTPShortcutDbAdapter.FTPShortcut.createFromSSHFile(f.getGenericFTPFile()));

    }

    public void addToShortcutList(MetaFile f) {
        // SMB files go to the path list and database; every other file is stored as an FTP
        // shortcut built from its generic FTP file.
        if (f.isSmbFile()) {
            addToShortcutList(f.getAccessPath());
        } else {
            FTPShortcutDbAdapter.FILEMANAGER
                    .addToShortcutList(FTPShortcutDbAdapter.FTPShortcut.createFromSSHFile(f
                            .getGenericFTPFile()));
        }
    }

    /**
     * Removes the last matching entry and the id at the same index, then deletes that row only if
     * a match was found. Example: paths ["a","b","a"] with ids [1,2,3]; removing "a" deletes index
     * 2 and row 3.
     */
    public void removeFromShortcutList(String shortcutPath) {
        Log.d("FileManagerRoot", "removing shortcut " + shortcutPath);
        long rowid = -1;
        int s = mShortcutList.lastIndexOf(shortcutPath);
        if (s >= 0) {
            mShortcutList.remove(s);
            rowid = mShortcutDbIdList.get(s);
            mShortcutDbIdList.remove(s);
        }
        if (rowid >= 0) {
            mShortcutDb.open();
            mShortcutDb.deleteShortcut(rowid);
            mShortcutDb.close();
        }
    }

    public void removeFromShortcutList(MetaFile f) {
        // Mirrors addToShortcutList: SMB files by path, and others through the FTP shortcut store.
        if (f.isSmbFile()) {
            removeFromShortcutList(f.getAccessPath());
        } else {
            FTPShortcutDbAdapter.FILEMANAGER
                    .removeFromShortcutList(FTPShortcutDbAdapter.FTPShortcut.createFromSSHFile(f
                            .getGenericFTPFile()));
        }
    }

    /**
     * Appends the SFTP shortcuts to the list returned for FTP and returns that combined list.
     */
    public List<FTPShortcutDbAdapter.FTPShortcut> getFTPShortcutList() {
        List<FTPShortcutDbAdapter.FTPShortcut> shortcuts = FTPShortcutDbAdapter.FILEMANAGER.getFTPShortcutList();
        shortcuts.addAll(FTPShortcutDbAdapter.FILEMANAGER.getSFTPShortcutList());
        return shortcuts;
    }
}
