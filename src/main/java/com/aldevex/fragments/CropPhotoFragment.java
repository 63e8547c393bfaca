/*
 * Lets the user crop a photo read from a file Uri and uploads the cropped image as the agent's
 * profile photo. newInstance stores the Uri and retains the fragment instance, and
 * createContentView decodes the file into the crop view and wires the cancel and save buttons.
 * Save starts a PhotoUploadTask, which compresses the crop to PNG, uploads it as a form while
 * reporting progress to the crop view, and on success stores the returned photo URL in app
 * preferences. The result handler then refreshes the profile fragments found in the fragment
 * manager and closes this one, or re-enables the buttons and shows the error. The task is
 * cancelled when the dialog is cancelled or the fragment is destroyed.
 */
package com.aldevex.fragments;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.aldevex.R;
import com.aldevex.BaseApplication;
import com.aldevex.config.AppConfig;
import com.aldevex.events.AgentEvent;
import com.aldevex.events.AppEventBus;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.helpers.ImageHelper;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.ProgressListener;
import com.aldevex.mappers.EditProfileMapper;
import com.aldevex.models.EditProfileData;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.widgets.CropImageView;
import com.aldevex.widgets.WebImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CropPhotoFragment extends BaseDialogFragment
{
	public static final String TAG = CropPhotoFragment.class.getSimpleName();
	CropImageView cropView;
	FloatingActionButton cancelButton;
	FloatingActionButton saveButton;
	/**
	 * Upload in progress, if any; because the instance is retained, this field outlives a rebuilt
	 * view.
	 */
	PhotoUploadTask saveTask;

	public static CropPhotoFragment newInstance(Uri photoFile)
	{
		CropPhotoFragment fragment = new CropPhotoFragment();
		// A retained instance keeps saveTask and its callbacks on the same fragment object across
		// a configuration change.
		fragment.setRetainInstance(true);

		final Bundle args = new Bundle();
		args.putParcelable("photoBitmapUri", photoFile);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public int getFallbackStyle()
	{
		return -9999;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View contentView = inflater.inflate(R.layout.fragment_crop_image, container, false);

		if (contentView != null && (getArguments() != null))
		{
			Bitmap bitmap = null;

			if (getArguments() != null)
			{
				Uri photoUri = (Uri) getArguments().getParcelable("photoBitmapUri");

				if (photoUri != null)
				{
					// The Uri's path is read as a file path; if decoding gives null, the crop view
					// is left without an image.
					bitmap = ImageHelper.decodeFile(photoUri.getPath());
				}
			}

			cropView = (CropImageView)contentView.findViewById(R.id.crop_image_view);

			if (cropView != null && bitmap != null)
			{
				cropView.setImageBitmap(bitmap);
			}

			cancelButton = (FloatingActionButton)contentView.findViewById(R.id.btn_cancel_edit);

			if (cancelButton != null)
			{
				cancelButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dismissOrPop();
					}
				});
			}

			saveButton = (FloatingActionButton)contentView.findViewById(R.id.btn_save_photo);

			if (saveButton != null)
			{
				saveButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						saveTask = new PhotoUploadTask();
						// The cropped bitmap is taken on the main thread and passed as the task's
						// only parameter.
						saveTask.execute(cropView.getCroppedBitmap());

						Toast.makeText(getActivity(), "Saving photo...", Toast.LENGTH_LONG).show();
					}
				});
			}

			// On each view creation the busy state is set from the boolean TaskUtils.cancelTask
			// returns for saveTask, which is null until the first save.
			setBusy(TaskUtils.cancelTask(saveTask, false));
		}

		return contentView;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		TaskUtils.cancelTask(saveTask, true);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		TaskUtils.cancelTask(saveTask, true);
	}

	@Override
	public int getTitleResId()
	{
		return R.string.crop_photo;
	}

	@Override
	public String onHomeSpotterError()
	{
		return TAG;
	}

	/**
	 * While busy, the crop view shows progress and both buttons are hidden, so no second upload or
	 * cancel can be started from them.
	 */
	void setBusy(boolean isBusy)
	{
		if (cropView != null)
		{
			cropView.setProgressEnabled(isBusy);
		}

		if (saveButton != null)
		{
			if (isBusy)
			{
				saveButton.hide();
			}
			else
			{
				saveButton.show();
			}
		}

		if (cancelButton != null)
		{
			if (isBusy)
			{
				cancelButton.hide();
			}
			else
			{
				cancelButton.show();
			}
		}
	}

	void saveAgentPhoto(String photoUrl)
	{
		// invalidate the old image in the disk cache
		WebImage.removeImageCache(getActivity(), photoUrl);

		// set the preference
		SharedPreferences.Editor prefEdit = BaseApplication.getAppPreferences().edit();

		// The cached copy for this URL is removed first, so the image is fetched again even if the
		// URL is unchanged. This runs on the upload task's worker thread.
		prefEdit.putString("agentPhoto", photoUrl);
		// apply writes the preference in the background without blocking the caller.
		prefEdit.apply();
	}

	public class PhotoUploadTask extends AsyncTask<Bitmap, Double, Exception>
	{
		/**
		 * Keeps the uploaded bitmap so a successful result can pass it to EditProfileFragment.
		 */
		Bitmap bitmap;

		@Override
		protected Exception doInBackground(Bitmap... params)
		{
			return uploadPhoto(params);
		}

		@Override
		public void onPostExecute(Exception result)
		{
			handleUploadResult(result);
		}

		@Override
		protected void onProgressUpdate(Double... values)
		{
			setProgress(values);
		}

		@Override
		public void onPreExecute()
		{
			setBusy(true);
		}

		/**
		 * Progress arrives as a fraction, but the crop view takes a percentage; for example 0.25
		 * becomes 25.0. Only the first value is used.
		 */
		protected void setProgress(Double... p)
		{
			if (cropView != null)
			{
				cropView.setProgress(100.0 * p[0]);
			}
		}

		protected Exception uploadPhoto(Bitmap... params)
		{
			try
			{
				// The endpoint is the base URL, a fixed path and the mraCustomerShortCode config
				// value.
				final String url =
						BaseApplication.getBaseMraUrl() + "/homespotter/update_profile_photo/" + AppConfig.getInstance().getString("mraCustomerShortCode");

				bitmap = params[0];

				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 does not change the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

				// "agent_photo" is the form field name for the profile photo
				final EditProfileData result = BaseHttpService.createForm().uploadModel(
						url, "agent_photo", byteArrayOutputStream.toByteArray(),
						new EditProfileMapper(), new ProgressListener()
				{
					@Override
					public void onProgress(double percentDone)
					{
						publishProgress(percentDone);
					}
				});

				// Success needs a non-null result that reports success and carries a photo URL;
				// any other outcome returns an exception with a message for the user.
				if (result != null && result.wasSuccessful())
				{
					String photoUrl = result.getPhotoUrl();

					if (photoUrl != null)
					{
						saveAgentPhoto(photoUrl);
						return null;
					}
				}

				return new AldeVexException("There was a problem while attempting to update this photo to your profile. Please try again.");
			}
			catch (AldeVexException | IOException e)
			{
				e.printStackTrace();
				return e;
			}
		}

		public void handleUploadResult(Exception error)
		{
			if (error == null) // upload succeeded
			{
				if (cropView != null)
				{
					cropView.setProgressComplete(true);
				}

				AppEventBus.postEvent(new AgentEvent(null, AgentEvent.Type.BRANDED));

				// send changed bitmap to EditProfileFragment to update its UI
				FragmentManager fragmentManager = getFragmentManager();
				EditProfileFragment editProfileFragment =
						(EditProfileFragment)FragmentUtil.findFragment(fragmentManager, EditProfileFragment.TAG);

				// bitmap is null only if uploadPhoto stopped before assigning it.
				if (editProfileFragment != null && this.bitmap != null)
				{
					editProfileFragment.displayPhoto(this.bitmap);
				}

				// notify AgentProfileFragment that it needs to refresh its UI
				AgentProfileFragment agentProfileFragment =
						(AgentProfileFragment)FragmentUtil.findFragment(fragmentManager, AgentProfileFragment.TAG);

				if (agentProfileFragment != null)
				{
					agentProfileFragment.populateAgentInfo();
				}

				// The dialog closes only after a successful upload; on failure it stays open with
				// its buttons shown again so the user can retry or cancel.
				dismissOrPop();
			}
			else
			{
				setBusy(false);
				showErrorMessage(error.getMessage(), false);
			}
		}
	}
}
