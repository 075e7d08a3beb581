/*
 * Supplies rows for a list view with fast-scroll sections, built from typed ItemData: 3 section
 * titles, 4 text, 5 empty placeholder, 6/7 zip entries, and MetaFile rows for the other types,
 * where 1 is remote storage. Multi-selection lives in mSavedItems, keyed by access path. Selection
 * mode is on whenever that map is non-empty, and a file row shows as checked when it or any
 * ancestor is saved. Clicks on a row's checkbox or icon toggle selection and notify the fragment.
 * setFilesList and removeFileItem change the rows, prune stale selections and rebuild the letter
 * index.
 */
package com.raltatro.filemanagerqc;

import android.animation.LayoutTransition;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.raltatro.environment.RaltatroUtils;
import com.raltatro.filecorelibrary.MetaFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;

public class FileManagerAdapter extends BaseAdapter implements View.OnClickListener, SectionIndexer {

    private final FileManagerFragment fileManager;
    /**
     * Info text per access path, held by reference from the caller.
     */
    private final HashMap<String, String> filesInfo;
    /**
     * Non-empty means selection mode; checkbox visibility is derived from its size.
     */
    private final HashMap<String, MetaFile> mSavedItems;
    /**
     * The caller's list is held by reference, and setFilesList clears and refills it in place.
     */
    private final ArrayList<ItemData> mFilesList;
    private final LayoutInflater mInflater;
    /**
     * Maps the row position where each run of equal first letters starts to that letter.
     */
    private final SparseArray<String> indexer;
    private boolean mActionSelection;

    
    /**
     * Set when the last toggle moved the selection between empty and non-empty. Rows bound then
     * get a LayoutTransition so the checkboxes animate in or out; otherwise transitions are
     * cleared.
     */
    private boolean updateCheckboxVisiblity=false;

    /**
     * Only file and zip rows fill the fields and set the tag. A recycled title, text or empty row
     * therefore yields a null holder, which is why later code checks for null.
     */
    static class ViewHolder {
        TextView name;
        TextView info;
        ImageView icon;
        RaltatroCheckBox select;
        ViewGroup list_item;
        boolean selectorIsAllowed;
    }

    /**
     * The type selects the layout and binding in getView. The data is a CharSequence for types
     * 3/4, a ZipEntry for 6/7, null for 5, and a MetaFile otherwise.
     */
    public static class ItemData {
        protected int mType;
        protected Object mData;
        public ItemData(int type,Object data){
            mType = type;
            mData = data;
        }
        public Object getData(){
            return mData;
        }
        public int getType(){
            return mType;
        }
    }

    public static class ClickableItemData extends ItemData {
        View.OnClickListener mOnClick;
        public ClickableItemData(int type, View.OnClickListener onClickListener, Object data){
            super(type,data);
            mOnClick = onClickListener;
        }
        public void onClick(View v){
            if (mOnClick !=null) mOnClick.onClick(v);
        }
    }

    private String[] mSections;
    private String mCurrentPath="";
    
    
    public FileManagerAdapter(FileManagerFragment fileManager, String currentPath, HashMap<String, String> filesInfo, ArrayList<ItemData> filesList) {
        this.fileManager = fileManager;
        this.filesInfo = filesInfo;
        mSavedItems=new HashMap<String, MetaFile>();
        mFilesList = filesList;
        mInflater = LayoutInflater.from(fileManager.getActivity());
        indexer = new SparseArray<String>();
        setSections();
        mCurrentPath=currentPath;
        mActionSelection = false;
    }

    /**
     * The first switch inflates a layout only when no recycled view is given, and the second binds
     * the data. Recycled views match the row because the list reuses them per getItemViewType.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            switch(type) {
            case 3:   //section title
                convertView = mInflater.inflate(R.layout.item_title, parent, false);
                break;
            case 4:
                convertView = mInflater.inflate(R.layout.item_text, parent, false);
                break;
            case 5:
                convertView = mInflater.inflate(R.layout.item_empty_view, parent, false);
                break;
            default:
                convertView = mInflater.inflate(R.layout.item_file, null, false);
                if(!updateCheckboxVisiblity)((ViewGroup) convertView).setLayoutTransition(null);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)((ViewGroup) convertView).setLayoutTransition(new LayoutTransition());
                holder.list_item = (ViewGroup) convertView.findViewById(R.id.list_item);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.info = (TextView) convertView.findViewById(R.id.info);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.select = (RaltatroCheckBox) convertView.findViewById(R.id.select);
                // The icon's tag is set to the checkbox, so onClick can resolve either view to the
                // checkbox's position tag.
                holder.select.setOnClickListener(this);
                holder.icon.setOnClickListener(this);
                convertView.setTag(holder);
                break;
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        switch(type) {
        case 3:
        case 4:
            ((TextView)convertView).setText((CharSequence)mFilesList.get(position).getData());
            break;
        case 5:
            break;
        case 6:   //zip entries
        case 7:
            ZipEntry ze = (ZipEntry) mFilesList.get(position).getData();
            String name = ze.getName();

            if(ze.isDirectory()) {
                // Directory entry names end in '/'. For example, "a/b/" becomes "a/b", and the
                // next step gives "b". When there is no slash, lastIndexOf gives -1, so
                // substring(0) keeps the whole name.
                name = name.substring(0, name.length()-1);
            }
            name = name.substring(Math.max(0, name.lastIndexOf('/')+1));

            holder.name.setText(name);
            if (ze.isDirectory()) {
                holder.icon.setImageResource(R.drawable.filetype_folder);
                holder.info.setText("");
                holder.info.setVisibility(View.GONE);
            } else {
                holder.icon.setImageResource(fileManager.getMimeTypeIconResId(ze.getName(),""));
                holder.info.setText(Formatter.formatFileSize(fileManager.getActivity(), ze.getSize()));
                holder.info.setVisibility(View.VISIBLE);
            }

            if(isMultipleSelectionEnabled())holder.select.setVisibility(View.VISIBLE);

            holder.selectorIsAllowed = true;

            holder.select.setTag(Integer.valueOf(position));
            holder.icon.setTag(holder.select);
            // Zip rows hold a ZipEntry, not a MetaFile, so this check and the later item-or-parent
            // check both give unchecked.
            holder.select.setCheckedNoAnimation(isItemChecked(position), position);
            
            break;
        default:

            if(!updateCheckboxVisiblity)((ViewGroup) convertView).setLayoutTransition(null);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)((ViewGroup) convertView).setLayoutTransition(new LayoutTransition());
            MetaFile file = (MetaFile) mFilesList.get(position).getData();

            // The display name comes from the fake name first, then from matching one of the three
            // storage-root paths.
            if (!file.getFakeName().isEmpty()) {
                // For example, "Music/" is shown as "Music", while "/" is kept as is.
                if (file.isDirectory() && file.getFakeName().endsWith("/") && !file.getFakeName().equals("/")) {
                    holder.name.setText(file.getFakeName().substring(0, file.getFakeName().length()-1));
                } else {
                    holder.name.setText(file.getFakeName());
                }
            } else if (file.getAccessPath().equalsIgnoreCase(RaltatroUtils.getExternalStorageUsbHostPtpDirectory().getPath())) {
                    holder.name.setText(fileManager.getText(R.string.usbhost_ptp_storage));
            } else if (file.getAccessPath().equalsIgnoreCase(RaltatroUtils.getExternalStorageSDCardDirectory().getPath())) {
                holder.name.setText(fileManager.getText(R.string.sd_card_storage));
            } else if (file.getAccessPath().equalsIgnoreCase(RaltatroUtils.getExternalStorageUsbHostDirectory().getPath())) {
                holder.name.setText(fileManager.getText(R.string.usb_host_storage));
            }
            String info = filesInfo.get(file.getAccessPath());
            if (info == null) {
                holder.info.setText("");
                holder.info.setVisibility(View.GONE);
            } else {
                holder.info.setText(info);
                holder.info.setVisibility(View.VISIBLE);
            }

            // For a shortcut, the info line shows its target path; for FTP shortcuts this is the
            // path without credentials.
            if (file.isShortcut()) {
                holder.icon.setImageResource(R.drawable.filetype_shortcut);
                holder.info.setText(fileManager.getShortcutDisplayPath(file.isGenericFTPFile() ? file.getGenericFTPFile().getNoCredentialsPath() : file.getAccessPath()));
                holder.info.setVisibility(View.VISIBLE);
                if(isMultipleSelectionEnabled())holder.select.setVisibility(View.VISIBLE);
                holder.selectorIsAllowed = true;
            } else if (file.isDirectory()) {
                if (file.getAccessPath().equals("smb://")) {
                    holder.icon.setImageResource(R.drawable.filetype_nas);
                    holder.select.setVisibility(View.INVISIBLE);
                    holder.selectorIsAllowed = false;
                } else {
                    // Remote-storage rows keep selectorIsAllowed true but get an invisible
                    // checkbox, and onClick ignores type 1.
                    if (type == 1) {   //remote storage
                        holder.icon.setImageResource(R.drawable.filetype_nas);
                        if(isMultipleSelectionEnabled())holder.select.setVisibility(View.INVISIBLE);
                    } else {
                        holder.icon.setImageResource(R.drawable.filetype_folder);
                        if(isMultipleSelectionEnabled())holder.select.setVisibility(View.VISIBLE);
                    }
                    holder.selectorIsAllowed = true;
                }
            } else {
                holder.icon.setImageResource(fileManager.getMimeTypeIconResId(file.getAccessPath(), file.getMimeType()));
                if (isMultipleSelectionEnabled())holder.select.setVisibility(View.VISIBLE);
                holder.selectorIsAllowed = true;
            }
            
            holder.select.setTag(Integer.valueOf(position));
            holder.icon.setTag(holder.select);
            break;
        }
        
        // Outside selection mode the checkbox takes no space at all. The holder is null for
        // recycled non-file rows.
        if(!isMultipleSelectionEnabled()&&holder!=null&&holder.select!=null){
            holder.select.setVisibility(View.GONE);
        }
        
        convertView.setId(position);

        // Checkbox state includes ancestors, so files inside a selected folder show as checked.
        if(holder!=null&&holder.select!=null)holder.select.setCheckedNoAnimation(isItemOrParentChecked(position), position);
        
        
        return convertView;
    }

    public boolean isItemChecked(int position){
        // Only the exact access path counts here; ancestors are ignored.
        return getItem(position) instanceof MetaFile && mSavedItems.containsKey(((MetaFile)getItem(position)).getAccessPath());
    }
    
    public boolean isItemOrParentChecked(int position){
        return getItem(position) instanceof MetaFile && isItemOrParentChecked((MetaFile)getItem(position));
    }
    
    /**
     * Walks up through getParentFile until a saved path matches or a null parent ends the search.
     */
    public boolean isItemOrParentChecked(MetaFile f){
        if(mSavedItems.containsKey(f.getAccessPath())){
            return true;
        } else {
            MetaFile parent = f.getParentFile();
            if (parent != null && parent.getAccessPath() != f.getAccessPath()){
                return isItemOrParentChecked(parent);
            } else {
                return false;
            }
        }
    }
    
    /**
     * The view must be a file or zip row, because only those carry a ViewHolder tag.
     */
    public boolean selectorIsAllowed(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        return holder.selectorIsAllowed;
    }

    public int getSelectSymbolCenterX(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        // Row width minus half the checkbox width; for example, 720 - 96/2 = 672.
        return holder.list_item.getWidth()-holder.select.getWidth()/2;
    }

    @Override
    public int getCount() {
        return mFilesList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFilesList.get(position).getData();
    }

    public ItemData getRealItem(int position){
        return mFilesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override    
    public int getViewTypeCount() {
        // Types run from 0 to 7, and every ItemData type must stay below this count.
        return 8;
    }
    
    public boolean isMultipleSelectionEnabled(){
        return mSavedItems.size()>0;
    }

    public int getItemViewType(int position) {
        return mFilesList.get(position).getType();
    }
    
    
    
    /**
     * The row must hold a MetaFile. The flag becomes true when the first item is added (size 0
     * before the put) or the last one removed (size 0 after).
     */
    public void setItemChecked(int position, boolean checked) {
        updateCheckboxVisiblity = false;
        if(checked) {
            updateCheckboxVisiblity = mSavedItems.size()==0;
            mSavedItems.put(((MetaFile)getItem(position)).getAccessPath(), (MetaFile)getItem(position));
        } else {
            mSavedItems.remove(((MetaFile)getItem(position)).getAccessPath());
            updateCheckboxVisiblity = mSavedItems.size()==0;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        switch (getItemViewType(position)) {
        case 3:  //section title
        case 4:
        case 5:
            return false;
        default:
            return true;
        }
    }

    /**
     * Selections are pruned against the new rows before the list is notified; the section index is
     * rebuilt afterwards.
     */
    public void setFilesList(ArrayList<ItemData> filesList, String newPath) {
        mCurrentPath = newPath;
        mFilesList.clear();
        updateCheckboxVisiblity=false;
        mFilesList.addAll(filesList);
        checkMultiSelectionArray();
        notifyDataSetChanged();
        Log.d("multiselectdebug", "has saved" + mSavedItems.size());
        setSections();
    }
    public void notifyDataSetChanged(){
            super.notifyDataSetChanged();
    }
    
    /**
     * Each saved item whose parent display path equals the current path (or that has no parent
     * while at "/") is replaced by the same-path MetaFile from the new rows, or removed if that
     * path is absent. The put reuses an existing key, so the size does not change. After a
     * removal, i-- rereads the same index from the array rebuilt from the smaller map.
     */
    private void checkMultiSelectionArray(){
        synchronized(mSavedItems){
            for (int i = 0; i < mSavedItems.size();i++) {
                MetaFile smf = (MetaFile)mSavedItems.values().toArray()[i];
                if ((smf.getParentDisplayPath() != null && smf.getParentDisplayPath().equals(mCurrentPath))||(smf.getParentDisplayPath() == null && mCurrentPath.equals("/") )) {
                    boolean exists = false;
                    for (ItemData item : mFilesList) {
                        if(!(item.mData instanceof MetaFile))continue;
                        MetaFile mf = (MetaFile)item.mData;
                        if (mf.getAccessPath().equals(smf.getAccessPath())) {
                            mSavedItems.put(mf.getAccessPath(), mf);
                            exists = true;
                            break;
                        }
                    }
                    if(!exists) {
                        Log.d("multiselectdebug", "removing "+smf.getAccessPath());
                        mSavedItems.remove(smf.getAccessPath());
                        i--;
                    }
                }
            }
            // The fragment is notified even when nothing changed.
            fileManager.notifySelectionUpdated();
        }
    }
    
    /**
     * Drops the file from the selection and removes the first type-0 row with that path. An
     * emptied list gets a type-5 placeholder, then the view and sections are refreshed.
     */
    public void removeFileItem(MetaFile mf){
        synchronized(mSavedItems){
            for (int i = 0; i < mSavedItems.size();i++) {
                MetaFile smf = (MetaFile)mSavedItems.values().toArray()[i];
                if (mf.getAccessPath().equals(smf.getAccessPath())) {mSavedItems.remove(smf.getAccessPath());}
            }
        }
        for (ItemData item : mFilesList) {
            if (item.mType == 0 && item.mData instanceof MetaFile && ((MetaFile)item.mData).getAccessPath().equals(mf.getAccessPath())) {
                mFilesList.remove(item);
                break;
            }
        }
        if (mFilesList.isEmpty()) mFilesList.add(new ItemData(5, null));
        notifyDataSetChanged();
        setSections();
    }


    public ArrayList<MetaFile> getSelectedItems(){
        // Returns a copy, so changes the caller makes do not alter the selection.
        return new ArrayList<MetaFile>(mSavedItems.values());
    }

    /**
     * Only type-0 rows with a non-empty fake name count. For example, rows "apple", "Avocado",
     * "banana" at positions 0–2 give {0:"A", 2:"B"}. A letter that reappears later, as in "A",
     * "B", "a", starts a new section each time.
     */
    private void setSections() {
        String letter;
        String previousLetter="";
        indexer.clear();
        int size = mFilesList.size();
        for(int i=0;i<size;i++){
            int type = getItemViewType(i);
            if (type==0 ){
                if (!((MetaFile)mFilesList.get(i).getData()).getFakeName().isEmpty()) {
                    letter = ((MetaFile)mFilesList.get(i).getData()).getFakeName().substring(0, 1).toUpperCase();
                    if (!letter.equals(previousLetter)) {
                        previousLetter = letter;
                        indexer.append(i, letter);
                    }
                }
            }
        }
        size = indexer.size();
        mSections = new String[size];
        for(int i=0;i<size;i++){
            mSections[i] = indexer.valueAt(i);
        }
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    /**
     * A negative section maps to 0, and one past the end maps to the row count. indexOfValue gives
     * the first key holding that letter.
     */
    @Override
    public int getPositionForSection(int section) {
        final int size = indexer.size();
        if (section < 0) {
            return 0;
        } else if (section >= size) {
            return mFilesList.size();
        }
        String letter = mSections[section];
        int index = indexer.indexOfValue(letter);
        return indexer.keyAt(index);
    }

    @Override
    public int getSectionForPosition(int position) {
        if (position < 0) {
            return 0;
        }else if (position >= mFilesList.size()) {
            return indexer.size();
        }
        final int sectionCount = indexer.size();
        for(int i = 0; i < sectionCount-1; i++) {
            if(position >= indexer.keyAt(i) && position < indexer.keyAt(i+1)) {
                return i;
            }
        }
        return sectionCount -1;
    }

    @Override
    public void onClick(View selector) {
        if (selector instanceof ImageView) {
            selector = (View) selector.getTag();
        }
        int position = (Integer) selector.getTag();
        if (!(getItem(position) instanceof MetaFile)) return;
        MetaFile mf = (MetaFile)getItem(position);
        int type = getItemViewType(position);
        if (type!=1) {
            boolean isParentSelected = mf.getParentFile()!=null && isItemOrParentChecked(mf.getParentFile());
            if (!isParentSelected && fileManager.canBeSelected(position)) {
                
                boolean checked = !isItemChecked(position);
                setItemChecked(position, checked);

                if (selector instanceof RaltatroCheckBox) {
                    ((RaltatroCheckBox)selector).setChecked(checked, position);
                }
                fileManager.notifySelectionUpdated();
                if(updateCheckboxVisiblity){
                    fileManager.saveCurrentPosition();
                    notifyDataSetChanged();
                }
            } else {
            	fileManager.notifyClickOnDisabled();
            }
        }
    }
    
    /**
     * The flag decides whether the next binding animates the checkboxes hiding; this method does
     * not call notifyDataSetChanged.
     */
    public void unselectAllItems(boolean animation){
        updateCheckboxVisiblity=animation;
        mSavedItems.clear();
    }
    
    /**
     * Replaces the whole selection without refreshing any views or changing
     * updateCheckboxVisiblity.
     */
    public void checkItems(ArrayList<MetaFile> newItems){
        synchronized(mSavedItems){
            mSavedItems.clear();
            for (MetaFile mf:newItems) {
                mSavedItems.put(mf.getAccessPath(), mf);
            }
        }
    }
}
