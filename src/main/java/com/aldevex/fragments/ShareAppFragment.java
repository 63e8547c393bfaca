/*
 * Shows a dialog inviting the user to share the app, with title, message and photo chosen by
 * whether the branding role is agent or consumer. Agent id, name and photo URL are read from app
 * preferences. One button opens ChatContainerActivity in share mode and closes the dialog; the
 * other collects share messages through a ShareInfoTask, showing a loading state when sharing
 * cannot finish at once, then shares them and closes. The running task is cancelled when the
 * fragment stops.
 */
package com.aldevex.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.R;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.helpers.AgentBranding;
import com.aldevex.models.ShareMessages;
import com.aldevex.tasks.ShareInfoTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.util.ShareUtils;
import com.aldevex.widgets.ProgressButton;
import com.aldevex.widgets.WebImage;

public class ShareAppFragment extends BaseDialogFragment
{
	public static final String TAG = ShareAppFragment.class.getSimpleName();

	/**
	 * Read in onCreate; agentId defaults to null and agentName to an empty string.
	 */
	protected String agentId;
	protected String agentName;
	/**
	 * Task behind the post button, kept so onStop and a later tap can cancel it.
	 */
	protected ShareInfoTask agentTask;

	public static ShareAppFragment newInstance()
	{
		ShareAppFragment frag = new ShareAppFragment();
		Bundle args = new Bundle();
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = BaseApplication.getAppPreferences();

		agentId = preferences.getString("agentId", null);
		agentName = preferences.getString("agentName", "");
	}

	@Override
	public void onStop()
	{
		super.onStop();

		TaskUtils.cancelTask(agentTask, true);
	}

	@Override
	public String getFragmentTag()
	{
		return TAG;
	}

	@Override
	public int getTitleResId() {
		return 0;
	}

	@Override
	public int getPrimaryStyle()
	{
		return -9999;
	}

	@Override
	public int getFallbackStyle()
	{
		return R.id.user_account_fragment_container;
	}

	@Override
	public boolean isCancelableOnOutside()
	{
		return false;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_chat_share_app_desc, container, false);

		if(rootView != null)
		{
			boolean isAgent = AgentBranding.isAgentRole();

			TextView txtTitle = (TextView)rootView.findViewById(android.R.id.title);
			TextView txtMessage = (TextView)rootView.findViewById(android.R.id.message);

			if(isAgent)
			{
				txtTitle.setText(R.string.share_app_desc_title_agent);
				txtMessage.setText(R.string.share_app_selector_desc_agent);
			}
			else
			{
				txtTitle.setText(R.string.share_app_desc_title_consumer);
				txtMessage.setText(R.string.share_app_selector_desc_consumer);
			}

			WebImage img = (WebImage)rootView.findViewById(android.R.id.icon);

			if(img != null)
			{
				// The photo is downloaded only for the agent role with a non-empty URL; in every
				// other case the image view is hidden.
				String agentImgUrl = BaseApplication.getAppPreferences().getString("agentPhoto", "");

				if(!TextUtils.isEmpty(agentImgUrl)
					&& isAgent)
				{
					img.downloadImage(agentImgUrl);
				}
				else
				{
					img.setVisibility(View.GONE);
				}
			}

			Button btnShare = (Button)rootView.findViewById(R.id.btn_share_homespotter);
			btnShare.setTypeface(btnShare.getTypeface(), Typeface.BOLD);
			btnShare.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The null check covers a click after the fragment is detached; goBack runs
					// either way.
					if(getActivity() != null)
					{
						Intent intent = new Intent(getActivity(), ChatContainerActivity.class);
						intent.putExtra("isShareThisApp", true);
						getActivity().startActivityForResult(intent, 101);
					}

					// go back though it hasn't shared yet
					goBack();
				}
			});

			final ProgressButton btnPostOnline = (ProgressButton)rootView.findViewById(R.id.btn_post_online);
			btnPostOnline.applyTypeface(null, Typeface.BOLD);
			btnPostOnline.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// When cancelTask reports true the tap does nothing more; otherwise a new task
					// is built.
					if(!TaskUtils.cancelTask(agentTask, false))
					{
						// prepare the task to collect the share info
						agentTask = new ShareInfoTask(agentId, new ShareInfoTask.ShareInfoCallback()
						{
							@Override
							public void onResult(ShareMessages messages)
							{
								ShareUtils.shareApp(getContext(), messages, agentId, agentName);
								btnPostOnline.setIsLoading(false);
								goBack();
							}
						});

						// A false result means the share waits for the task, so the button shows
						// loading until onResult shares, clears loading and closes the dialog.
						if(!ShareUtils.shareAppWithTask(getContext(), agentTask, agentId, agentName))
						{
							// show progress
							btnPostOnline.setIsLoading(true);
							btnPostOnline.setText(getStringOrNull(R.string.loading));
						}
					}
				}
			});
		}

		return rootView;
	}

	protected void goBack()
	{
		// The fragment removes itself by tag only in alert style; otherwise goBack leaves it in
		// place.
		if(isAlertStyle())
		{
			FragmentUtil.removeFragmentByTag(getFragmentManager(), TAG);
		}
	}
}
