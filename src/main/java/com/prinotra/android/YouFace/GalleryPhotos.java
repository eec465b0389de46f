/*
 * Shows the pictures from the app folder as a grid of thumbnails and lets the user open, delete or
 * share each one. onCreate sizes the cells from the screen width. loadPhotos then fills the static
 * photos list on a background thread and installs a PhotoAdapter on the UI thread once the scan
 * finishes. The adapter, the click handlers and both dialogs all index that same list by grid
 * position, so any change to the list must be followed by notifyDataSetChanged. A tap opens
 * ImageViewer, and a long press opens a menu placed at the pressed cell with view, delete and
 * share actions.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import beauty.camera.selfie.photoeditor.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.prinotra.android.YouFace.cloud.FbMgr;
import com.prinotra.android.YouFace.libapi.AdsMgr;
import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.PicFile;
import com.prinotra.android.YouFace.libapi.SysHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryPhotos extends Activity {
	public static String TAG = "GalleryPhotos";
	/**
	 * Set to the newest activity in onCreate; the listeners, dialogs and loader task use it as
	 * their Context.
	 */
	public static GalleryPhotos instance = null;
	/**
	 * Static, so it outlives the activity. loadPhotos replaces it wholesale, the delete dialog
	 * removes entries from it, and the adapter reads its size and paths.
	 */
	public static List<PicFile> photos = new ArrayList<PicFile>();
	public PhotoAdapter adapter = null;
	public GridView gridView;
	public int itemWidth, itemHeight;
	private ProgressDialog progressDialog = null;
	private Dialog dialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_photos);
		instance = this;
		// Integer pixels. For example, with screenWidth 1080 and dp2Px(60) = 180 at density 3, the
		// width is (1080 - 180) / 3 = 300 and the height is 300 * 4 / 3 = 400.
		itemWidth = (AppMain.screenWidth - AppUtil.dp2Px(60)) / 3;
		itemHeight = itemWidth * 4 / 3;
		// Registers this activity with FbMgr before the long-press menu can offer a Facebook post.
		FbMgr.setContext(instance);
		initLayout();
		loadPhotos();
	}

	private void initLayout() {
		Log.d(TAG, "## initLayout... ");
		ViewGroup vBack = ((ViewGroup) findViewById(R.id.vBack));
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button btClose = (Button) findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		gridView = (GridView) findViewById(R.id.gridGallery);
		gridView.setFastScrollEnabled(true);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// Any exception from the lookup or the launch is swallowed, so a tap on a stale
				// position does nothing.
				try {
					String photoPath = photos.get(position).getPath();
					openImageViewer(position, photoPath);
				} catch (Exception ignored) {
				}
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
				showShareDialog(v, position);
				// Returning true consumes the long press.
				return true;
			}});
	}
	
	/**
	 * The position is sent as a String extra, not an int, so the receiver has to read it with
	 * getStringExtra.
	 */
	public void openImageViewer(int position, String photoPath){
		try {
			Intent intent = new Intent(instance, ImageViewer.class);
			intent.putExtra("Mode", "Gallery");
			intent.putExtra("Position", String.valueOf(position));
			intent.putExtra("PhotoFile", photoPath);
			startActivity(intent);
		} catch (Exception ignored) {}
	}

	protected void onStart() {
		super.onStart();
		Log.d(TAG, "### onStart().....");
	}

	protected void onPause() {
		super.onPause();
		Log.d(TAG, "### onPause().....");
	}

	protected void onResume() {
		super.onResume();
		Log.d(TAG, "### onResume().....");
		// The banner and interstitial are requested on every resume, including returns from
		// ImageViewer or a share target.
		ViewGroup adsLayout = (ViewGroup) findViewById(R.id.adsLayout);
		AdsMgr.showAdsBanner(instance, adsLayout);
		AdsMgr.showAdsInsters(instance);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back closes the activity and reports the key as handled; every other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void loadPhotos() {
		Log.d(TAG, "## loadGalleryPhotos().....");
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				// Runs off the UI thread; the String array given to execute reaches loadPictures,
				// which does not read it.
				return loadPictures((String[]) params);
			}

			@Override
			protected void onPostExecute(Object bitmap) {
				// Runs on the UI thread after the scan; the Bitmap argument is null because
				// loadPictures returns null.
				showPhotos((Bitmap) bitmap);
			}

			@Override
			protected void onPreExecute() {
				showProgressDialog("Loading...   ");
			}

			protected void showPhotos(Bitmap bitmap) {
				dismissProgressDialog();
				// A fresh adapter on each load makes the grid read photos from scratch.
				adapter = new PhotoAdapter(instance);
				gridView.setAdapter(adapter);
			}

			protected Bitmap loadPictures(String... params) {
				System.gc();
				// The list reference is swapped on the background thread and read on the UI thread
				// only after onPostExecute.
				photos = AppUtil.getPicFiles(AppMain.appFolder);
				return null;
			}
		}.execute(new String[]{""});
	}

	/**
	 * Scans the path so the media provider reports its content URI, then deletes that row; before
	 * Ice Cream Sandwich a media-mounted broadcast for the file URI is sent instead. The caller
	 * invokes this after the file itself is deleted.
	 */
	public void removeFromMediaStore(String path) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				MediaScannerConnection.scanFile(instance, new String[] { path }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								// A null uri means the scanner has no entry for the path, so there
								// is nothing to delete.
								if (uri != null) {
									instance.getContentResolver().delete(uri, null, null);
								}
							}
						});
			} else {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + path)));
			}
		} catch (Exception ignored) {}
	}

	public void showDeleteDialog(final int position) {
		Log.d(TAG, "## showDeleteDialog().....");
		final Dialog deleteDialog = new Dialog(instance, R.style.dialog_style);
		deleteDialog.setContentView(R.layout.app_dialog);
		((TextView) deleteDialog.findViewById(R.id.tvTitle)).setText(" Delete photo?");
		TextView tvMessage = (TextView) deleteDialog.findViewById(R.id.tvMessage);
		tvMessage.setText("Are you sure to delete this photo ?");
		tvMessage.setGravity(Gravity.LEFT);
		(deleteDialog.findViewById(R.id.btClose)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		Button btOK = (Button) deleteDialog.findViewById(R.id.btOK);
		btOK.setVisibility(View.VISIBLE);
		btOK.setText("Yes");
		btOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteDialog.dismiss();
				try {
					// position is the index from when the dialog was built. The file is deleted
					// and the list entry removed before notifyDataSetChanged, so getCount matches
					// the grid. A file that cannot be deleted keeps its entry and shows the error.
					String photoPath = photos.get(position).getPath();
					if (!new File(photoPath).delete()) throw new Exception("Cannot delete " + photoPath);
					photos.remove(position);
					adapter.notifyDataSetChanged();
					removeFromMediaStore(photoPath);
					Toast.makeText(instance, "Deleted", Toast.LENGTH_SHORT).show();
				} catch (Exception ignored) {
					Toast.makeText(instance, "Error occurred!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The shared app_dialog layout has both No and Cancel buttons; this dialog shows only Yes
		// and Cancel.
		deleteDialog.findViewById(R.id.btNo).setVisibility(View.GONE);
		Button btCancel = (Button) deleteDialog.findViewById(R.id.btCancel);
		btCancel.setVisibility(View.VISIBLE);
		btCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		deleteDialog.show();
	}

	public class ViewHolder {
		ImageView photo;
		ImageView box;
		ProgressBar progressBar;
	}

	/**
	 * Reads photos directly for the count, items and views, so it reflects the list whenever the
	 * grid asks. Thumbnails are cached in memory only and decoded as RGB_565, which uses half the
	 * bytes per pixel of ARGB_8888.
	 */
	public class PhotoAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private DisplayImageOptions displayOptions;
		public boolean selectionMode = false;

		public PhotoAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(false)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}

		public int getCount() {
			return photos.size();
		}

		public Object getItem(int position) {
			return getPhotoPath(position);
		}

		public String getPhotoPath(int position) {
			return photos.get(position).getPath();
		}

		/**
		 * Ids equal positions, so every id after a deleted entry shifts down by one.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Each cell is inflated once and then recycled; its ViewHolder, stored in the tag,
			// saves repeated findViewById calls, and each new cell is forced to itemWidth by
			// itemHeight.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.gallery_item_shadow, null);
				convertView.setLayoutParams(new android.widget.AbsListView.LayoutParams(itemWidth, itemHeight));
				viewHolder = new ViewHolder();
				viewHolder.photo = ((ImageView) convertView.findViewById(R.id.ivPhoto));
				viewHolder.box = ((ImageView) convertView.findViewById(R.id.ivBox));
				viewHolder.progressBar = ((ProgressBar) convertView.findViewById(R.id.prgBar));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.photo.setTag(position);
			// The check box shows only in selection mode.
			if (selectionMode) {
				viewHolder.box.setVisibility(View.VISIBLE);
			} else {
				viewHolder.box.setVisibility(View.GONE);
			}
			String photoPath = photos.get(position).getPath();
			ViewHolder captured = viewHolder;
			// The loader receives a file URI. On start the listener shows the spinner and clears a
			// recycled cell's old image, and on completion it hides the spinner.
			ImageLoader.getInstance().displayImage("file://" + photoPath,
					viewHolder.photo, displayOptions, new SimpleImageLoadingListener() {
				public void onLoadingStarted(String imageUri, View view) {
					super.onLoadingStarted(imageUri, view);
					captured.progressBar.setVisibility(View.VISIBLE);
					captured.photo.setImageDrawable(null);
				}

				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					captured.progressBar.setVisibility(View.GONE);
				}
			});

			return convertView;
		}
	}

	/**
	 * The path is read once when the menu opens, so every action refers to the photo that was at
	 * that position at that time.
	 */
	protected void showShareDialog(View parentView, final int position) {
		final Dialog shareDialog = new Dialog(this, R.style.dialog_style);
		shareDialog.setContentView(R.layout.menu_share_photo);
		shareDialog.setCanceledOnTouchOutside(true);

		final String photoPath = photos.get(position).getPath();
		shareDialog.findViewById(R.id.vDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Delete only opens the confirmation dialog, which does the removal.
				showDeleteDialog(position);
				shareDialog.dismiss();
			}
		});
		shareDialog.findViewById(R.id.vView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openImageViewer(position, photoPath);
				shareDialog.dismiss();
			}
		});
		shareDialog.findViewById(R.id.vInsta).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				SysHelper.shareToInstagram(instance, photoPath);
			}
		});
		// The Google+ entry is hidden and the Facebook entry is shown.
		shareDialog.findViewById(R.id.vGPlus).setVisibility(View.GONE);
		View vFacebook = shareDialog.findViewById(R.id.vFacebook);
		vFacebook.setVisibility(View.VISIBLE);
		vFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				try {					
					// Posts only when FbMgr reports a signed-in session and otherwise asks the
					// user to log in; exceptions are printed, and the menu is already dismissed
					// either way.
					if(FbMgr.isSignedIn()) {
						FbMgr.postPhotoToWall(photoPath, "Beautify me - Makeover Studio");
					}
					else {
						Toast.makeText(instance,  "Please login Facebook!", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		shareDialog.findViewById(R.id.vMore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.sharePhotoChooser(instance, photoPath);
				shareDialog.dismiss();
			}
		});
		Button btClose = (Button) shareDialog.findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialog.dismiss();
			}
		});

		// The window attributes are edited before show(), so the menu's top-left corner lands on
		// the cell's screen position; a cell at (300, 800) puts the window at x = 300, y = 800
		// under LEFT|TOP gravity.
		WindowManager.LayoutParams lp = shareDialog.getWindow().getAttributes();
		int[] loc = new int[2];
		parentView.getLocationOnScreen(loc);
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.x = loc[0];
		lp.y = loc[1];
		shareDialog.show();
	}

	public void showProgressDialog(String msg) {
		// A dialog that is still showing is reused and only gets a new message; otherwise a new
		// indeterminate dialog is built.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
		}
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Clearing the field after dismissal makes the next showProgressDialog build a new dialog;
		// a null field skips the dismiss.
		progressDialog = null;
	}
}
