/*
 * Shows a user's photo composited into a mirror-and-background scene, lets the user switch
 * backgrounds, and saves the result to the gallery. onCreate reads the photo path from the
 * "imgPath" extra, loads mirror specs from "mirror.txt" and starts a MirrorRenderTask. The task
 * picks the spec matching the current effect and background, renders it off the UI thread into the
 * shared mirrorBitmap field, and shows that field when done. SaveImageTask later writes the same
 * field to the gallery. The bottom menu and the two choice panels are toggled so that only one
 * side shows at a time.
 */
package com.km.crazymirror;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ads.manager.AdHelper;
import com.km.dialog.LoadingDialog;
import com.km.topphotobackgrounds.BitmapSaver;
import com.km.topphotobackgrounds.R;

import java.util.ArrayList;

public class CrazyMirrorActivity extends Activity
{
	private ImageView imageView;
	/**
	 * Written by the render task and read by showResult and SaveImageTask; if no spec matches, it
	 * keeps the previous rendering.
	 */
	private Bitmap mirrorBitmap;

	String imagePath;

	int backgroundResId = R.drawable.background_1;
	/**
	 * Selects the mirror name in renderMirror; only R.id.effect1 maps to a spec name.
	 */
	int effectId = R.id.effect1;

	private View mirrorEffectLayout;
	private View backgroundsLayout;
	private View bottomMenuLayout;

	private ArrayList<MirrorSpec> mirrors;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crazy_mirror);
		mirrorEffectLayout = findViewById(R.id.layout_mirror_effect);
		backgroundsLayout = findViewById(R.id.layout_mirror_backgrounds);
		bottomMenuLayout = findViewById(R.id.layout_bottom_menu);
		imageView = (ImageView) findViewById(R.id.imageview_crazymirror);
		imagePath = getIntent().getStringExtra("imgPath");
		mirrors = MirrorLoader.loadMirrors(this, "mirror.txt");

		new MirrorRenderTask().execute();
	}

	public void onClickSave(View view)
	{

		new SaveImageTask().execute();

	}

	public void onClickBackgrounds(View view)
	{
		backgroundsLayout.setVisibility(View.VISIBLE);
		bottomMenuLayout.setVisibility(View.GONE);
	}

	public void onClickMirrors(View view)
	{
		mirrorEffectLayout.setVisibility(View.VISIBLE);
		bottomMenuLayout.setVisibility(View.GONE);
	}

	/**
	 * Any tap re-renders and returns to the bottom menu, even an unknown view id, which keeps the
	 * current background.
	 */
	public void onClick(View view)
	{

		switch (view.getId())
		{

		case R.id.bg1:
			backgroundResId = R.drawable.background_1;
			break;
		case R.id.bg2:
			backgroundResId = R.drawable.background_2;
			break;

		default:
			break;
		}

		mirrorEffectLayout.setVisibility(View.GONE);
		backgroundsLayout.setVisibility(View.GONE);
		bottomMenuLayout.setVisibility(View.VISIBLE);

		new MirrorRenderTask().execute();
	}

	@Override
	public void onBackPressed()
	{
		// While a choice panel is open, back only restores the bottom menu; otherwise a ready ad
		// is shown before the screen closes.
		if (backgroundsLayout.getVisibility() == View.VISIBLE || mirrorEffectLayout.getVisibility() == View.VISIBLE)
		{
			// Close the open panel instead of leaving the screen
			mirrorEffectLayout.setVisibility(View.GONE);
			backgroundsLayout.setVisibility(View.GONE);
			bottomMenuLayout.setVisibility(View.VISIBLE);
			return;
		}
		else
		{
			if (AdHelper.isAdReady(getApplication()))
				AdHelper.showAd();
		}

		super.onBackPressed();
	}

	private class MirrorRenderTask extends AsyncTask<String, Void, Bitmap>
	{

		LoadingDialog progressDialog;

		@Override
		protected Bitmap doInBackground(String... params)
		{
			return renderMirror(params);
		}

		protected Bitmap renderMirror(String... params)
		{

			// An unmapped effect leaves this empty, so no spec is likely to match and nothing new
			// is rendered.
			String mirrorName = "";

			switch (effectId)
			{
			case R.id.effect1:
				mirrorName = "mirror1";
				break;

			default:
				mirrorName = "";
				break;
			}

			for (MirrorSpec mirror : mirrors)
			{
				// A spec is used only if its name matches and its background name resolves to the
				// chosen resource; for example, "mirror1" with a background named background_1
				// matches while background_1 is selected.
				if (mirror.name.equals(mirrorName) && getDrawableId(mirror.backgroundName) == backgroundResId)
				{
					mirrorBitmap = MirrorRenderer.render(mirror, BitmapFactory.decodeResource(getResources(), backgroundResId),
							BitmapFactory.decodeFile(imagePath));
					break;
				}
			}

			// The image is handed over through mirrorBitmap, not this return value.
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			showResult(result);
		}

		protected void showResult(Bitmap result)
		{
			progressDialog.dismiss();
			// Guards the first render when no spec matched and mirrorBitmap is still null.
			if (mirrorBitmap != null)
				imageView.setImageBitmap(mirrorBitmap);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new LoadingDialog(CrazyMirrorActivity.this);
			progressDialog.show(getString(R.string.creating_crazy_mirror));

			super.onPreExecute();
		}
	}

	class SaveImageTask extends AsyncTask<Void, Void, Void>
	{

		LoadingDialog progressDialog;

		private boolean saved;

		@Override
		protected Void doInBackground(Void... params)
		{
			return saveImage(params);
		}

		protected Void saveImage(Void... params)
		{
			// The outcome is kept in a field because it is set on the worker thread and read later
			// in onPostExecute on the UI thread.
			saved = BitmapSaver.saveToGallery(CrazyMirrorActivity.this, mirrorBitmap);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			showSaveResult(result);
		}

		protected void showSaveResult(Void result)
		{

			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}

			if (saved)
			{
				Toast.makeText(CrazyMirrorActivity.this, R.string.photo_saved_to_gallery, Toast.LENGTH_LONG).show();

				if (AdHelper.isAdReady(getApplication()))
					AdHelper.showAd();
			}
			else
			{
				Toast.makeText(CrazyMirrorActivity.this, R.string.unable_to_save, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new LoadingDialog(CrazyMirrorActivity.this);
			progressDialog.show(getString(R.string.saving));
		}
	}

	private int getDrawableId(String name)
	{
		// getIdentifier returns 0 for an unknown name, and 0 never equals a real resource id, so
		// such specs never match.
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}
}
