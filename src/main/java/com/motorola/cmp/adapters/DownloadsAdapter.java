/*
 * Shows download jobs in a list, keyed by job id. Callers replace the whole list, add or update
 * one job, or remove one, and getView maps each job's state to a status text and to whether the
 * failure icon shows. On single-job changes the invalidate flag decides whether
 * notifyDataSetChanged runs, so several changes can be made before one refresh.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.model.DownloadJob;

import java.util.ArrayList;
import java.util.List;

public class DownloadsAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	/**
	 * Starts empty. setAllJobs swaps in the caller's list itself, so later adds and removes change
	 * that same list.
	 */
	private List<DownloadJob> mDownloads = new ArrayList<DownloadJob>();
	

	private class ViewHolder {
		public final TextView description;
		public final TextView status;
		public final ImageView failIcon;

		public ViewHolder(TextView desc, TextView s, ImageView f) {
			description = desc;
			status = s;
			failIcon = f;
		}
	}

	public DownloadsAdapter(Context ctx) {
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setAllJobs(List<DownloadJob> allJobs) {
		mDownloads = allJobs;
		notifyDataSetChanged();
	}

	/**
	 * Scans for a job with the same id and overwrites it in place, stopping at the first match;
	 * with no match the job goes to the end. Either way the view refreshes only when invalidate is
	 * true.
	 */
	public void addOrUpdateJob(DownloadJob job, boolean invalidate) {
		boolean added = false;

		for (int i = 0; i < mDownloads.size(); ++i) {
			if (job.getJobId() == mDownloads.get(i).getJobId()) {
				added = true;
				mDownloads.set(i, job);

				if (invalidate) {
					notifyDataSetChanged();
				}
				break;
			}
		}

		if (!added) {
			mDownloads.add(job);

			if (invalidate) {
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public int getCount() {
		return mDownloads.size();
	}

	@Override
	public Object getItem(int position) {
		return mDownloads.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are job ids, so an id stays tied to its job when rows shift after a removal.
		return mDownloads.get(position).getJobId();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			v = mInflater.inflate(R.layout.queued_download_row, parent, false);
			TextView desc = (TextView) v.findViewById(R.id.description);
			TextView status = (TextView) v.findViewById(R.id.download_status);
			ImageView failIcon = (ImageView) v
					.findViewById(R.id.download_failed_icon);
			ViewHolder holder = new ViewHolder(desc, status, failIcon);
			v.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) v.getTag();

		DownloadJob job = mDownloads.get(position);
		holder.description.setText(job.getDescription());
		// A queued or running job reads as waiting with the icon hidden, and a job waiting for
		// Wi-Fi shows the pending text with the icon. A job that matches none of the checks gets
		// the failure text with its retry hint.
		if (job.isQueuedOrActive()) {
			holder.failIcon.setVisibility(View.GONE);
			holder.status.setText(R.string.waiting);
		} else if (job.isWaitingForWifi()) {
			holder.status.setText(R.string.pending_wifi);
			holder.failIcon.setVisibility(View.VISIBLE);

		} else if (job.isCompleted() || job.isCancelled()) {

			holder.status.setText("SHOULD NOT SEE ME");

			holder.failIcon.setVisibility(View.VISIBLE);

		} else {
			// all failures
			holder.status.setText(R.string.download_failed_select_retry);

			holder.failIcon.setVisibility(View.VISIBLE);
		}

		return v;
	}

	/**
	 * Does nothing for an unknown id. Otherwise it drops the first job with that id and refreshes
	 * only when invalidate is true.
	 */
	public void remove(long jobId, boolean invalidate) {
		DownloadJob job = findJob(jobId);
		if (job != null) {
			mDownloads.remove(job);
			if (invalidate) {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Linear scan that returns the first job whose id matches, or null.
	 */
	private DownloadJob findJob(long jobId) {
		for (DownloadJob s : mDownloads) {
			if (s.getJobId() == jobId) {
				return s;
			}
		}
		return null;
	}
}
