/*
 * Backs a list view of music tracks read from the device media store and tracks which ones the
 * user has checked. Tracks live in mItems, while mIndexList holds the positions in mItems that are
 * currently shown, so getCount, getItem and getItemId all read through it. search narrows that
 * index list and constructIndex resets it to every track, so any change to mItems must be followed
 * by constructIndex or rows map to wrong or missing tracks. Selection is a flag on each AudioItem,
 * flipped by changeSelection and read back by getSelectedItems.
 */
package obdetix.shakefiletrans.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.FontAwesomeText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import obdetix.shakefiletrans.R;
import obdetix.shakefiletrans.dialog.SortActionDialog;
import obdetix.shakefiletrans.utils.FileUtils;
import obdetix.shakefiletrans.utils.ObdeTixUtils;

/**
 * Adapter to display audio file that detected from Audio database .
 * provide methods of add and index as same as {@link FileAdapter}
 */
public class AudioAdapter extends BaseAdapter {
    /**
     * Used to inflate rows and look up colors, and passed to FileUtils when querying audio.
     */
    Context mContext;
    ProgressBar mProgressBar;
    /**
     * All loaded tracks in their current order; sort reorders this list in place.
     */
    ArrayList<AudioItem> mItems;
    /**
     * Indices into mItems of the rows on screen, in display order; its size is the row count.
     */
    ArrayList<Integer> mIndexList;


    public AudioAdapter(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
        mIndexList = new ArrayList<>();
    }

    public void addItem(AudioItem item) {
        mItems.add(item);
        constructIndex();
    }

    public void addItem(AudioItem item, int position) {
        mItems.add(position, item);
        constructIndex();
    }

    public void remove(AudioItem item) {
        mItems.remove(item);
        constructIndex();
    }

    /**
     * An index at or past the end leaves the list unchanged, but the index is still rebuilt.
     */
    public void remove(int i) {
        if (i < mItems.size()) {
            mItems.remove(i);
        }
        constructIndex();
    }

    /**
     * This method must be called every time {@link #addItem(AudioItem)} or {@link #remove(int)}
     * get called to keep data in the same position.
     */
    public void constructIndex() {
        mIndexList.clear();
        for (int i = 0; i < mItems.size(); i++) {
            mIndexList.add(i);
        }
    }

    /**
     * addItem already rebuilds the index for each track; this method also redraws the list, which
     * addItem alone does not.
     */
    public void addItems(Collection<AudioItem> audios) {
        for (AudioItem item : audios) {
            addItem(item);
        }
        constructIndex();
        notifyDataSetChanged();
    }

    /**
     * Scans all of mItems, not only the filtered rows, so tracks hidden by a search but still
     * checked are included.
     */
    public ArrayList<AudioItem> getSelectedItems() {
        ArrayList<AudioItem> result = new ArrayList<>();
        for (AudioItem item : mItems) {
            if (item.isSelected) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Only rows that pass the current search filter are changed.
     */
    public void selectAll(boolean selection) {
        for (int i : mIndexList) {
            AudioItem item = mItems.get(i);
            item.isSelected = selection;
        }
        notifyDataSetChanged();
    }

    /**
     * @param v        View to be change selection icon
     * @param position Position of the current view hold in  this adapter
     */
    public void changeSelection(View v, int position) {
        // v must be a row built by getView, whose tag holds the ViewHolder; the icon is updated
        // directly, without a full redraw.
        ViewHolder holder = (ViewHolder) v.getTag();
        AudioItem item = (AudioItem) getItem(position);
        item.isSelected = !item.isSelected;
        toggleMakr(holder.mSelectionMark, item.isSelected);
    }

    /**
     * Checked tracks show a ticked box in the info color, unchecked ones an empty box in black.
     */
    private void toggleMakr(FontAwesomeText text, boolean isSelected) {
        if (isSelected) {
            text.setIcon("fa-check-square-o");
            text.setTextColor(mContext.getResources().getColor(R.color.bbutton_info));
        } else {
            text.setIcon("fa-square-o");
            text.setTextColor(Color.BLACK);
        }
    }

    /**
     * Does nothing while no progress bar is attached.
     */
    public void updateProgress(int progress) {
        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
            mProgressBar.invalidate();
        }
    }

    public void clearAll() {
        mItems.clear();
        mIndexList.clear();
        notifyDataSetChanged();
    }

    /**
     * Same as clearAll but without notifyDataSetChanged, so the caller must notify before the view
     * stops showing old rows.
     */
    public void clean() {
        mItems.clear();
        mIndexList.clear();
    }

    @Override
    public int getCount() {
      return  mIndexList.size();
    }

    @Override
    public Object getItem(int position) {
        // Maps a visible position through the filter: with mIndexList [2, 5], position 1 returns
        // mItems.get(5).
        return mItems.get(mIndexList.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is the track's index in mItems, not its visible position, so it stays the same
        // while a search filters rows.
        return mIndexList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AudioItem item = (AudioItem) getItem(position);
        ViewHolder holder;
        // Rows are recycled: a view is inflated only when none is passed in, and its ViewHolder
        // tag caches the child views for later binds.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.audio_item, null);
            holder.mTitle = (TextView) convertView.findViewById(R.id.audioTitle);
            holder.mArtist = (TextView) convertView.findViewById(R.id.audioArtist);
            holder.mSizeTxv  = (TextView) convertView.findViewById(R.id.musicSize);
            holder.mSelectionMark = (FontAwesomeText) convertView.findViewById(R.id.selectionAudioMark);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mTitle.setText(item.mTitle);
        holder.mArtist.setText(item.mArtist);
        // The size is read from disk on every bind; File.length gives 0 for a missing file.
        holder.mSizeTxv.setText(ObdeTixUtils.getFileSizeString(new File(item.sdcardPath).length()));
        toggleMakr(holder.mSelectionMark, item.isSelected);
        return convertView;
    }

    /**
     * Return audio database from Audio Content.
     *
     * @return a list of audio
     */
    public ArrayList<AudioItem> getAudios() {
        ArrayList<AudioItem> items = new ArrayList<>();
        // The cursor may be null, in which case an empty list is returned.
        Cursor cursor = FileUtils.getAudios(mContext);

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                AudioItem item = new AudioItem();
                // Column indices are looked up per row; rows whose IS_MUSIC value is 0 are
                // skipped, so only music tracks are kept.
                int is_music_column_index = cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
                int is_music = cursor.getInt(is_music_column_index);
                if (is_music != 0) {
                    int artist_column_index = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                    item.mArtist = cursor.getString(artist_column_index);
                    int title_column_index = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    item.mTitle = cursor.getString(title_column_index);
                    int path_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    item.sdcardPath = cursor.getString(path_index);
                    int date_added_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
                    item.mDateAdded = cursor.getLong(date_added_index);
                    items.add(item);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // The returned list is the reverse of the cursor's row order.
        Collections.reverse(items);
        return items;
    }

    /**
     * Reload current adapter with new data.
     */
    public void reload() {
        // Builds fresh AudioItem objects, so every check mark starts cleared; the view is not
        // notified here.
        ArrayList<AudioItem> items = getAudios();
        mItems.clear();
        mItems.addAll(items);
        constructIndex();
    }

    /**
     *  Sort audio playlist as follow ascending (A-Z) , descending
     *  and sort by name, Artist, File size
     * @param action  sort by name, artist, file size
     * @param orderType  sort ascending or descending (A-Z,Z-A)
     */
    public void sort(final String action, final String orderType) {
        // Titles and artists compare in lower case with the default locale; SORT_TYPE[0] means
        // ascending and any other order type descending. An unknown action leaves the order as is
        // but still resets the filter below.
        if (action.equals(SortActionDialog.MUSIC_ACTION[0])) {
            Collections.sort(mItems, new Comparator<AudioItem>() {
                @Override
                public int compare(AudioItem lhs, AudioItem rhs) {
                    String lhsTitle = lhs.mTitle.toLowerCase(Locale.getDefault());
                    String rhsTitle = rhs.mTitle.toLowerCase(Locale.getDefault());
                    return orderType.equalsIgnoreCase(SortActionDialog.SORT_TYPE[0]) ?
                            lhsTitle.compareTo(rhsTitle) : rhsTitle.compareTo(lhsTitle);
                }
            });
        } else if (action.equals(SortActionDialog.MUSIC_ACTION[1])) {
            Collections.sort(mItems, new Comparator<AudioItem>() {
                @Override
                public int compare(AudioItem lhs, AudioItem rhs) {
                    String lshArtist = lhs.mArtist.toLowerCase(Locale.getDefault());
                    String rhsArtist = rhs.mArtist.toLowerCase(Locale.getDefault());
                    return orderType.equalsIgnoreCase(SortActionDialog.SORT_TYPE[0]) ?
                            lshArtist.compareTo(rhsArtist) : rhsArtist.compareTo(lshArtist);
                }
            });
        } else if (action.equals(SortActionDialog.MUSIC_ACTION[2])) {
            // Sizes compare by the sign of their difference: 3000 versus 1200 bytes gives
            // signum(1800) = 1, so in ascending order the larger file comes later.
            Collections.sort(mItems, new Comparator<AudioItem>() {
                @Override
                public int compare(AudioItem lhs, AudioItem rhs) {
                    File lhsFile = new File(lhs.sdcardPath);
                    File rhsFile = new File(rhs.sdcardPath);
                    return orderType.equalsIgnoreCase(SortActionDialog.SORT_TYPE[0]) ?
                            Long.signum(lhsFile.length() - rhsFile.length()) : Long.signum(rhsFile.length() - lhsFile.length());
                }
            });
        }
        // Rebuilding the index after sorting drops any search filter, so every track shows again.
        constructIndex();
        notifyDataSetChanged();
    }

    /**
     * Matches the key as a case-insensitive substring of artist or title; the scan runs on a
     * background thread and the result is applied on the main thread.
     */
    public void search(final String key) {
        AsyncTask<String, Void, ArrayList<Integer>> task = new AsyncTask<String, Void, ArrayList<Integer>>() {

            @Override
            protected ArrayList<Integer> doInBackground(String... params) {
                ArrayList<Integer> result = new ArrayList<Integer>();

                for (int i = 0; i < mItems.size(); i++) {
                    AudioItem item = mItems.get(i);
                    if (item.mArtist.toLowerCase().contains(key.toLowerCase())
                            || item.mTitle.toLowerCase().contains(key.toLowerCase())) {
                        result.add(i);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<Integer> integers) {
                // Replaces the visible rows with the matching indices, in their mItems order.
                mIndexList.clear();
                mIndexList.addAll(integers);
                notifyDataSetChanged();
            }

        };

        task.execute(key);
    }

    /**
     * Holds one track's media store fields, filled by getAudios, plus isSelected, which drives the
     * check mark.
     */
    public static class AudioItem {
        public String mTitle;
        public String mArtist;
        public String sdcardPath;
        public long mDateAdded;
        public boolean isSelected;
        public boolean isReceiving;
    }

    private static class ViewHolder {
        TextView mArtist;
        TextView mTitle;
        TextView mSizeTxv;
        FontAwesomeText mSelectionMark;
    }
}
