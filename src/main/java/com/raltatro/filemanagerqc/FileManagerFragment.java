/*
 * Shows one folder in a list panel with a path bar, and turns the user's clicks, long presses,
 * menu items and dialogs into file operations. listFiles is the single entry for changing folder:
 * it records the folder, lists it on the calling thread unless FileManagerUtils calls the path
 * remote, then lists it on a worker thread, and showFiles hands the result to the adapter. The
 * host activity must be a FileManagerRoot, which keeps the clipboard mode, shortcuts and paste
 * requests; extractions run in FileManagerService, whose progress this panel observes while its
 * paste dialog is shown. Several actions rely on mSelectedFileInfo, which the last single
 * selection sets.
 */
package com.raltatro.filemanagerqc;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.filecorelibrary.FileManagerCore;
import com.raltatro.filecorelibrary.MetaFile;
import com.raltatro.filecorelibrary.Paste;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * One file panel: the path bar over the list of a folder, local, zipped or remote.
 */
public class FileManagerFragment extends ListFragment implements Observer {

    /**
     * The move, in pixels, that a drag must make before a hover is taken as a new one.
     */
    public static final int VALID_MOVE_EVENT_THRESHOLD = 10;

    /**
     * Dialog ids for showDialog; none is 0, which mPendingDialog uses to mean that no dialog
     * waits.
     */
    private static final int DIALOG_DELETE = 1;
    private static final int DIALOG_RENAME = 2;
    private static final int DIALOG_DETAILS = 3;
    static final int DIALOG_PASTE = 6;

    private final Handler mHandler = new Handler();
    /**
     * Formatted size of each listed file, keyed by access path; the adapter holds this same map,
     * so it is refilled in place and never replaced.
     */
    private final HashMap<String, String> mFilesInfo = new HashMap<String, String>();
    private FileManagerAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private FileManagerService mFileManagerService;
    private ProgressDialog mPasteDialog;
    private TextView mPathBar;
    private String mRootPath;
    /**
     * The folder shown, set before any listing, so that a panel without a view lists it once its
     * view exists.
     */
    private MetaFile mCurrentDir;
    /**
     * The one item last selected alone; rename, details and single-item actions act on it.
     */
    private MetaFile mSelectedFileInfo;
    /**
     * First visible row, saved by saveCurrentPosition and restored by listings that keep their
     * position.
     */
    private int mSavedPosition;
    /**
     * A dialog asked for before the activity was attached, 0 for none.
     */
    private int mPendingDialog;
    /**
     * Inactive panels are drawn at half opacity.
     */
    private boolean mActive = true;

    /**
     * The paths travel in the arguments, so onCreate reads them the same way as a saved state.
     */
    public static FileManagerFragment newInstance(int level, String rootPath, String startPath) {
        FileManagerFragment f = new FileManagerFragment();
        Bundle args = new Bundle();
        args.putInt("level", level);
        args.putString("rootPath", rootPath);
        args.putString("startPath", startPath);
        f.setArguments(args);
        return f;
    }

    private FileManagerRoot getRoot() {
        // The host activity must be a FileManagerRoot; any other host fails the cast.
        return (FileManagerRoot) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state holds the folder left open under startPath, so it wins over the original
        // arguments.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        mRootPath = state.getString("rootPath", FileManagerUtils.STORAGE_PATH);
        String startPath = state.getString("startPath");
        // When FileManagerUtils finds a root file for the start path, that root's path becomes the
        // panel's root, where Back stops.
        MetaFile root = startPath == null ? null : FileManagerUtils.getRootFile(getActivity(), startPath);
        if (root != null) {
            mRootPath = root.getAccessPath();
        }
        mCurrentDir = MetaFile.from(startPath != null ? startPath : mRootPath);
        // An unresolvable start path falls back to the root.
        if (mCurrentDir == null) {
            mCurrentDir = MetaFile.from(mRootPath);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.file_panel, container, false);
        mPathBar = (TextView) v.findViewById(R.id.path_bar);
        v.setAlpha(mActive ? 1f : 0.5f);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The click listener must be set through setOnItemClickListener before this runs, since it
        // is handed to the list only here.
        getListView().setOnItemClickListener(mOnItemClickListener);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return startDrag(view, position);
            }
        });
        listFiles(mCurrentDir, false, true);
        // A dialog requested while detached is shown now; its position is not kept.
        if (mPendingDialog != 0) {
            showDialog(mPendingDialog, -1);
            mPendingDialog = 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("rootPath", mRootPath);
        // The current folder is saved as the start path, so a recreated panel reopens it.
        outState.putString("startPath", mCurrentDir.getAccessPath());
    }

    @Override
    public void onDestroy() {
        if (mFileManagerService != null) {
            // Detaching first keeps the service from updating a destroyed panel, and the progress
            // dialog is dismissed so its window doesn't outlive the fragment.
            mFileManagerService.deleteObserver(this);
        }
        if (mPasteDialog != null) {
            mPasteDialog.dismiss();
        }
        super.onDestroy();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setFileManagerService(FileManagerService service) {
        mFileManagerService = service;
    }

    public void setNewRoot(MetaFile root) {
        mRootPath = root.getAccessPath();
    }

    public MetaFile getCurrentDirectory() {
        return mCurrentDir;
    }

    /**
     * Lists dir in the panel: local and zipped folders at once, remote ones on a worker thread.
     * keepPosition keeps the scroll position saved last; without keepSelection the selection ends.
     */
    public void listFiles(final MetaFile dir, final boolean keepPosition, boolean keepSelection) {
        mCurrentDir = dir;
        // Without a view only the folder is recorded, and onActivityCreated lists it later.
        if (getView() == null) {
            return;
        }
        if (!keepSelection) {
            unselectAllItems();
        }
        updatePathBar();
        final FileManagerRoot root = getRoot();
        final HashMap<String, String> info = new HashMap<String, String>();
        // Non-remote listings run here at once; remote ones go to a worker thread because they
        // wait on the network.
        if (!FileManagerUtils.isRemote(dir.getAccessPath())) {
            showFiles(dir, loadFiles(dir, root, info), info, keepPosition);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileManagerAdapter.ItemData> items = loadFiles(dir, root, info);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped when the panel has moved to another folder,
                        // compared by identity, or its view is gone, so a slow listing never
                        // overwrites a newer one.
                        if (dir == mCurrentDir && getView() != null) {
                            showFiles(dir, items, info, keepPosition);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Folders first, then files, each by name; at the network root, the saved shortcuts first,
     * then what SMB discovery finds.
     */
    private ArrayList<FileManagerAdapter.ItemData> loadFiles(MetaFile dir, FileManagerRoot root, HashMap<String, String> info) {
        ArrayList<FileManagerAdapter.ItemData> items = new ArrayList<FileManagerAdapter.ItemData>();
        List<MetaFile> files = new ArrayList<MetaFile>();
        try {
            // A failed listing is logged without user and password in the path and shows as an
            // empty folder.
            files = dir.listFiles();
        } catch (IOException e) {
            Log.w("FileManagerFragment", "listFiles " + getShortcutDisplayPath(dir.getAccessPath()), e);
        }
        // At the network root, the saved shortcuts come as view type 0 and entries found on the
        // network as type 1; only type 0 can be selected, so found entries are never cut, copied
        // or dragged.
        if (FileManagerUtils.isSambaRoot(dir.getAccessPath())) {
            ArrayList<String> paths = new ArrayList<String>(root.getShortcutList());
            for (FTPShortcutDbAdapter.FTPShortcut s : root.getFTPShortcutList()) {
                paths.add(s.getPath());
            }
            for (String path : paths) {
                MetaFile shortcut = MetaFile.shortcut(path);
                if (shortcut != null) {
                    items.add(new FileManagerAdapter.ItemData(0, shortcut));
                }
            }
            for (MetaFile f : files) {
                items.add(new FileManagerAdapter.ItemData(1, f));
            }
        } else {
            // Folders sort before files, and names compare ignoring case: folders "Docs" and
            // "apps" with files "b.txt" and "A.txt" order as "apps", "Docs", "A.txt", "b.txt".
            Collections.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                    : a.getFakeName().compareToIgnoreCase(b.getFakeName()));
            for (MetaFile f : files) {
                items.add(new FileManagerAdapter.ItemData(0, f));
                if (f.isFile()) {
                    // Only files get a size text; folders have none.
                    info.put(f.getAccessPath(), Formatter.formatFileSize(root, f.length()));
                }
            }
        }
        if (items.isEmpty()) {
            // An empty result gets one placeholder row of type 5 with no file, which clicks and
            // selection skip.
            items.add(new FileManagerAdapter.ItemData(5, null));
        }
        return items;
    }

    private void showFiles(MetaFile dir, ArrayList<FileManagerAdapter.ItemData> items, HashMap<String, String> info,
            boolean keepPosition) {
        mFilesInfo.clear();
        mFilesInfo.putAll(info);
        // The first listing creates the adapter; later ones swap its content, so the list keeps
        // the same adapter.
        if (mAdapter == null) {
            mAdapter = new FileManagerAdapter(this, dir.getAccessPath(), mFilesInfo, items);
            setListAdapter(mAdapter);
        } else {
            mAdapter.setFilesList(items, dir.getAccessPath());
        }
        if (keepPosition) {
            // Restores the row saved last; refreshFolder saves it just before listing.
            getListView().setSelection(mSavedPosition);
        }
    }

    public void refreshFolder() {
        if (mCurrentDir != null && getView() != null) {
            saveCurrentPosition();
            listFiles(mCurrentDir, true, true);
        }
    }

    public void directoryNeedUpdate(String path) {
        // Only an exact match of the access path refreshes; a subfolder or a differently written
        // path does not.
        if (mCurrentDir != null && path.equals(mCurrentDir.getAccessPath())) {
            refreshFolder();
        }
    }

    public void saveCurrentPosition() {
        mSavedPosition = getListView().getFirstVisiblePosition();
    }

    public void updatePathBar() {
        if (mPathBar == null || mCurrentDir == null) {
            return;
        }
        String path = getShortcutDisplayPath(mCurrentDir.getAccessPath());
        String name = FileManagerUtils.getRootDisplayName(getActivity(), path);
        if (FileManagerUtils.isRemote(path)) {
            path = "/" + path.substring(path.indexOf("://") + 3);
        } else if (path.startsWith(mRootPath)) {
            // Local paths inside the root are shown relative to it, after the root's display name
            // or, lacking one, the root path itself; a remaining "/" adds nothing.
            path = path.substring(mRootPath.length());
        }
        mPathBar.setText((name != null ? name : mRootPath) + (path.equals("/") ? "" : path));
    }

    public String getShortcutDisplayPath(String path) {
        return path.replaceFirst("://[^/]*@", "://");
    }

    /**
     * A folder, a .zip or a shortcut opens in the panel; a file goes back to the caller in pick
     * mode, else to its viewer.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The empty placeholder holds no file and is ignored.
        if (!(mAdapter.getItem(position) instanceof MetaFile)) {
            return;
        }
        MetaFile f = (MetaFile) mAdapter.getItem(position);
        if (f.isDirectory()) {
            // A shortcut is opened as the real remote folder, so Back then climbs its real parents
            // rather than the network root.
            listFiles(f.isShortcut() ? MetaFile.from(f.getAccessPath()) : f, false, true);
        } else if (f.isJavaFile() && "application/zip".equals(f.getMimeType())) {
            // Appending "/" makes from treat the .zip as the archive's top folder; only local
            // archives open this way.
            listFiles(MetaFile.from(f.getAccessPath() + "/"), false, true);
        } else if (getRoot().isPickFileMode()) {
            getRoot().notifyResult(f.getUri());
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(f.getUri(), f.getMimeType());
            // Without a matching app, a message is shown instead of starting the intent.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), R.string.no_application, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Back goes up one folder; false at the panel's root.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || mCurrentDir == null) {
            return false;
        }
        String path = mCurrentDir.getAccessPath();
        MetaFile parent = mCurrentDir.getParentFile();
        // Back is passed on, with false, at the panel's root, at a path FileManagerUtils calls a
        // root, or where no parent exists.
        if (parent == null || path.equals(mRootPath) || FileManagerUtils.isRoot(getActivity(), path)) {
            return false;
        }
        listFiles(parent, false, true);
        return true;
    }

    public void onPrevious() {
        FileManagerSession.instance().goPreviousLevel(this, getFragmentManager());
    }

    public void setActive(boolean active) {
        mActive = active;
        if (getView() != null) {
            getView().setAlpha(active ? 1f : 0.5f);
        }
    }

    public void setActiveAnimated(boolean active) {
        mActive = active;
        if (getView() != null) {
            getView().animate().alpha(active ? 1f : 0.5f);
        }
    }

    // selection
    public boolean isInEditMode() {
        return mAdapter != null && mAdapter.isMultipleSelectionEnabled();
    }

    public ArrayList<MetaFile> getSelectedItems() {
        return mAdapter == null ? new ArrayList<MetaFile>() : mAdapter.getSelectedItems();
    }

    public void unselectAllItems() {
        if (mAdapter != null) {
            mAdapter.unselectAllItems(true);
            mAdapter.notifyDataSetChanged();
        }
    }

    public MetaFile getSelectedFileInfo() {
        return mSelectedFileInfo;
    }

    public void setSelectedFileInfo(MetaFile f) {
        mSelectedFileInfo = f;
    }

    public int getFileItemsCount() {
        int count = 0;
        for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
            count += canBeSelected(i) ? 1 : 0;
        }
        return count;
    }

    public boolean canBeSelected(int position) {
        // Only view type 0 holds selectable files; entries found on the network and the
        // placeholder have other types.
        return mAdapter.getItemViewType(position) == 0;
    }

    public void notifySelectionUpdated() {
        ArrayList<MetaFile> selected = getSelectedItems();
        // With several items selected, the previous single item stays in mSelectedFileInfo.
        if (selected.size() == 1) {
            mSelectedFileInfo = selected.get(0);
        }
        if (getActivity() != null) {
            getRoot().updateActionBar();
        }
    }

    public void notifyClickOnDisabled() {
        Toast.makeText(getActivity(), R.string.cannot_select, Toast.LENGTH_SHORT).show();
    }

    public int getMimeTypeIconResId(String name, String mimeType) {
        // A null type, as for folders, gets the generic icon.
        String type = mimeType == null ? "" : mimeType;
        if (type.equals("application/zip"))
            return R.drawable.filetype_zip;
        if (type.startsWith("image/"))
            return R.drawable.filetype_image;
        if (type.startsWith("audio/"))
            return R.drawable.filetype_audio;
        if (type.startsWith("video/"))
            return R.drawable.filetype_video;
        return R.drawable.filetype_file;
    }

    // menus
    public boolean allowPasteInActionMenu() {
        return !getRoot().isPickFileMode();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, android.R.string.paste, 1, android.R.string.paste).setIcon(R.drawable.ic_menu_file_paste)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem paste = menu.findItem(android.R.string.paste);
        if (paste != null) {
            // Paste shows only in a writable folder, with a pending cut or copy, and outside pick
            // mode.
            paste.setVisible(mCurrentDir != null && mCurrentDir.canWrite()
                    && getRoot().getPasteMode() != Paste.PasteEnum.NONE && allowPasteInActionMenu());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.string.paste) {
            return false;
        }
        getRoot().filePaste(mCurrentDir);
        return true;
    }

    /**
     * Carries out an item of the action mode; false for an item it doesn't know.
     */
    public boolean actionItemSelected(MenuItem item) {
        FileManagerRoot root = getRoot();
        ArrayList<MetaFile> selected = getSelectedItems();
        switch (item.getItemId()) {
        case android.R.string.cut:
        case android.R.string.copy:
            // One file and several go through different root calls; the options menu is rebuilt so
            // that Paste can appear.
            Paste.PasteEnum mode = item.getItemId() == android.R.string.cut ? Paste.PasteEnum.CUT : Paste.PasteEnum.COPY;
            if (selected.size() == 1) {
                root.oneFileCutCopy(mode, mCurrentDir, selected.get(0));
            } else {
                root.multiFileCutCopy(mode, mCurrentDir, selected);
            }
            root.invalidateOptionsMenu();
            break;
        case android.R.string.paste:
            root.filePaste(mCurrentDir);
            break;
        case android.R.string.selectAll:
            // Select all returns at once, keeping the new selection instead of clearing it below.
            ArrayList<MetaFile> all = new ArrayList<MetaFile>();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (canBeSelected(i)) {
                    all.add((MetaFile) mAdapter.getItem(i));
                }
            }
            mAdapter.checkItems(all);
            mAdapter.notifyDataSetChanged();
            notifySelectionUpdated();
            return true;
        case R.string.none_select:
            break;
        case R.string.share:
            // Share does nothing here and keeps the selection.
            return true;
        case R.string.double_mode:
            root.doubleMenuSelected();
            return true;
        // The dialogs return before the clearing below, because they read the selection when they
        // are built.
        case R.string.delete:
            showDialog(DIALOG_DELETE, -1);
            return true;
        case R.string.rename:
            showDialog(DIALOG_RENAME, -1);
            return true;
        case R.string.details:
            showDialog(DIALOG_DETAILS, -1);
            return true;
        case R.string.zip_compress_action:
            compress(selected);
            break;
        case R.string.zip_extract_action:
            // The archive's name loses its extension in any case, "Photos.ZIP" giving "Photos";
            // the service copies the archive's top folder into a new folder of that name in the
            // current local folder, and the progress dialog follows.
            String name = mSelectedFileInfo.getFakeName().replaceFirst("(?i)\\.zip$", "");
            mFileManagerService.copy(new ArrayList<MetaFile>(Collections.singletonList(MetaFile.from(mSelectedFileInfo.getAccessPath() + "/"))),
                    new ArrayList<MetaFile>(Collections.singletonList(MetaFile.from(new File(mCurrentDir.getJavaFile(), name).getPath()))));
            showDialog(DIALOG_PASTE, -1);
            break;
        case R.string.dlna_share:
            getActivity().sendBroadcast(new Intent("com.raltatro.dlnaserv.action.SHARE_FOLDER", mSelectedFileInfo.getUri())
                    .setPackage("com.raltatro.dlnaserv"));
            break;
        case R.string.add_to_shortcuts:
            root.addToShortcutList(mSelectedFileInfo);
            break;
        case R.string.remove_from_shortcuts:
            root.removeFromShortcutList(mSelectedFileInfo);
            // The network root is refreshed so the removed shortcut disappears.
            root.contentHasChanged("smb://");
            break;
        case R.string.scan_network_index:
        case R.string.scan_network_remove:
            getActivity().sendBroadcast(new Intent(item.getItemId() == R.string.scan_network_index
                    ? "com.raltatro.networkindexer.action.SCAN" : "com.raltatro.networkindexer.action.REMOVE")
                    .putExtra("path", mSelectedFileInfo.getAccessPath()));
            break;
        default:
            return false;
        }
        // The remaining actions end with no selection and an updated action bar.
        unselectAllItems();
        notifySelectionUpdated();
        return true;
    }

    private void endFileAction() {
        unselectAllItems();
        notifySelectionUpdated();
        getRoot().contentHasChanged(mCurrentDir.getAccessPath());
    }

    /**
     * The selection goes into a new .zip of the current folder, named after the one item, or
     * after the folder for several.
     */
    private void compress(ArrayList<MetaFile> selected) {
        // One item names the archive after itself, several after the current folder: "docs" gives
        // "docs.zip", and if that exists getFreeTarget gives "docs (1).zip".
        String name = selected.size() == 1 ? selected.get(0).getFakeName() : mCurrentDir.getFakeName();
        MetaFile zip = FileManagerCore.getFreeTarget(MetaFile.from(new File(mCurrentDir.getJavaFile(), name + ".zip").getPath()));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.getJavaFile()))) {
            for (MetaFile f : selected) {
                // Each selected item is stored under its own name, so the archive's top holds the
                // selection as it was.
                addToZip(out, f.getJavaFile(), f.getJavaFile().getName());
            }
        } catch (IOException e) {
            // A failure shows its message; the panel is refreshed either way.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        getRoot().contentHasChanged(mCurrentDir.getAccessPath());
    }

    private void addToZip(ZipOutputStream out, File file, String entry) throws IOException {
        if (file.isDirectory()) {
            // A folder gets its own entry ending in "/", so empty folders survive, then its
            // children under "entry/name", such as "docs/a.txt".
            out.putNextEntry(new ZipEntry(entry + "/"));
            out.closeEntry();
            for (File child : file.listFiles()) {
                addToZip(out, child, entry + "/" + child.getName());
            }
        } else {
            out.putNextEntry(new ZipEntry(entry));
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
            }
            out.closeEntry();
        }
    }

    private long sizeOf(MetaFile f) {
        // Local items are measured on disk; others use the cached length from their listing.
        return f.isJavaFile() ? sizeOf(f.getJavaFile()) : f.length();
    }

    private long sizeOf(File file) {
        long size = file.length();
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            size += sizeOf(children[i]);
        }
        // A folder's own length is added and taken off again, leaving the sum of its content: a
        // folder holding files of 3 and 5 bytes gives 8.
        return file.isDirectory() ? size - file.length() : size;
    }

    // dialogs
    public void showDialog(int id, int position) {
        if (getActivity() == null) {
            // Without an activity the id waits in mPendingDialog until onActivityCreated.
            mPendingDialog = id;
            return;
        }
        // Selection and item are captured now, so the buttons act on what the dialog was opened
        // for.
        final ArrayList<MetaFile> selected = getSelectedItems();
        final MetaFile f = mSelectedFileInfo;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        switch (id) {
        case DIALOG_DELETE:
            StringBuilder names = new StringBuilder();
            for (MetaFile s : selected) {
                names.append(names.length() > 0 ? ", " : "").append(s.getFakeName());
            }
            builder.setMessage(getString(R.string.delete_confirm, names))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (MetaFile s : selected) {
                                // Deletion is local and recursive; each item goes with its
                                // content.
                                FileManagerCore.delete(s.getJavaFile());
                            }
                            endFileAction();
                        }
                    }).setNegativeButton(android.R.string.cancel, null);
            break;
        case DIALOG_RENAME:
            final EditText edit = new EditText(getActivity());
            edit.setText(f.getFakeName());
            builder.setTitle(R.string.rename).setView(edit).setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Names are trimmed; empty or taken names are refused with a message,
                            // and the dialog closes either way.
                            String name = edit.getText().toString().trim();
                            File to = new File(f.getJavaFile().getParentFile(), name);
                            if (name.isEmpty()) {
                                Toast.makeText(getActivity(), R.string.rename_empty, Toast.LENGTH_SHORT).show();
                            } else if (to.exists()) {
                                Toast.makeText(getActivity(), R.string.rename_taken, Toast.LENGTH_SHORT).show();
                            } else {
                                f.getJavaFile().renameTo(to);
                                endFileAction();
                            }
                        }
                    });
            break;
        case DIALOG_DETAILS:
            // One item shows name, path without login, size and date; several show count and total
            // size.
            if (selected.size() == 1) {
                builder.setMessage(getString(R.string.details_one, f.getFakeName(), getShortcutDisplayPath(f.getAccessPath()),
                        Formatter.formatFileSize(getActivity(), sizeOf(f)),
                        DateFormat.getDateTimeInstance().format(new Date(f.lastModified()))));
            } else {
                long total = 0;
                for (MetaFile s : selected) {
                    total += sizeOf(s);
                }
                builder.setMessage(getString(R.string.details_many, selected.size(), Formatter.formatFileSize(getActivity(), total)));
            }
            builder.setTitle(R.string.details).setPositiveButton(android.R.string.ok, null);
            break;
        case DIALOG_PASTE:
            showPasteDialog();
            return;
        default:
            return;
        }
        builder.show();
    }

    private void showPasteDialog() {
        // Only one progress dialog at a time, and none without a service to observe.
        if (mFileManagerService == null || mPasteDialog != null) {
            return;
        }
        mPasteDialog = new ProgressDialog(getActivity());
        mPasteDialog.setTitle(R.string.pasting);
        mPasteDialog.setMessage("");
        mPasteDialog.setCancelable(false);
        mPasteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.stop), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getRoot().stopFilePasting();
            }
        });
        mPasteDialog.show();
        mFileManagerService.addObserver(this);
        // An immediate update fills the message, or closes the dialog at once if the service has
        // already finished.
        update(null, null);
    }

    /**
     * The paste's progress, from the service; at its end the dialog goes.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (mPasteDialog == null) {
            return;
        }
        // The progress shows the current name, done and total; when neither copying nor cutting is
        // under way, observing ends too.
        if (mFileManagerService.isCopying() || mFileManagerService.isCutting()) {
            mPasteDialog.setMessage(getString(R.string.paste_progress, mFileManagerService.getCurrentName(),
                    mFileManagerService.getDone(), mFileManagerService.getTotal()));
        } else {
            mFileManagerService.deleteObserver(this);
            mPasteDialog.dismiss();
            mPasteDialog = null;
        }
    }

    // drag and drop
    private boolean startDrag(View view, int position) {
        if (!canBeSelected(position)) {
            return false;
        }
        ArrayList<MetaFile> files = getSelectedItems();
        // An existing selection is dragged as a whole, even when the pressed row is outside it;
        // otherwise just the pressed item is dragged.
        if (files.isEmpty()) {
            files.add((MetaFile) mAdapter.getItem(position));
        }
        getRoot().onDragStarted();
        // The clip text is only the first path; the list itself travels as local state, which
        // dropFiles reads.
        return view.startDragAndDrop(ClipData.newPlainText("files", files.get(0).getAccessPath()),
                new View.DragShadowBuilder(view), files, 0);
    }

    /**
     * The dragged files are copied into this panel's folder.
     */
    public boolean dropFiles(DragEvent event) {
        // Drags carrying no file list, such as those from other apps, are refused.
        if (!(event.getLocalState() instanceof ArrayList) || mCurrentDir == null) {
            return false;
        }
        ArrayList<MetaFile> files = (ArrayList<MetaFile>) event.getLocalState();
        // The copy's source folder is the first file's parent, and the paste into this folder
        // follows at once.
        getRoot().multiFileCutCopy(Paste.PasteEnum.COPY, files.get(0).getParentFile(), files);
        getRoot().filePaste(mCurrentDir);
        return true;
    }
}
