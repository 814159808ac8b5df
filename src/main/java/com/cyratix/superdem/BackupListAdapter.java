/*
 * Feeds a list view with one row per entry in the application's drive backup list, and maps row
 * positions to percentage sections from 0 to 100 for fast scrolling. Each row shows the backup's
 * model, OS version and a timestamp. The timestamp and its label come from the host activity's
 * timestamps and checkedFlags lists at the same position, so both lists must be at least as long
 * as the backup list. A row's button hands its position back to the activity's showBackupActions.
 * getItem returns null, so callers work from positions, not item objects.
 */
package com.cyratix.superdem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rows come from app.driveBackupManager.backupList. The context must be a BackupCloudListActivity, which is
 * cast here and in getView.
 */
public class BackupListAdapter extends BaseAdapter implements SectionIndexer {

	private Context context = null;
    private SuperDemApplication app = null;
    /**
     * Shared settings singleton; getView compares its profileName with each backup id to mark this
     * device's own backup.
     */
    private SettingsStore backupService = SettingsStore.getInstance();
	
	public BackupListAdapter(Context c, boolean alt) {
		context = c;
		app = (SuperDemApplication)((BackupCloudListActivity)c).getApplication();
		applyPreferences(alt);
	}

	int identityPosition(int num)
	{
		return num;
	}
	@Override
	public int getCount() {
		return app.driveBackupManager.backupList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public int getPositionForSection(int section) {
		// セクション名からリストビューの項目位置を取得する
		int count = getCount();
		int position = 0;
		// With no rows there is no row to map to, so the section number is returned unchanged.
		if(count == 0)
		{
			return section;
		} else {
			// Sections are clamped to 0..100 and scaled to the last row index. Example: with 11
			// rows, section 50 gives 10 * 50 / 100 = 5, and section 150 is treated as 100 and
			// gives row 10.
			if(section > 100) {
				section = 100;
			}
			if(section > 0) {
				position = (count - 1) *  section / 100;
				if(position < 0) {
					position = 0;
				}
			} else {
				position = 0;
			}
		}
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		// リストビューの項目位置からセクション名を取得する
		int count = getCount();
		int section = 0;
		if(count == 0)
		{
			// With no rows the position itself is returned as the section, the same as
			// getPositionForSection does.
			return position;
		} else {
			// Position as a percent. Example: row 25 of 51 gives 49. Results are then capped at
			// 100, the last section.
			section = position * 100 / count;
			if(section > 100) {
				section = 100;
			}
		}
		return section;
	}

	@Override
	public Object[] getSections() {
		// The section numbers that getSectionForPosition returns and getPositionForSection accepts
		// are treated as indexes into this array.
		return SectionLabels.sections;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup parentView) {
		Activity activity = (Activity)this.context;
		ViewHolder holder;
		// The row layout is inflated once and its child views are cached in the tag, so a recycled
		// view skips the lookups.
		if (contentView == null) {			
			contentView = activity.getLayoutInflater().inflate(
					R.layout.backupcloudlistitem_layout, null);
			holder = new ViewHolder();
			holder.title = (TextView)contentView.findViewById(R.id.backupCloudTitle);
			holder.model = (TextView)contentView.findViewById(R.id.backupCloudModel);
			holder.date = (TextView)contentView.findViewById(R.id.backupCloudDate);
			holder.flag = (TextView)contentView.findViewById(R.id.backupCloudFlag);
			holder.button = (Button)contentView.findViewById(R.id.backupCloudButton);
			contentView.setTag(holder);
		} else {
			holder = (ViewHolder)contentView.getTag();
		}
		// A new formatter is built for each row. Locale.US keeps the numeric pattern in Western
		// digits, and the device's default time zone sets the clock time shown.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.US);
		sdf.setTimeZone(TimeZone.getDefault());
		String dt;
		
		// Checked rows are labelled as last update and the others as start date-time. Both format
		// the same timestamp entry.
		if(((BackupCloudListActivity)context).checkedFlags.get(position) == true) {
			dt = "最終更新: " + sdf.format(new Date(((BackupCloudListActivity)context).timestamps.get(position).longValue()));
		} else {
			dt = "開始日時: " + sdf.format(new Date(((BackupCloudListActivity)context).timestamps.get(position).longValue()));
		}
		String os = "Android " + app.driveBackupManager.backupList.get(position).osVersion;
		String title = app.driveBackupManager.backupList.get(position).model + "のバックアップ";
		String flag = "";
		// Labels the backup whose id is this device's session (profileName).
		if(app.driveBackupManager.backupList.get(position).id.equals(backupService.profileName)) {
			flag = "このデバイス";
		}
		
		holder.title.setTypeface(Typeface.DEFAULT_BOLD);
		holder.date.setTypeface(Typeface.DEFAULT);
		holder.model.setTypeface(Typeface.DEFAULT);
		holder.flag.setTypeface(Typeface.DEFAULT_BOLD);
		holder.title.setText(title);
		holder.model.setText(os);
		holder.date.setText(dt);
		holder.flag.setText(flag);
        
        // The position travels in the button's tag, and the listener is rebound on every call, so
        // a recycled row reports the position it shows now.
        holder.button.setTag(Integer.valueOf(position));
        holder.button.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		Integer pos = (Integer)v.getTag();
        		((BackupCloudListActivity)context).showBackupActions(pos);
        	}
        });
        
		return contentView;
	}
	
	void applyPreferences(boolean alt) {
		AppContext ac = AppContext.getInstance();
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(ac.getContext());
	}
    
	/**
	 * Holds the row widgets that are stored as the row view's tag.
	 */
	static class ViewHolder {
        TextView title;
        TextView model;
        TextView date;
        TextView flag;
        Button button;
    }
}
