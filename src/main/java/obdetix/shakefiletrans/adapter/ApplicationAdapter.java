/*
 * Backs a selectable list of launchable applications. loadApps fills mAppInfos with one
 * ApplicationItem per APK found through launcher activities, caches each icon by APK path and
 * sorts by label. mIndexList then maps each visible row to an index in mAppInfos, so getCount,
 * getItem, selectAll and the row views see only what the index holds. sort reorders mAppInfos and
 * resets the index to show everything, while search replaces the index with the matching positions
 * from a background task. Selection is a flag on each item, toggled per row and collected by
 * getSelected across the whole list.
 */
package obdetix.shakefiletrans.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.FontAwesomeText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import obdetix.shakefiletrans.R;
import obdetix.shakefiletrans.dialog.SortActionDialog;
import obdetix.shakefiletrans.utils.ObdeTixUtils;

public class ApplicationAdapter extends BaseAdapter{
	public Context mContext;
	/**
	 * This is the master list in display order. mIndexList holds positions into it, so any reorder
	 * or clear of this list must be followed by constructIndex or a new search.
	 */
	public ArrayList<ApplicationItem> mAppInfos;
	public ArrayList<Integer> mIndexList;
	/**
	 * Icons are keyed by APK path. Nothing here removes entries, so they outlive clean and reload.
	 */
	public ConcurrentHashMap<String, Drawable> mCachedAppIcon;
			
	public ApplicationAdapter(Context context){
		mContext=context;
		mAppInfos=new ArrayList<ApplicationItem>();
		mIndexList=new ArrayList<Integer>();
		mCachedAppIcon=new ConcurrentHashMap<String, Drawable>();
	}
	
	public void loadApps(){
		PackageManager manager=mContext.getPackageManager();
		Intent mainIntent=new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Several launcher activities can belong to one APK; the seen paths keep one item per APK,
		// so an app with two launcher icons gives one row.
		ArrayList<String> dupApks=new ArrayList<String>();
		List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
		for(ResolveInfo info : apps){
			ApplicationInfo appInfo=info.activityInfo.applicationInfo;
			// Get the actual path for the application.
			if(!dupApks.contains(appInfo.publicSourceDir)){
				mAppInfos.add(new ApplicationItem(appInfo));
				// Cache it.
				if(!mCachedAppIcon.containsKey(appInfo.publicSourceDir)){
					// Each icon is loaded once per path, and later loads reuse the cached one.
					mCachedAppIcon.put(appInfo.publicSourceDir,
							appInfo.loadIcon(manager));
				}
				dupApks.add(appInfo.publicSourceDir);
			}
		}
		dupApks.clear();
		// Raw labels are compared with String.compareTo, which is case-sensitive, so uppercase
		// labels sort before lowercase ones, unlike the lowercased comparison in sort.
		Collections.sort(mAppInfos,
			new Comparator<ApplicationItem>(){
				@Override
				public int compare(ApplicationItem lhs,
						ApplicationItem rhs) {
					String lhsName=lhs.mAppInfo.loadLabel(
							mContext.getPackageManager())
							.toString();
					String rhsName=rhs.mAppInfo.loadLabel(
							mContext.getPackageManager())
							.toString();
					
					return lhsName.compareTo(rhsName);
				}
			}
		);
		// Resets the index so every loaded app is visible; without it the rows added here would
		// not be shown.
		constructIndex();
	}
	
	/**
	 * The index is the identity mapping; with 3 apps it becomes [0, 1, 2].
	 */
	public void constructIndex(){
		mIndexList.clear();
		for(int i=0; i<mAppInfos.size(); i++)
			mIndexList.add(i);
	}
	
	/**
	 * Builds the same sorted, de-duplicated list as loadApps but returns it without touching
	 * mAppInfos or the index; it still fills the shared icon cache.
	 */
	public ArrayList<ApplicationItem> getApps(){
		ArrayList<ApplicationItem> apps=new ArrayList<ApplicationAdapter.ApplicationItem>();
		PackageManager manager=mContext.getPackageManager();
		Intent mainIntent=new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		ArrayList<String> dupApks=new ArrayList<String>();
		List<ResolveInfo> infos = manager.queryIntentActivities(mainIntent, 0);
		for(ResolveInfo info : infos){
			ApplicationInfo appInfo=info.activityInfo.applicationInfo;
			// Get the actual path for the application.
			if(!dupApks.contains(appInfo.publicSourceDir)){
				apps.add(new ApplicationItem(appInfo));
				if(!mCachedAppIcon.containsKey(appInfo.publicSourceDir)){
					mCachedAppIcon.put(appInfo.publicSourceDir,
							appInfo.loadIcon(manager));
				}
				dupApks.add(appInfo.publicSourceDir);
			}
		}
		dupApks.clear();
		Collections.sort(apps,
			new Comparator<ApplicationItem>(){
				@Override
				public int compare(ApplicationItem lhs,
						ApplicationItem rhs) {
					String lhsName=lhs.mAppInfo.loadLabel(
							mContext.getPackageManager())
							.toString();
					String rhsName=rhs.mAppInfo.loadLabel(
							mContext.getPackageManager())
							.toString();
					
					return lhsName.compareTo(rhsName);
				}
			}
		);
		return apps;
	}
	
	/**
	 * Only items in the current index change, so after a search only the matching apps are
	 * selected or cleared.
	 */
	public void selectAll(boolean flag){
		for(int idx : mIndexList){
			ApplicationItem item=mAppInfos.get(idx);
			item.mIsSelected=flag;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Scans all of mAppInfos, not the index, so items selected and then hidden by a search are
	 * still returned.
	 */
	public ArrayList<ApplicationItem> getSelected(){
		ArrayList<ApplicationItem> selectedItems=
				new ArrayList<ApplicationAdapter.ApplicationItem>();
		for(ApplicationItem item : mAppInfos){
			if(item.mIsSelected)
				selectedItems.add(item);
		}
		return selectedItems;
	}
	
	/**
	 * Updates the mark on the given row directly instead of calling notifyDataSetChanged. rowView
	 * must be a row produced by getView, so that its tag holds a ViewHolder.
	 */
	public void changeSelection(View rowView, int position) {
		ApplicationItem item = (ApplicationItem)getItem(position);
		item.mIsSelected = !(item.mIsSelected);
		ViewHolder holder = (ViewHolder) rowView.getTag();
		toggleMark(holder.mSelectedMark, item.mIsSelected);
	}

	public void toggleMark(FontAwesomeText mark, boolean isSelected) {
		if (isSelected) {
			mark.setIcon("fa-check-square-o");
			mark.setTextColor(mContext.getResources()
					.getColor(R.color.bbutton_info));
		} else {
			mark.setIcon("fa-square-o");
			mark.setTextColor(Color.BLACK);
		}
	}
	
	/**
	 * The icon cache is kept.
	 */
	public void clean(){
		mAppInfos.clear();
		mIndexList.clear();
	}
			
	@Override
	public int getCount() {
		return mIndexList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppInfos.get(mIndexList.get(position));
	}

	@Override
	public long getItemId(int position) {
		// The id is the visible position, so it changes when the list is sorted or filtered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ApplicationItem appItem=(ApplicationItem)getItem(position);
		ApplicationInfo appInfo=appItem.mAppInfo;
		ViewHolder holder=null;
		View rowView=convertView;
		// A recycled row already carries its ViewHolder in its tag; only new rows are inflated and
		// have their views looked up.
		if(rowView==null){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			rowView = inflater.inflate(R.layout.application_item, null);
			holder = new ViewHolder();
			holder.mAppNameTxv=(TextView)
					rowView.findViewById(R.id.appNameTxv);
			holder.mAppSizeTxv=(TextView)
					rowView.findViewById(R.id.appSizeTxv);
			holder.mImageView=(ImageView) 
					rowView.findViewById(R.id.appIcon);
			holder.mSelectedMark=(FontAwesomeText)
					rowView.findViewById(R.id.appSelectMark);
			
			rowView.setTag(holder);
		}
		else{
			holder=(ViewHolder)rowView.getTag();
		}
		
		// Set the application name.
		holder.mAppNameTxv.setText(
				appInfo.loadLabel(mContext.getPackageManager()));
		
		// Set the application size.
		File file=new File(appInfo.publicSourceDir);
		
		// File.length returns 0 when the APK path cannot be read, so such apps show a zero size.
		long appSize = file.length();
        holder.mAppSizeTxv.setText(
        		ObdeTixUtils.getFileSizeString(appSize));
        
        // Set the application icon.
        if(mCachedAppIcon.containsKey(appItem.getApkPath())){
			holder.mImageView.setImageDrawable(
					mCachedAppIcon.get(appItem.getApkPath()));
		} else {
			holder.mImageView.setImageDrawable(
					appInfo.loadIcon(mContext.getPackageManager()));
		}
		toggleMark(holder.mSelectedMark, appItem.mIsSelected);
		
		return rowView;
	}
	
	/**
	 * The action picks the sort key: APPLICATION_ACTION[0] sorts by lowercased label and
	 * APPLICATION_ACTION[1] by APK file size. SORT_TYPE[0], matched ignoring case, gives ascending
	 * order and any other value descending. An unrecognized action leaves the order unchanged.
	 */
	@SuppressLint("DefaultLocale") public void sort(String action, final String orderType){
		if(action.equals(SortActionDialog.APPLICATION_ACTION[0])){
			Collections.sort(mAppInfos, 
				new Comparator<ApplicationItem>(){
					@Override
					public int compare(ApplicationItem lhs,
							ApplicationItem rhs) {
						String lhsAppname=lhs.mAppInfo.loadLabel(
								mContext.getPackageManager())
								.toString().toLowerCase();
						String rhsAppname=rhs.mAppInfo.loadLabel(
								mContext.getPackageManager()).
								toString().toLowerCase();
						return orderType.equalsIgnoreCase(
								SortActionDialog.SORT_TYPE[0]) ? 
								lhsAppname.compareTo(rhsAppname) : rhsAppname.compareTo(lhsAppname);
					}
				}
			);
		}
		else if(action.equals(SortActionDialog.APPLICATION_ACTION[1])){
			Collections.sort(mAppInfos,
				new Comparator<ApplicationItem>(){
					@Override
					public int compare(ApplicationItem lhs,
							ApplicationItem rhs) {
						long lhsLength= new File(lhs.getApkPath()).length();
						long rhsLength= new File(rhs.getApkPath()).length();
						// Long.signum turns the long difference into -1, 0 or 1 without the
						// truncation a cast to int could cause; for example, sizes 5 and 3 give 1.
						return orderType.equalsIgnoreCase(
								SortActionDialog.SORT_TYPE[0]) ? 
								Long.signum(lhsLength - rhsLength) : Long.signum(rhsLength - lhsLength);
					}
				}
			);
		}
		// Rebuilding the index shows all apps again, so sorting clears any active search filter.
		constructIndex();
		notifyDataSetChanged();
	}
	
	public void reload(){
		// loadApps appends, so the old list goes first
		mAppInfos.clear();
		loadApps();
	}
	
	/**
	 * Matching is a case-insensitive substring test on the label, so an empty key matches every
	 * app. The key comes from the method argument; the execute parameter is not read.
	 */
	public void search(final String key){
		AsyncTask<String, Void, ArrayList<Integer>> searchTask=
				new AsyncTask<String, Void, ArrayList<Integer>>(){
			@Override
			protected ArrayList<Integer> doInBackground(String... params) {
				ArrayList<Integer> idxList=new ArrayList<Integer>();
				for(int i=0; i<mAppInfos.size(); i++){
					ApplicationItem item=mAppInfos.get(i);
					String appName=item.mAppInfo.loadLabel(
							mContext.getPackageManager()).toString();
					if(appName.toLowerCase().contains(key.toLowerCase()))
						idxList.add(i);
						
				}
				return idxList;
			}
			
			@Override
			protected void onPostExecute(ArrayList<Integer> idxList){
				// Runs on the UI thread, so the index is replaced in one step before the list is
				// redrawn.
				mIndexList.clear();
				mIndexList.addAll(idxList);
				notifyDataSetChanged();
			}
		};
		searchTask.execute(key);
	}
			
	static class ViewHolder{
		ImageView       mImageView;
		TextView        mAppNameTxv;
		TextView        mAppSizeTxv;
		FontAwesomeText mSelectedMark;
	}
	
	public static class ApplicationItem{
		ApplicationInfo mAppInfo;
		boolean         mIsSelected;
		
		public ApplicationItem(ApplicationInfo appInfo){
			mAppInfo = appInfo;
			mIsSelected = false;
		}
		
		public String getApkPath(){
			return mAppInfo.publicSourceDir;
		}
	}
}
