/*
 * Backs a list of files with per-file check marks, a name search and sorting; it shows either a
 * folder listing, with an optional ".." row pointing at the parent, or a set of chosen paths. Each
 * FileWrapper pairs a File with the name shown for it; mPaths holds the wrappers and mIndexList
 * the indices currently shown, so getCount and getItem read through that index. addItems and sort
 * rebuild the index to show every entry, while search replaces it with the matching indices. Each
 * row picks its icon from the path and MIME type and hides the check box for folders.
 */
package obdetix.shakefiletrans.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.FontAwesomeText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import obdetix.shakefiletrans.R;
import obdetix.shakefiletrans.dialog.SortActionDialog;
import obdetix.shakefiletrans.utils.FileUtils;
import obdetix.shakefiletrans.utils.ObdeTixUtils;

/**
 * Adapter to display available File that have been selected by user or
 * show list files on 'SD Card'or 'Internal Storage'.
 * Provides abilities to search and sort file in current {@link ArrayList}
 */
public class FileAdapter extends BaseAdapter {
    Context mContext;
    /**
     * All entries in their current order; sort reorders this list in place.
     */
    ArrayList<FileWrapper> mPaths;
    /**
     * Indices into mPaths of the rows on screen; its size is the row count.
     */
    ArrayList<Integer> mIndexList;

    public FileAdapter(Context context) {
        mContext = context;
        mPaths = new ArrayList<>();
        mIndexList = new ArrayList<>();
    }

    /**
     * This method must be called every time {@link #addItem(String)} or {@link #remove(FileWrapper)}
     * get called to keep data in the same position.
     */
    public void constructIndex() {
        mIndexList.clear();
        for (int i = 0; i < mPaths.size(); i++) {
            mIndexList.add(i);
        }
    }

    /**
     * FileWrapper does not override equals, so only this exact wrapper instance is removed.
     */
    public void remove(FileWrapper wrapper) {
        mPaths.remove(wrapper);
        constructIndex();
    }

    public void addItem(String path) {
        addItem(path, null);
    }

    /**
     * Inserts right after the first entry, so in a folder listing the item lands just below "..".
     * mPaths must already hold at least one entry, or List.add throws IndexOutOfBoundsException;
     * the view is not notified here.
     */
    public void addDownloadItem(String path) {
        FileWrapper wrapper = new FileWrapper();
        wrapper.file = new File(path);
        wrapper.displayName = wrapper.getName();
        wrapper.isReceiving = true;

        mPaths.add(1, wrapper);
        constructIndex();
    }

    /**
     * Change item view selection mark to revert current selection mark
     *
     * @param v        view need to update selection mark
     * @param position position need to toogle selection mark in current adapter
     */
    public void changeSelection(View v, int position) {
        // v must be a row built by getView, whose tag holds the ViewHolder; only that row's check
        // icon is redrawn.
        ViewHolder holder = (ViewHolder) v.getTag();
        FileWrapper wrapper = (FileWrapper) getItem(position);
        wrapper.isSelected = !wrapper.isSelected;
        toggleMark(holder.mSelectionMark, wrapper.isSelected);
    }

    /**
     * Also used by toogleMark when binding a row: a ticked box in the info color when selected, an
     * empty black box otherwise.
     */
    public void toggleMark(FontAwesomeText text, boolean isSelected) {
        if (isSelected) {
            text.setIcon("fa-check-square-o");
            text.setTextColor(mContext.getResources().getColor(R.color.bbutton_info));
        } else {
            text.setIcon("fa-square-o");
            text.setTextColor(Color.BLACK);
        }
    }

    /**
     * Adds to mPaths only; the new row appears once constructIndex runs. A null displayName falls
     * back to the file's own name.
     */
    public void addItem(String path, String displayName) {
        File file = new File(path);
        FileWrapper wrapper = new FileWrapper();
        wrapper.displayName = (displayName == null) ? file.getName() : displayName;
        wrapper.file = file;
        wrapper.isSelected = false;

        mPaths.add(wrapper);
    }


    public void addItems(Collection<String> paths) {
        for (String item : paths) {
            addItem(item);
        }
        constructIndex();
        notifyDataSetChanged();
    }

    /**
     * When parent is given it is added first under the name "..", which both sorts keep at the
     * top.
     */
    public void addItems(Collection<File> paths, File parent) {
        if (parent != null)
            addItem(parent.getAbsolutePath(), "..");

        for (File item : paths) {
            addItem(item.getAbsolutePath());
        }
        constructIndex();
        notifyDataSetChanged();
    }

    public void clear() {
        mPaths.clear();
    }

    public void clean() {
        clear();
    }

    @Override
    public int getCount() {
        return mIndexList.size();
    }

    @Override
    public Object getItem(int position) {
        return mPaths.get(mIndexList.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Unlike getItem, the id is the visible position, not the index in mPaths.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileWrapper file = (FileWrapper) getItem(position);
        String path = file.getPath();
        String name = file.getDisplayName();
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.file_item, null);
            holder.mFileTxt = (TextView) convertView.findViewById(R.id.filenameTxt);
            holder.mMark = (FontAwesomeText) convertView.findViewById(R.id.fileMark);
            holder.mSelectionMark = (FontAwesomeText) convertView
                    .findViewById(R.id.selectionMark);
            holder.mFileSizeTxv = (TextView) convertView.findViewById(R.id.fileSize);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mFileTxt.setText(name);
        // Folders hide the size field; for files the size is read from disk on each bind.
        if (file.isDirectory()) {
            holder.mFileSizeTxv.setVisibility(View.GONE);
        } else {
            holder.mFileSizeTxv.setVisibility(View.VISIBLE);
            holder.mFileSizeTxv.setText(ObdeTixUtils.getFileSizeString(file.file.length()));
        }
        toogleMark(holder.mMark, holder.mSelectionMark, path, file.isSelected);
        return convertView;
    }

    /**
     * The icon is chosen in a fixed order. A path ending in "apk" wins over the MIME type,
     * and a null type falls back to the generic file icon.
     */
    private void toogleMark(FontAwesomeText mark, FontAwesomeText selection,
                            String path, boolean isSelected) {
        // The path is wrapped in a new File to test for a folder, and a folder's check box is
        // hidden.
        File file = new File(path);

        if (file.isDirectory()) {
            mark.setIcon("fa-folder");
            mark.setTextColor(mContext.getResources().getColor(R.color.bbutton_warning));
            selection.setVisibility(View.GONE);
        } else {
            // For example, "song.mp3" with an audio type gets the music icon, while "app.apk" gets
            // the Android icon whatever its type.
            String type = FileUtils.getMimeType(path);
            selection.setVisibility(View.VISIBLE);
            toggleMark(selection, isSelected);

            if (path.endsWith("apk")) {
                mark.setIcon("fa-android");
            } else if (type == null) {
                mark.setIcon("fa-file");
            } else if (type.startsWith("video")) {
                mark.setIcon("fa-video-camera");
            } else if (type.startsWith("image")) {
                mark.setIcon("fa-camera");
            } else if (type.startsWith("audio")) {
                mark.setIcon("fa-music");
            } else {
                mark.setIcon("fa-file");
            }
            mark.setTextColor(mContext.getResources().getColor(R.color.bbutton_info));
        }
    }

    /**
     * Only items passing the current search filter are changed, and folders are never selected.
     * getSelected() still returns hidden items that remain selected.
     */
    public void selectAll(boolean selection) {
        // Folders are set to false even when selection is true, which clears any flag they held.
        for (int i : mIndexList) {
            FileWrapper wrapper = mPaths.get(i);
            wrapper.isSelected = selection && !wrapper.isDirectory();
        }
        notifyDataSetChanged();
    }

    /**
     * Return a list of file that have selection mark is true
     * @return list of Selected File
     */
    public ArrayList<FileWrapper> getSelected() {
        ArrayList<FileWrapper> result = new ArrayList<>();
        for (FileWrapper wrapper : mPaths) {
            if (wrapper.isSelected) {
                result.add(wrapper);
            }
        }
        return result;
    }

    /**
     * Search File from current adapter list
     *
     * @param key Search key
     */
    public void search(final String key) {
        // Matches the key as a case-insensitive substring of displayName, so a key of "." also
        // matches the ".." row; the scan runs on a background thread.
        AsyncTask<String, Void, ArrayList<Integer>> task = new AsyncTask<String, Void, ArrayList<Integer>>() {
            @Override
            protected ArrayList<Integer> doInBackground(String... params) {
                ArrayList<Integer> result = new ArrayList<Integer>();

                for (int i = 0; i < mPaths.size(); i++) {
                    FileWrapper wrapper = mPaths.get(i);
                    if (wrapper.displayName.toLowerCase().contains(key.toLowerCase())) {
                        result.add(i);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<Integer> integers) {
                // Runs on the main thread and replaces the visible rows with the matching indices,
                // in mPaths order.
                mIndexList.clear();
                mIndexList.addAll(integers);
                notifyDataSetChanged();
            }

        };

        task.execute(key);
    }

    /**
     * Sort File in current list according to action and type orderby
     *
     * @param action    sort by alphabet , file size
     * @param orderType order by ascending of 'A-Z'  and descending 'Z-A'
     */
    public void sort(final String action, final String orderType) {
        // The action is compared ignoring case; an unknown action leaves the order as is but still
        // resets the filter below.
        if (action.equalsIgnoreCase(SortActionDialog.FILE_ACTION[0])) {
            Collections.sort(mPaths, new Comparator<FileWrapper>() {
                @Override
                public int compare(FileWrapper lhs, FileWrapper rhs) {
                    // The order is ".." first, then folders before files, then lower-cased names,
                    // ascending for SORT_TYPE[0] and descending otherwise: [b.txt, Music, ..,
                    // a.txt] ascending becomes [.., Music, a.txt, b.txt].
                    return lhs.displayName.equalsIgnoreCase("..") ? -1 : // ".." is at the first.
                            rhs.displayName.equalsIgnoreCase("..") ? 1 : // ".." is at the first.
                                    (lhs.isDirectory() && !rhs.isDirectory()) ? -1 :
                                            (!lhs.isDirectory() && rhs.isDirectory()) ? 1 :
                                                    (orderType.equalsIgnoreCase(SortActionDialog.SORT_TYPE[0])) ?
                                                            (lhs.displayName.toLowerCase().compareTo(rhs.displayName.toLowerCase())) :
                                                            (rhs.displayName.toLowerCase().compareTo(lhs.displayName.toLowerCase()));
                }
            });
        } else if (action.equalsIgnoreCase(SortActionDialog.FILE_ACTION[1])) {
            Collections.sort(mPaths, new Comparator<FileWrapper>() {
                @Override
                public int compare(FileWrapper lhs, FileWrapper rhs) {
                    return lhs.displayName.equalsIgnoreCase("..") ? -1 : // ".." is at the first.
                            rhs.displayName.equalsIgnoreCase("..") ? 1 : // ".." is at the first.
                                    (lhs.isDirectory() && !rhs.isDirectory()) ? -1 :
                                            (!lhs.isDirectory() && rhs.isDirectory()) ? 1 :
                                            lhs.isDirectory() && rhs.isDirectory() ? 0 :
                                                    (orderType.equalsIgnoreCase(SortActionDialog.SORT_TYPE[0])) ?
                                                            Long.signum(lhs.file.length() - rhs.file.length()) :
                                                            Long.signum(rhs.file.length() - lhs.file.length());
                }
            });
        }
        // Rebuilding the index after sorting drops any search filter, so every entry shows again.
        constructIndex();
        notifyDataSetChanged();
    }

    /**
     * Pairs a File with the name shown for it, which is ".." for the parent row; isSelected holds
     * the check mark state.
     */
    public static class FileWrapper {
        public File file;
        public String displayName;
        public boolean isSelected;
        public boolean isReceiving;

        public String getPath() {
            return file.getAbsolutePath();
        }

        public String getName() {
            return file.getName();
        }

        /**
         * Falls back to the file's own name when no display name was set.
         */
        public String getDisplayName() {
            return (displayName == null) ? file.getName() : displayName;
        }

        public boolean isSelected() {
            return isSelected;
        }

        /**
         * Queries the file system on every call, so the result follows the disk rather than the
         * state when the entry was added.
         */
        public boolean isDirectory() {
            return file.isDirectory();
        }

        public File getFile() {
            return file;
        }
    }

    private static class ViewHolder {
        TextView mFileTxt;
        TextView mFileSizeTxv;
        FontAwesomeText mMark;
        FontAwesomeText mSelectionMark;
    }
}
