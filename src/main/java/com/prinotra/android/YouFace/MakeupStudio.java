/*
 * Hosts a face-photo editor screen. It takes a photo from the launching intent, the picker, a crop
 * screen or a file path, and decodes it off the UI thread into a MakeupView and the native Helpers
 * buffer. It then runs landmark detection and builds the main bars for looks, makeup or cosplay,
 * beauty and accessory tools. A tool tap calls enterEditor, which swaps the main layout for the
 * editor layout, shows a tool bar for the chosen mode and fills the shared barItems list through
 * one of the load*Items AsyncTasks, whose buttons and sliders drive MakeupView. exitEditor commits
 * or drops the edit and copies the native buffer back into the photo bitmap, and saveOrShare
 * flattens the layers, writes a PNG and builds a round face thumbnail. State is shared through
 * static flags and through view tags that remember the selected item in each bar.
 */
package com.prinotra.android.YouFace;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import beauty.camera.selfie.photoeditor.R;

import com.prinotra.android.YouFace.cloud.FbMgr;
import com.prinotra.android.YouFace.libapi.AdsMgr;
import com.prinotra.android.YouFace.libapi.AppShare;
import com.prinotra.android.YouFace.libapi.AppUtil;
import com.prinotra.android.YouFace.libapi.BitmapHelper;
import com.prinotra.android.YouFace.libapi.Log;
import com.prinotra.android.YouFace.libapi.ResMgr;
import com.prinotra.android.YouFace.libapi.SysHelper;
import com.prinotra.android.YouFace.libapi.UriToUrl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Single editor activity; onCreate publishes the instance through activeStudio, which every
 * listener and helper below uses as its Context. The static flags are not reset with the instance,
 * so intro flags in particular stay cleared for the rest of the process.
 */
public class MakeupStudio extends Activity {

	/**
	 * Set to this in onCreate before Helpers.init, and read by anonymous listeners and AsyncTasks
	 * as the Context for toasts, dialogs and created views.
	 */
	public static MakeupStudio activeStudio = null;
	/**
	 * When true, detectFace draws the numbered landmark overlay straight into the photo bitmap
	 * after a successful detection.
	 */
	public static boolean landmarksVisible = false;
	/**
	 * 1 selects makeup mode and 2 selects cosplay mode; onCreate sets it from the CoMode extra,
	 * and it picks the header, the tool binders, the looks folder and the lock feature checked by
	 * isFeatureLocked.
	 */
	public static int studioMode = 1;
	/**
	 * While set, loadSubMainBar preselects look index 1 and applies a fixed look file, then clears
	 * the flag; loadPhoto also clears it for photos that arrive with the EXTERNAL marker.
	 */
	public static boolean makeupIntroPending = true;
	/**
	 * Cosplay counterpart of makeupIntroPending, cleared by loadSubMainBar after the first cosplay
	 * intro look has been applied.
	 */
	public static boolean cosplayIntroPending = true;
	public static boolean isPhotoReady = false;
	/**
	 * One flag per editor mode number (modes 1 to 16 are used), all reset to false in onCreate;
	 * enterEditor reads it to decide whether to auto-select and load the default tool the first
	 * time a mode is opened.
	 */
	public static boolean[] barInitialized = new boolean[50];
	
	private Button keyPointButton, detailsButton;
	private ViewGroup compareLayout;
	private TextView compareLabel, valueLabel;
	private ViewGroup topBar, mainBar, makeupBar, beautyBar, cosplayBar, acceBar;
	private TextView titleText, labelText;
	private ViewGroup editorTopBar, rightBar, botSubBar;
	private ViewGroup browBar, eyesBar, lipsBar, hairBar, jewelBar, filterBar, decorBar, editCosplayBar, effectBar;
	private ImageButton subOkButton, subCancelButton;
	private SeekBar valueSeekBar;
	private ValueSlider valueSlider;
	private ViewGroup itemsBar, itemsBox, looksBar;
	
	/**
	 * Decides what onSignedIn does after an FbMgr sign-in started here: true shares the app link
	 * (set by the share-app dialog), false posts the saved photo with shareComment (set by the
	 * save panel).
	 */
	private boolean pendingFbShare = true;
	/**
	 * Text taken from the save panel's comment field; when the user leaves it empty the app's
	 * share message resource is used instead.
	 */
	private String shareComment = "";

	/**
	 * Public status text; not read or written by the code shown in this class.
	 */
	public String statusMessage = "";
	// saved photo
	public String savedPath = null, savedFileName = null;

	// screen corners: {TL.x, TL.y, TR.x, TR.y, BR.x, BR.y, BL.x, BL.y}
	private float[] screenCorners = new float[8];
		
	/**
	 * screenWidth is copied from AppMain; barTopY is the screen height minus 90 dp, so if 90 dp
	 * converts to 270 px a 1920 px tall screen gives 1650.
	 */
	public int screenWidth = 0, barTopY = 0;
	/**
	 * Reset to false when detection starts and set to true only after NativeFunc reported at least
	 * one face.
	 */
	public boolean faceDetected = false;
	/**
	 * Filled in place by NativeFunc.facialDetect: 68 landmark points stored as x,y pairs in
	 * indices 0 to 135, then the face box as left, top, right, bottom in indices 136 to 139.
	 */
	public float[] landmarks = new float[140];
	
	/**
	 * Created in bindViews and added to photoLayout; holds the photo bitmap and every makeup layer
	 * the tools edit.
	 */
	private MakeupView makeupView = null;
    /**
     * youLookBar and decoBar are looked up only after their items are built by loadSubMainBar;
     * currentBar is the sub bar shown under the main bar, and click handlers compare against it to
     * skip re-showing the same bar.
     */
    private ViewGroup youLookBar = null, decoBar = null, currentBar = null;
	/**
	 * Default track drawable of valueSlider, restored by enterEditor and by the hair style option
	 * after the hair colour option replaced it with a hue background.
	 */
	private Drawable seekbarDrawable = null;
    /**
     * Items of the current editor tool. Every load*Items task recycles their bitmaps and clears
     * the list in the background, then buildItemButtons reads it on the UI thread; exitEditor
     * empties it as well.
     */
    private List<BarItem> barItems = new ArrayList<BarItem>();
    /**
     * Pink tint used for the selected main-bar icon and label.
     */
    private final int selectedColor = Color.rgb(242, 60, 121);
    /**
     * Grey tint used for idle main-bar icons, labels and item labels.
     */
    private final int idleColor = Color.rgb(92, 92, 92);
    /**
     * Set by MakeupView's onEdited callback and by the editor Done button, cleared only after a
     * successful save; when set, back and the top back button ask whether to save.
     */
    private boolean hasUnsavedEdits = false;
    /**
     * Round face preview, allocated on the first makeThumbnail call and redrawn in place
     * afterwards; shown in the details dialogs and the saved dialog.
     */
    private Bitmap thumbBitmap = null;
    /**
     * True after any edit or editor Done; showDetailsDialog rebuilds thumbBitmap only while this
     * is set, and clears it afterwards.
     */
    private boolean thumbStale = true;
    /**
     * Lock overlays created for locked look buttons; markFeatureShared clears their backgrounds
     * once the feature is unlocked.
     */
    private List<ImageView> lockIcons = new ArrayList<ImageView>();
	
	/**
	 * Request codes matched in onActivityResult; because they are final instance fields with
	 * constant initializers they are constant expressions and can serve as case labels there.
	 */
	public final int requestPick = 5001, requestCamera = 5002, requestCrop = 5003, requestSnap = 5004, requestPhotoCrop = 5005; 
	/**
	 * Relative name that onCreate turns into an absolute path under the app's files directory; the
	 * system crop writes its output here.
	 */
	private  String cropPath = "cropPhoto";
	/**
	 * Relative name made absolute in onCreate; startCrop reads the camera snapshot from this path.
	 */
	private  String snapPath = "snapPhoto";
	/**
	 * Kept from the picker result so that a cancelled PhotoCrop can still load the picked image
	 * uncropped.
	 */
	private Uri pickedUri = null;
	
	private ProgressDialog progressDialog = null;
	/**
	 * One shared loading dialog slot; showLoading replaces whatever it holds, so any
	 * dismissLoading closes the dialog currently showing, even one opened by another task.
	 */
	private Dialog loadingDialog = null;
	
	/**
	 * bind and init stuff
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Must run before setContentView; the rest of onCreate assumes AppMain.screenWidth,
	    // screenHeight and appFolder are already filled in.
	    super.onCreate(savedInstanceState);

	    // The layout must be inflated before bindViews, because every findViewById there resolves
	    // against it.
	    setContentView(R.layout.makeup_studio);
	    
	    // Published before Helpers.init, which receives it, and before any listener that reads
	    // activeStudio can fire.
	    activeStudio = this;
	    Helpers.Instance();
	    Helpers.init(activeStudio);
	    
	    // chỉnh độ đậm nhạt màn hình 
	    AppUtil.changeAppBrightness(activeStudio, 0.6f);
	    
	    // One try covers the whole setup, so an exception here skips the remaining steps,
	    // including bindViews, and only prints the stack trace.
	    try {
		    // corner orders: TL, TR, BR, BL
		    screenCorners[0] = 0;  	screenCorners[1] = 0;  // TL-corner
		    screenCorners[2] = AppMain.screenWidth; 	screenCorners[3] = 0;  // TR-corner
		    screenCorners[4] = AppMain.screenWidth; 	screenCorners[5] = AppMain.screenHeight;  // BR-corner
		    screenCorners[6] = 0;	screenCorners[7] = AppMain.screenHeight;  // BL-corner
		    
		    screenWidth = AppMain.screenWidth;
		    // barTopY leaves 90 dp at the bottom of the screen; e.g. a 2000 px screen where 90 dp
		    // is 270 px gives 1730.
		    barTopY = AppMain.screenHeight - AppUtil.dp2Px(90);
		    // Prefixing happens once per instance because the field initializers reset both names
		    // for each new activity.
		    snapPath = getFilesDir().getAbsolutePath() + "/" + snapPath;
		    cropPath = getFilesDir().getAbsolutePath() + "/" + cropPath;
		    
			// Every new studio starts with all modes uninitialised, so the first entry into each
			// editor mode loads its default tool again.
			for (int i = 0; i < barInitialized.length; i++) barInitialized[i] = false;	    
	    
		    Intent intent = getIntent();
		    // An empty Bundle stands in when the intent has no extras, so both lookups below
		    // simply yield null.
		    Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		    
		    String coMode = (String)extras.get("CoMode");
		    String photoFile = (String)extras.get("PhotoFile");
		    
		    studioMode = 1; // MAKEUP
		    // Only the exact value PH_COSPLAY selects cosplay; a missing or any other CoMode keeps
		    // makeup mode.
		    if (coMode != null && coMode.equals("PH_COSPLAY")) {
		    	studioMode = 2; // COSPLAY
		    }
		    
		    // Source priority: the intent data URI first, then the PhotoFile path extra, otherwise
		    // the gallery picker. With a URI and CoMode EXTERNAL, the string EXTERNAL is passed as
		    // filePath only as a marker; the URI is still what gets decoded.
		    Uri uri = intent.getData();
		    if (uri != null) {
		    	if (coMode != null && coMode.equals("EXTERNAL")) {
		    		loadPhoto("EXTERNAL", uri);
		    	} else {
		    		loadPhoto(null, uri);
		    	}
		    } else if (photoFile != null) {
		    	loadPhoto(photoFile, null);
		    } else {
		    	// The picker result continues in onActivityResult under requestPick, which routes
		    	// the image through PhotoCrop before loading.
		    	openPicker(requestPick);
		    }
		    
		    // loadPhoto has already run its onPreExecute synchronously, but its onPostExecute,
		    // which uses makeupView, is delivered later through the main looper, so binding here
		    // still happens before the photo is set.
		    bindViews();
	    
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	
	/**
	 * Finds the layouts and bars, creates the MakeupView inside photoLayout and wires every
	 * button; it depends on studioMode, so it has to run after onCreate has set the mode.
	 */
	public void bindViews() {
		photoLayout = (ViewGroup)findViewById(R.id.photoLayout);
		mainLayout = (ViewGroup)findViewById(R.id.mainLayout);
		saveLayout = (ViewGroup)findViewById(R.id.saveLayout);
		editorLayout = (ViewGroup)findViewById(R.id.editorLayout);
		
		topBar = (ViewGroup)findViewById(R.id.vTopBar);
		compareLayout = (ViewGroup)findViewById(R.id.vCompare);
		mainBar = (ViewGroup)findViewById(R.id.vMainBar);
		makeupBar = (ViewGroup)findViewById(R.id.vMakeupBar);
		beautyBar = (ViewGroup)findViewById(R.id.vBeautyBar);
		cosplayBar = (ViewGroup)findViewById(R.id.vCosplayBar);
		acceBar = (ViewGroup)findViewById(R.id.vAcceBar);
		
		ImageView ivIcon = (ImageView)findViewById(R.id.ivIcon);
		TextView tvHeader = (TextView)findViewById(R.id.tvHeader);
		// Header icon and text follow the mode chosen in onCreate.
		if (studioMode == 2) {
			ivIcon.setImageResource(R.drawable.icon_cosplay);
			tvHeader.setText("YouFace Cosplay");
		} else {
			ivIcon.setImageResource(R.drawable.icon_makeup);
			tvHeader.setText("Beautify me");
		}
		
		// The view is created here rather than in the layout, and is added to photoLayout further
		// down with a full-size parameter.
		makeupView = new MakeupView(activeStudio);
		Bitmap starBlue = BitmapFactory.decodeResource(getResources(), R.drawable.star2_blue);
		Bitmap starYellow = BitmapFactory.decodeResource(getResources(), R.drawable.star2_yellow);
		Bitmap starRed = BitmapFactory.decodeResource(getResources(), R.drawable.star2_red);
		// Star bitmaps are handed over in the order blue, red, yellow for the animation started
		// from onEdited.
		Bitmap[] animBitmaps = { starBlue, starRed, starYellow };
		makeupView.setAnimBitmaps(animBitmaps);
		Bitmap moveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_dragger);
		makeupView.setMoveIcon(moveIcon);
		makeupView.setEtMode(0);
		makeupView.setListener(new MakeupViewEvents.Listener() {
			@Override
			public void onEditBegin() {
				
			}
			@Override
			public void onEditEnd() {
			}
			@Override
			public void onEdited() {
				makeupView.startAnim(20);
		    	hasUnsavedEdits = true;
		    	thumbStale = true;
		    	detailsButton.setVisibility(View.VISIBLE);
		    	photoLayout.invalidate();	
			}
		});
		
		// The view fills photoLayout and is pinned to its top.
		RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		photoLayout.addView(makeupView, rparam);
		
		// top bar
		
		ViewGroup btnBack = (ViewGroup)findViewById(R.id.vBack);
		// Back shows an interstitial first, then asks to save only if edits are pending, otherwise
		// closes the activity.
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();					
				if (hasUnsavedEdits) showSaveChangeDialog(); else finish();
			}
		});
		ImageButton btnShare = (ImageButton)findViewById(R.id.btShare);
		// Share saves first through saveOrShare(1), which opens the share chooser after the PNG is
		// written.
		btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();					
				saveOrShare(1);
			}
		});
		ImageButton btnSave = (ImageButton)findViewById(R.id.btSave);
		// Save uses saveOrShare(0), which shows the saved panel and dialog afterwards.
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();					
				saveOrShare(0);
			}
		});
		
		compareLabel = (TextView)findViewById(R.id.tvCompare);
		valueLabel = (TextView)findViewById(R.id.tvShowVal);
		final Button btCompare = (Button)findViewById(R.id.btCompare);
		// Holding compare hides the overlays and refreshes the photo from the native buffer with
		// option 0; releasing restores them with option 1. Returning true keeps this button as the
		// receiver of the whole gesture, including the ACTION_UP.
		btCompare.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
			    	compareLabel.setVisibility(View.VISIBLE);
			    	btCompare.setBackgroundResource(R.drawable.btn_round_on);
			    	makeupView.setSkipDraw(true);
			    	refreshPreview(0);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
			    	compareLabel.setVisibility(View.GONE);
			    	btCompare.setBackgroundResource(R.drawable.btn_round_off);
			    	makeupView.setSkipDraw(false);
			    	refreshPreview(1);
				}
				return true;
			}
		});
		detailsButton = (Button)findViewById(R.id.btDetails);
		// The details dialog variant follows the mode: makeup layers in mode 1, cosplay layers
		// otherwise.
		detailsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean makeupMode = studioMode == 1; 
				showDetailsDialog(makeupMode);				
			}
		});
		
		// bind items in main Bar
		bindMainBarButtons();
		// These binders run in both modes, so their buttons are always wired.
		bindBeautyButtons();
		bindDecoButtons();
		bindSaveShareButtons();
		bindEditorBar();
		
		// Only one of the two tool sets gets listeners, so buttons of the other mode's layout keep
		// no click handler.
		if (studioMode == 1) {
			// MAKEUP mode
			bindMakeupButtons();
			bindBrowToolButtons();
			bindEyesToolButtons();
			bindLipToolButtons();
		} else {
			// COSPLAY mode
			bindCosplayButtons();
			bindCosplayToolButtons();
		}
		bindHairToolButtons();
		bindJewelToolButtons();
		bindRetouchToolButtons();
		bindEffectToolButtons();
	}

	/**
	 * Moves the highlight between main-bar items using a tag chain set up in bindMainBarButtons:
	 * the item's tag is its ImageView and that ImageView's tag is its TextView. mainBar's own tag
	 * remembers the highlighted item so it can be reset to idle colours; a view without this chain
	 * throws and the exception is only printed.
	 */
	public void highlightBarItem(ViewGroup item) {
		try {
			ViewGroup sel = (ViewGroup)mainBar.getTag();
			if (sel != null) {
				sel.setBackgroundResource(R.drawable.btn_item_state);
				ImageView iv = (ImageView)sel.getTag();
				iv.setColorFilter(new LightingColorFilter(idleColor, 1));
				TextView tv = (TextView)iv.getTag();
				tv.setTextColor(idleColor);
			}
			ImageView iv = (ImageView)item.getTag();
			iv.setColorFilter(new LightingColorFilter(selectedColor, 1));
			TextView tv = (TextView)iv.getTag();
			tv.setTextColor(selectedColor);
			item.setBackgroundResource(R.drawable.border_itemsel);				
			mainBar.setTag(item);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Wires the four main-bar items. Each swaps currentBar, flying the old sub bar out and the new
	 * one in, and records the icon and label tags that highlightBarItem relies on.
	 */
	public void bindMainBarButtons() {
		
		looksBar = (ViewGroup)findViewById(R.id.vMbLooks);
		looksBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
				// Tapping the bar that is already shown returns early, so its fly-in animation
				// does not replay.
				if (currentBar != null) {
					if (currentBar == youLookBar) return;
					
					currentBar.setVisibility(View.GONE);
			    	AnimLib.flyOut(currentBar, 500, AnimLib.Direction.BOTTOM);
				}
				
				// The first tap before the looks bar exists builds it through loadSubMainBar(0),
				// which highlights the item and shows the bar itself once loading ends.
				if (youLookBar == null) {
					loadSubMainBar(0);
				} else {
					highlightBarItem(looksBar);
					
					currentBar = youLookBar;
					youLookBar.setVisibility(View.VISIBLE);
					AnimLib.flyIn(currentBar, 500, AnimLib.Direction.BOTTOM);
				}
			}
		});
		ImageView ivIcon = (ImageView)findViewById(R.id.ivMbLooks);
		ivIcon.setColorFilter(new LightingColorFilter(idleColor, 1));
		// Tag chain for highlightBarItem: item to icon, icon to label.
		looksBar.setTag(ivIcon);
		TextView tvLabel = (TextView)findViewById(R.id.tvMbLooks);
		ivIcon.setTag(tvLabel);
		
		final ViewGroup makeupItem = (ViewGroup)findViewById(R.id.vMbMakeup);
		makeupItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
				
				// The same main-bar item opens the makeup bar in mode 1 and the cosplay bar in
				// mode 2; the cosplay branch only hides the previous bar, without the fly-out
				// animation.
				if (studioMode == 1) {
					if (currentBar != null) {
						if (currentBar == makeupBar) return;
						
						currentBar.setVisibility(View.GONE);
				    	AnimLib.flyOut(currentBar, 500, AnimLib.Direction.BOTTOM);
				    }
					currentBar = makeupBar;
				} else {
					if (currentBar != null) {
						if (currentBar == cosplayBar) return;
						
						currentBar.setVisibility(View.GONE);
					}
					currentBar = cosplayBar;
				}
		    	highlightBarItem(makeupItem);
				
		    	currentBar.setVisibility(View.VISIBLE);
		    	AnimLib.flyIn(currentBar, 500, AnimLib.Direction.BOTTOM);
			}
		});
		ivIcon = (ImageView)findViewById(R.id.ivMbMakeup);
		ivIcon.setColorFilter(new LightingColorFilter(idleColor, 1));
		makeupItem.setTag(ivIcon);
		tvLabel = (TextView)findViewById(R.id.tvMbMakeup);
		ivIcon.setTag(tvLabel);
		
		// In cosplay mode the shared item is relabelled with the cosplay icon and string.
		if (studioMode == 2) {
			ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_mbar_cosplay));
			tvLabel.setText(AppUtil.getStringRS(R.string.mbar_cosplay));
		} else {
			ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_mbar_makeup));
			tvLabel.setText(AppUtil.getStringRS(R.string.mbar_makeup));
		}
		final ViewGroup beautyItem = (ViewGroup)findViewById(R.id.vMbBeauty);		
		beautyItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
				if (currentBar != null) {
					if (currentBar == beautyBar) return;
					
					currentBar.setVisibility(View.GONE);
			    	AnimLib.flyOut(currentBar, 500, AnimLib.Direction.BOTTOM);
				}
		    	highlightBarItem(beautyItem);
				
				currentBar = beautyBar;
				beautyBar.setVisibility(View.VISIBLE);
				AnimLib.flyIn(currentBar, 500, AnimLib.Direction.BOTTOM);
			}
		});
		ivIcon = (ImageView)findViewById(R.id.ivMbBeauty);
		ivIcon.setColorFilter(new LightingColorFilter(idleColor, 1));
		beautyItem.setTag(ivIcon);
		tvLabel = (TextView)findViewById(R.id.tvMbBeauty);
		ivIcon.setTag(tvLabel);
		
		final ViewGroup acceItem = (ViewGroup)findViewById(R.id.vMbAcce);
		acceItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
				if (currentBar != null) {
					if (currentBar == acceBar) return;
					
					currentBar.setVisibility(View.GONE);
			    	AnimLib.flyOut(currentBar, 500, AnimLib.Direction.BOTTOM);
				}
		    	highlightBarItem(acceItem);
				
				currentBar = acceBar;
				acceBar.setVisibility(View.VISIBLE);
				AnimLib.flyIn(currentBar, 500, AnimLib.Direction.BOTTOM);
			}
		});
		ivIcon = (ImageView)findViewById(R.id.ivMbAcce);
		ivIcon.setColorFilter(new LightingColorFilter(idleColor, 1));
		acceItem.setTag(ivIcon);
		tvLabel = (TextView)findViewById(R.id.tvMbAcce);
		ivIcon.setTag(tvLabel);
	}
	
	/**
	 * Maps makeup buttons to enterEditor modes: brow 1, eyes 2, lips 3 with option 1, blush 3 with
	 * option 3, hair 4, jewelry 5. Option -1 means no tool is preselected, so enterEditor falls
	 * back to its own default.
	 */
	public void bindMakeupButtons() {
		ViewGroup vBtn = (ViewGroup)findViewById(R.id.vMkBrow);	
		vBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
		    	enterEditor(1, -1);
			}
		});		
		vBtn = (ViewGroup)findViewById(R.id.vMkEyes);	
		vBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
		    	enterEditor(2, -1);
			}
		});
		vBtn = (ViewGroup)findViewById(R.id.vMkLips);	
		vBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
		    	enterEditor(3, 1);
			}
		});
		vBtn = (ViewGroup)findViewById(R.id.vMkBlush);	
		vBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
		    	enterEditor(3, 3);
			}
		});
		vBtn = (ViewGroup)findViewById(R.id.vMkHair);
		vBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
		    	enterEditor(4, -1);
			}
		});
		vBtn = (ViewGroup)findViewById(R.id.vMkJewel);	
		vBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
		    	enterEditor(5, -1);
			}
		});
	}
	
	/**
	 * The four arrays are index-aligned, so the first button gets the first id, option, title and
	 * label. Each calls enterEditor(5, option), which with an option goes straight to
	 * loadJewelItems; option 5 is the cover set.
	 */
	public void bindDecoButtons() {
		int[] ids = { R.id.vDcHairBand, R.id.vDcNeckle, R.id.vDcEyeglass, R.id.vDcMagaz };
		int[] modes = { 2, 3, 4, 5 };
		final String[] titles = { "Hairband", "Neckle", "Eye-Glass", "Magazine Covers" };
		final String[] labels = { "Choose a Hairband to apply", "Choose a Neckle to apply", "Choose a Glass to apply", "Choose a Cover to apply" };
		for (int i = 0; i < ids.length; i++) {
			// A final copy of the loop counter is captured by the listener, because the anonymous
			// class cannot capture the changing loop variable itself.
			final int index = i;
			ViewGroup vBtn = (ViewGroup)findViewById(ids[i]);
			vBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showClickAds();
					titleText.setText(titles[index]);
					labelText.setText(labels[index]);					
			    	enterEditor(5, modes[index]);
				}
			});
		}
	}
	
	/**
	 * Maps cosplay buttons to editor mode 10 with options 1 to 4 (eyes mask, lips, paint, animal),
	 * plus the shared hair (4) and jewelry (5) editors.
	 */
	public void bindCosplayButtons() {
		ViewGroup vBtn = (ViewGroup)findViewById(R.id.vCsEyesMask);	
		vBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
		    	enterEditor(10, 1);
			}
		});
		vBtn = (ViewGroup)findViewById(R.id.vCsMouLips);	
		vBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
		    	enterEditor(10, 2);
			}
		});		
		vBtn = (ViewGroup)findViewById(R.id.vCsPaint);	
		vBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
		    	enterEditor(10, 3);
			}
		});
		vBtn = (ViewGroup)findViewById(R.id.vCsAnimal);	
		vBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
		    	enterEditor(10, 4);
			}
		});
		vBtn = (ViewGroup)findViewById(R.id.vCsHair);
		vBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
		    	enterEditor(4, -1);
			}
		});
		vBtn = (ViewGroup)findViewById(R.id.vCsJewel);	
		vBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
		    	enterEditor(5, -1);
			}
		});
	}
	
	/**
	 * The five index-aligned beauty buttons open editor mode 15 with options 1, 2, 4, 5 and 6,
	 * which enterEditor forwards to loadBeautyItems; e.g. the fourth button (slim) passes option
	 * 5, which hides the slider there.
	 */
	public void bindBeautyButtons() {
		int[] ids = { R.id.vBbFaceSmooth, R.id.vBbFaceWhiten, R.id.vBbFaceVLine, R.id.vBbSlim, R.id.vBbBlemish };
		int[] modes = { 1, 2, 4, 5, 6 };
		final String[] titles = { "Beauty Smooth", "Beauty Whitening", "Face shape", "Beauty Slimming", "Blemish Removal" };
		final String[] labels = { "Slide value to smooth", "Slide value to whiten", "Face shape", "Touch & drag to slim", "Drag & drop to remove blemish" };
		for (int i = 0; i < ids.length; i++) {
			final int index = i;
			ViewGroup vBtn = (ViewGroup)findViewById(ids[i]);
			vBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showClickAds();
					titleText.setText(titles[index]);
					labelText.setText(labels[index]);				
			    	enterEditor(15, modes[index]);
				}
			});
		}
		// Skin and curve filter buttons open mode 16 directly on options 2 and 3, skipping the
		// filter tool bar.
		ViewGroup vBtn = (ViewGroup)findViewById(R.id.vBbSkFilter);
		vBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
		    	enterEditor(16, 2);
			}
		});
		vBtn = (ViewGroup)findViewById(R.id.vBbCvFilter);
		vBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
		    	enterEditor(16, 3);
			}
		});
	}
	
	/**
	 * The option numbers do not follow array order: the second button (double eyelid) maps to
	 * option 3 and the third (eyelash) to option 2, matching the folders chosen in loadEyesItems.
	 */
	public void bindEyesToolButtons() {
		int[] ids = { R.id.vEtEyeline, R.id.vEtEyedlid, R.id.vEtEyelash, R.id.vEtEyeshadow, R.id.vEtEyeball, R.id.vEtEyeBig };
		int[] modes = { 1, 3, 2, 4, 5, 6 };
		final String[] labels = { "Eyeliner Makeup", "Double Eyelid", "Eyelash Makeup", "Eyes Shadow", "Eyeball Makeup", "Eye Enlarge"};
		for (int i = 0; i < ids.length; i++) {
			final int index = i;
			ViewGroup vBtn = (ViewGroup)findViewById(ids[i]);
			vBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showClickAds();
					labelText.setText(labels[index]);
					loadEyesItems(2, modes[index]);
				}
			});
		}
	}
	/**
	 * Brow tools share the highlight pattern used by every tool bar below: botSubBar's tag holds
	 * the selected tool button, so the previous one is reset before the new one is marked and its
	 * items are loaded.
	 */
	public void bindBrowToolButtons() {
		int[] ids = { R.id.vEtBrowTexel, R.id.vEtBrowColor, R.id.vEtBrowClean };
		int[] modes = { 1, 2, 3 };
		final String[] titles = { "Eyebrow", "Eyebrow Color", "Cleaning" };
		for (int i = 0; i < ids.length; i++) {
			final int index = i;
			final ViewGroup vBtn = (ViewGroup)findViewById(ids[i]);
			vBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showClickAds();
					// The previous tool button is read from botSubBar's tag; OK, Cancel and
					// enterEditor also read this tag to clear the highlight.
					ViewGroup old = (ViewGroup)botSubBar.getTag();
					if (old != null) {
						old.setBackgroundResource(R.drawable.btn_item_state);
					}				
					botSubBar.setTag(vBtn);
					vBtn.setBackgroundResource(R.drawable.border_barsel);					
					titleText.setText(titles[index]);
					loadBrowItems(1, modes[index]);
				}
			});		
		}		
	}
	/**
	 * Lipstick and teeth whitening load options 1 and 2 of loadLipsItems under mode 3.
	 */
	public void bindLipToolButtons() {
		int[] ids = { R.id.vEtLipColor, R.id.vEtTeethWhiten };
		int[] modes = { 1, 2 };
		final String[] titles = { "Lipstick", "Teeth Whiten" };
		for (int i = 0; i < ids.length; i++) {
			final int index = i;
			final ViewGroup vBtn = (ViewGroup)findViewById(ids[i]);
			vBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showClickAds();
					ViewGroup old = (ViewGroup)botSubBar.getTag();
					if (old != null) {
						old.setBackgroundResource(R.drawable.btn_item_state);
					}				
					botSubBar.setTag(vBtn);
					vBtn.setBackgroundResource(R.drawable.border_barsel);					
					titleText.setText(titles[index]);
					loadLipsItems(3, modes[index]);
				}
			});		
		}		
	}	
	/**
	 * Earrings, hair bands and necklets load jewelry options 1 to 3 under mode 5.
	 */
	public void bindJewelToolButtons() {
		int[] ids = { R.id.vEtJewelEar, R.id.vEtJewelHBand, R.id.vEtJewelNeckle };
		int[] modes = { 1, 2, 3 };
		final String[] labels = { "Earrings", "Hair-bands", "Necklets" };
		for (int i = 0; i < ids.length; i++) {
			final int index = i;
			final ViewGroup vBtn = (ViewGroup)findViewById(ids[i]);
			vBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showClickAds();
					ViewGroup old = (ViewGroup)botSubBar.getTag();
					if (old != null) {
						old.setBackgroundResource(R.drawable.btn_item_state);
					}				
					botSubBar.setTag(vBtn);
					vBtn.setBackgroundResource(R.drawable.border_barsel);					
					labelText.setText(labels[index]);
					loadJewelItems(5, modes[index]);
				}
			});		
		}		
	}		
	/**
	 * Hair style and hair colour load options 1 and 2 under mode 4.
	 */
	public void bindHairToolButtons() {
		int[] ids = { R.id.vEtHairStyle, R.id.vEtHairColor };
		int[] modes = { 1, 2 };
		final String[] titles = { "Hair style", "Hair color" };
		for (int i = 0; i < ids.length; i++) {
			final int index = i;
			final ViewGroup vBtn = (ViewGroup)findViewById(ids[i]);
			vBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showClickAds();
									
					ViewGroup old = (ViewGroup)botSubBar.getTag();
					if (old != null) { 
						old.setBackgroundResource(R.drawable.btn_item_state);
					}
					botSubBar.setTag(vBtn);					
					vBtn.setBackgroundResource(R.drawable.border_barsel);					
					titleText.setText(titles[index]);
					loadHairItems(4, modes[index]);
				}
			});		
		}		
	}
	
	/**
	 * Cosplay tools load options 1 to 4 under mode 10; the labels go to the bottom label rather
	 * than the title.
	 */
	public void bindCosplayToolButtons() {
		int[] ids = { R.id.vEtCospEyes, R.id.vEtCospLips, R.id.vEtCospDraw, R.id.vEtCospHallo };
		int[] modes = { 1, 2, 3, 4 };
		final String[] labels = { "Eyes mask", "Lipstick", "Tattoo", "Faceart" };
		for (int i = 0; i < ids.length; i++) {
			final int index = i;
			final ViewGroup vBtn = (ViewGroup)findViewById(ids[i]);
			vBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showClickAds();
									
					ViewGroup old = (ViewGroup)botSubBar.getTag();
					if (old != null) { 
						old.setBackgroundResource(R.drawable.btn_item_state);
					}
					botSubBar.setTag(vBtn);					
					vBtn.setBackgroundResource(R.drawable.border_barsel);					
					labelText.setText(labels[index]);
					loadCosplayItems(10, modes[index]);
				}
			});		
		}
	}
	
	/**
	 * Effect tools have no item list: they read the stored state for the option from getToolState,
	 * show the sub bars and put its x value on the slider.
	 */
	public void bindEffectToolButtons() {
		int[] ids = { R.id.vEtEffBlur, R.id.vEtEffOil, R.id.vEtEffDisplace };
		int[] modes = { 1, 2, 3 };
		final String[] labels = { "Posterize Effect", "Oil-Painting Effect", "Displace Effect"};
		for (int i = 0; i < ids.length; i++) {
			final int index = i;
			final ViewGroup vBtn = (ViewGroup)findViewById(ids[i]);
			vBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showClickAds();
									
					ViewGroup old = (ViewGroup)botSubBar.getTag();
					if (old != null) { 
						old.setBackgroundResource(R.drawable.btn_item_state);
					}
					botSubBar.setTag(vBtn);					
					vBtn.setBackgroundResource(R.drawable.border_barsel);					
					labelText.setText(labels[index]);
					Point pt = makeupView.getToolState(modes[index]);
					botSubBar.setVisibility(View.VISIBLE);
		    		rightBar.setVisibility(View.VISIBLE);
					// Only the slider value is restored; the slider listener then routes previews
					// and commits to target 1 of the view.
					valueSlider.setNewProgress(pt.x);
				}
			});		
		}
	}
	
	/**
	 * Retouch buttons load filter options 1 to 3 under mode 16; loadFilterItems replaces the title
	 * with its own.
	 */
	public void bindRetouchToolButtons() {
		int[] ids = { R.id.vEtBeRetouch, R.id.vEtBeFSkin, R.id.vEtBeFCurve };
		int[] modes = { 1, 2, 3 };
		final String[] labels = { "Skin Retouch", "Beauty Filter", "Curve Filter"};
		for (int i = 0; i < ids.length; i++) {
			final int index = i;
			final ViewGroup vBtn = (ViewGroup)findViewById(ids[i]);
			vBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showClickAds();
									
					ViewGroup old = (ViewGroup)botSubBar.getTag();
					if (old != null) { 
						old.setBackgroundResource(R.drawable.btn_item_state);
					}
					botSubBar.setTag(vBtn);					
					vBtn.setBackgroundResource(R.drawable.border_barsel);					
					labelText.setText(labels[index]);
					loadFilterItems(16, modes[index]);
				}
			});		
		}
	}
		
	/**
	 * Wires the saved-photo panel: back and done only hide the panel, home closes the studio, and
	 * the share buttons act on savedPath from the last save.
	 */
	public void bindSaveShareButtons() {	
    	ImageButton ibt = (ImageButton)findViewById(R.id.btSvBack);
    	ibt.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				showClickAds();
				saveLayout.setVisibility(View.GONE);
			}
		});
		ibt = (ImageButton)findViewById(R.id.btSvHome);
		ibt.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				showClickAds();
				finish();
			}
		});
		ibt = (ImageButton)findViewById(R.id.btSvDone);
		ibt.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				showClickAds();
				saveLayout.setVisibility(View.GONE);
			}
		});
		
		final EditText etComment = (EditText)findViewById(R.id.etSvComment);
		// The field keeps the comment from an earlier attempt within this instance.
		etComment.setText(shareComment);
		final Button btSvFacebook = (Button)findViewById(R.id.btSvFacebook);
		btSvFacebook.setVisibility(View.VISIBLE);
		btSvFacebook.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Connectivity is checked before touching FbMgr, so offline taps only show a
				// toast.
				if (!SysHelper.hasInternet()) {
					Toast.makeText(activeStudio, "No Internet connection!", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					shareComment = etComment.getText().toString();
					// An empty comment is replaced by the app share message before posting.
					if (shareComment.length() <= 0) {
						shareComment = AppUtil.getStringRS(R.string.app_share_msg);
					}
					// A signed-in session posts at once; otherwise pendingFbShare is set to false
					// so the onSignedIn callback from onResume posts the photo after the sign-in
					// completes.
					if (FbMgr.isSignedIn()) {
						FbMgr.postPhotoToWall(savedPath, shareComment);
					} else {
						pendingFbShare = false;
						FbMgr.signIn();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}						
			}
		});
		Button btn = (Button)findViewById(R.id.btSvGPlus);
		// The G+ button is always hidden here.
		btn.setVisibility(View.GONE);
		btn = (Button)findViewById(R.id.btSvInsta);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.shareToInstagram(activeStudio, savedPath);
			}
		});
		btn = (Button)findViewById(R.id.btSvShmore);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.sharePhotoChooser(activeStudio, savedPath);
			}
		});
	}
	
	/**
	 * Binds the editor chrome. Two value inputs exist: valueSlider on the right bar drives target
	 * 1 of previewValue and applyValue, while valueSeekBar drives target 0; both preview while
	 * dragging and apply only when the drag ends.
	 */
	public void bindEditorBar() {
		editorTopBar = (ViewGroup)findViewById(R.id.vEtTopBar);	
		titleText = (TextView)findViewById(R.id.tvEtTitle);
		
		botSubBar = (ViewGroup)findViewById(R.id.vEtBotSb);
		labelText = (TextView)findViewById(R.id.tvEtLabel);
		
		browBar = (ViewGroup)findViewById(R.id.vEtBotBrow);
		eyesBar = (ViewGroup)findViewById(R.id.vEtBotEyes);
		lipsBar = (ViewGroup)findViewById(R.id.vEtBotLips);
		hairBar = (ViewGroup)findViewById(R.id.vEtBotHair);
		jewelBar = (ViewGroup)findViewById(R.id.vEtBotJewel);
		editCosplayBar = (ViewGroup)findViewById(R.id.vEtBotCosplay);
		filterBar = (ViewGroup)findViewById(R.id.vEtBotFilter);
		decorBar = (ViewGroup)findViewById(R.id.vEtBotDecor);
		effectBar = (ViewGroup)findViewById(R.id.vEtBotEffect);

		itemsBar = (ViewGroup)findViewById(R.id.vEtItemsBar);
		itemsBox = (ViewGroup)findViewById(R.id.vEtItemsBox);
		ImageView hintBox = (ImageView)findViewById(R.id.ivEtHint);
		// The hint image view is handed to makeupView, which decides when to show it.
		makeupView.setHintView(hintBox);
		RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		seekbarDrawable = getResources().getDrawable(R.drawable.seekbar_skin);
		valueSlider = new ValueSlider(activeStudio);
		valueSlider.setProgressDrawable(seekbarDrawable);
		valueSlider.setThumb(getResources().getDrawable(R.drawable.slider_thumb));
		// Slider range is 0 to 100; loaders restore the previous strength from getToolState's x,
		// e.g. a stored 35 puts the thumb at 35 percent.
		valueSlider.setMax(100);
		
		valueSlider.setListener(new ValueSlider.ValueSliderListener() {			
			@Override
			public void onProgressChanged(int value) {
				valueLabel.setText(""+value);
	    		valueLabel.setVisibility(View.VISIBLE);
				makeupView.previewValue(1, value);
			}
			
			@Override
			public void onStopTracking(int value) {
				valueLabel.setVisibility(View.GONE);
				makeupView.applyValue(1, value);
			}
		});
		
		rightBar = (ViewGroup)findViewById(R.id.vEtRightBar);	
		rightBar.addView(valueSlider, rparam);
		
		keyPointButton = (Button)findViewById(R.id.btKeyPoint);
		keyPointButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle state lives in the button's tag as the string ON or OFF; a null tag
				// counts as OFF, so the first tap turns key points on.
				String sState = (String)keyPointButton.getTag();
				if (sState == null || sState.equals("OFF")) {
					keyPointButton.setBackgroundResource(R.drawable.btn_round_on);
					keyPointButton.setTag("ON");
					makeupView.setKeyPointsVisible(true);
				} else {
					keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
					keyPointButton.setTag("OFF");
					makeupView.setKeyPointsVisible(false);
				}				
			}
		});
		
		// Consuming every touch on the bottom sub bar keeps those touches from falling through to
		// the activity's onTouchEvent, which would forward them to makeupView as drawing input.
		botSubBar.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		ImageButton button = (ImageButton)findViewById(R.id.btEtCompare);
		// The editor's compare button uses refresh options 1 on press and 2 on release, unlike the
		// main screen's 0 and 1.
		button.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					makeupView.setSkipDraw(true);
					refreshPreview(1);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					makeupView.setSkipDraw(false);
					refreshPreview(2);
				}
				return true;
			}
		});
		
		valueSeekBar = (SeekBar)findViewById(R.id.sbEtVal);
		valueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// stop
				int value = seekBar.getProgress();
				valueLabel.setVisibility(View.GONE);
				makeupView.applyValue(0, value);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// start
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// preview while the user drags
				if (fromUser) {
					valueLabel.setText(""+progress);
		    		valueLabel.setVisibility(View.VISIBLE);
					makeupView.previewValue(0, progress);
				}
			}
		});
		// apply changes
		subOkButton = (ImageButton)findViewById(R.id.btSubOK);
		// OK closes the current tool: it hides the sub bars, shows again the tool bar stored in
		// titleText's tag, clears the tool highlight and commits the sub edit.
		subOkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showClickAds();
					
					botSubBar.setVisibility(View.GONE);
					itemsBar.setVisibility(View.GONE);
					rightBar.setVisibility(View.GONE);
					keyPointButton.setVisibility(View.GONE);
					// enterEditor stores the tool bar for the mode in titleText's tag; it is shown
					// again here with a fly-in.
					ViewGroup bar = (ViewGroup)titleText.getTag();
					bar.setVisibility(View.VISIBLE);
					AnimLib.flyIn(bar, 600, AnimLib.Direction.BOTTOM);
					 
					ViewGroup old = (ViewGroup)botSubBar.getTag();
					if (old != null) old.setBackgroundResource(R.drawable.btn_item_state);
					
					makeupView.commitSubEdit(true);	
					Toast.makeText(activeStudio, "Applied", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// cancel changes
		subCancelButton = (ImageButton)findViewById(R.id.btSubCancel);
		// Cancel mirrors OK, restoring the same bars and highlight but calling
		// commitSubEdit(false) and showing no toast.
		subCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showClickAds();
					botSubBar.setVisibility(View.GONE);
					itemsBar.setVisibility(View.GONE);
					rightBar.setVisibility(View.GONE);
					keyPointButton.setVisibility(View.GONE);
					ViewGroup bar = (ViewGroup)titleText.getTag();
					bar.setVisibility(View.VISIBLE);
					AnimLib.flyIn(bar, 600, AnimLib.Direction.BOTTOM);
					 
					ViewGroup old = (ViewGroup)botSubBar.getTag();
					if (old != null) old.setBackgroundResource(R.drawable.btn_item_state);
					
					makeupView.commitSubEdit(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		ImageButton ibt = (ImageButton)findViewById(R.id.btEtDone);
		// Done leaves the editor keeping its changes, marks the photo unsaved and marks the
		// thumbnail stale inside exitEditor.
		ibt.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				showClickAds();
				hasUnsavedEdits = true;
		    	exitEditor(true);
		    	Toast.makeText(activeStudio, "Done", Toast.LENGTH_SHORT).show();
			}
		});
		ibt = (ImageButton)findViewById(R.id.btEtCancel);
		// Cancel leaves the editor and drops all edits made since enterEditor.
		ibt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showClickAds();
				exitEditor(false);
			}
		});
	}
	
	/**
	 * pick photo from sdcard or storage
	 */
	public void openPicker(int code) {
		// On KitKat and later the document picker is asked for openable images; older systems use
		// the media-store pick action. Both report back to onActivityResult under the given code.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(intent, code);
			} else {
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, code);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the native buffer into the view's photo bitmap with the given option and redraws.
	 * runOnUiThread runs the block at once when already on the UI thread and posts it otherwise,
	 * so callers on any thread are served.
	 */
	public void refreshPreview(final int opt) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Helpers.nativeGetPhoto(makeupView.photoBitmap, opt);
				makeupView.invalidate();
			}
		});
	}
	
	/**
	 * Debug overlay drawn straight into makeupView.photoBitmap, so it becomes part of the photo;
	 * needs at least 140 floats in the layout described for landmarks.
	 */
	public void drawLandmarks(float[] points) {
		try {
			Canvas canvas = new Canvas(makeupView.photoBitmap);

			Paint pt1 = new Paint();
		    pt1.setAntiAlias(true);
		    pt1.setColor(Color.GREEN);
		    pt1.setStrokeWidth(1.5f);
		    pt1.setStyle(Paint.Style.STROKE);

		    Paint text = new Paint();
		    text.setAntiAlias(true);
		    text.setDither(true);
		    text.setColor(Color.BLUE);
		    text.setStyle(Paint.Style.STROKE);

		    // Each of the 68 points gets a green circle, a white dot and its blue index number
		    // offset by 4 px right and 3 px up.
		    for (int i = 0; i < 68; i++) {
		    	float x = points[i*2];
		    	float y = points[i*2+1];
			    canvas.drawCircle(x, y, 3, pt1);
			    text.setColor(Color.WHITE);
			    canvas.drawPoint(x, y, text);
			    text.setColor(Color.BLUE);
			    canvas.drawText("" + i, x + 4, y - 3, text);
		    }
		    
		    // draw left eye corner line
		    text.setColor(Color.GRAY);
		    // Points 36 and 39 (indices 72,73 and 78,79) are joined as the left eye corner line;
		    // points 42 and 45 (indices 84 to 91) form the right one below.
		    canvas.drawLine(points[72], points[73], points[78], points[79], text);
		    
		    // draw right eye corner line
		    canvas.drawLine(points[84], points[85], points[90], points[91], text);
		    
		    // draw left eye center
		    float cx = (points[72] + points[78]) / 2;
		    float cy = (points[73] + points[79]) / 2;
		    text.setColor(Color.WHITE);
		    canvas.drawCircle(cx, cy, 3, pt1);
		    canvas.drawPoint(cx, cy, text);
		    
		    // draw right eye center
		    cx = (points[84] + points[90]) / 2;
		    cy = (points[85] + points[91]) / 2;
		    text.setColor(Color.WHITE);
		    canvas.drawCircle(cx, cy, 3, pt1);
		    canvas.drawPoint(cx, cy, text);
		    
		    // draw eyelid midpoints
		    float[] lidMids = {(points[74] + points[76]) / 2, (points[75] + points[77]) / 2, 
		    		(points[80] + points[82]) / 2, (points[81] + points[83]) / 2, 
		    		(points[86] + points[88]) / 2, (points[87] + points[89]) / 2,
		    		(points[92] + points[94]) / 2, (points[93] + points[95]) / 2};
		    text.setColor(Color.WHITE);
		    for (int i = 0; i < 4; i++) {
		    	float x = lidMids[i*2];
		    	float y = lidMids[i*2+1];
			    canvas.drawCircle(x, y, 3, pt1);
			    canvas.drawPoint(x, y, text);			    
		    }

		    // draw left eye
		    List<PointF> leftEye = new ArrayList<PointF>();
		    // Points 36 to 41 form the left eye contour passed to drawEyeContour.
		    for (int i = 36; i < 42; i++) {
		    	float x = points[i*2];
		    	float y = points[i*2+1];
		    	leftEye.add(new PointF(x, y));
		    }
		    drawEyeContour(canvas, leftEye, pt1);
		    
		    // draw right eye
		    List<PointF> rightEye = new ArrayList<PointF>();
		    // Points 42 to 47 form the right eye contour.
		    for (int i = 42; i < 48; i++) {
		    	float x = points[i*2];
		    	float y = points[i*2+1];
		    	rightEye.add(new PointF(x, y));
		    }
		    drawEyeContour(canvas, rightEye, pt1);
		    
		    // draw face bounds
		    float l = points[136], t = points[137];
		    float r = points[138], b = points[139];
		    canvas.drawRect(new RectF(l, t, r, b), pt1);
		    
		    makeupView.invalidate();
		    
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
   
    /**
     * Draws a closed smooth outline through the points with one cubic segment per pair of
     * neighbours, including the pair from the last point back to the first.
     */
    public void drawEyeContour(Canvas canvas, List<PointF> lp, Paint pt) {
		try {
			Path path = new Path();
		
			PointF first = lp.get(0);
			path.moveTo(first.x, first.y);
			// The loop runs size times; on the last pass i equals the size, so pj becomes the
			// first point and the outline closes.
			for (int i = 1; i <= lp.size(); i++) {
				PointF pi = lp.get(i-1), pj = i == lp.size() ? first : lp.get(i);
				// The second control point sits at the middle x and at the upper y of the pair
				// when moving right, or the lower y when moving left; e.g. from (10,20) to (30,15)
				// it is (20,15), bending that segment toward smaller y.
				float ctY = (pj.x > pi.x ? Math.min(pj.y, pi.y) : Math.max(pj.y, pi.y));
				path.cubicTo(pi.x, pi.y, (pi.x + pj.x) / 2, ctY, pj.x, pj.y);
			}
			path.lineTo(first.x, first.y);
			canvas.drawPath(path, pt);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
	/**
	 * Runs native landmark detection on the loaded photo off the UI thread, then either builds the
	 * looks bar or shows the reselect dialog.
	 */
	public void detectFace() {
		Log.d("MakeupStudio", "# doFacialDetection...");
		new AsyncTask<Void, Void, Boolean> () {
			
			// Generic message kept unless detection runs and finds no face, in which case the
			// no-faces string replaces it.
			String errorMessage = "Error occurred! Please try again.";
			
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// facialDetect fills landmarks in place and returns the face count; the view
					// receives the landmarks only when the count is positive.
					int facesCount = NativeFunc.facialDetect(landmarks, landmarks.length);
					if (facesCount > 0) {
						makeupView.setFaceLandmarks(landmarks);
					} else {
						errorMessage = AppUtil.getStringRS(R.string.detect_no_faces);
					}
					return facesCount > 0;
				} catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Overlays are hidden and faceDetected cleared while detection runs.
				faceDetected = false;
				makeupView.setSkipDraw(true);
				showLoading("Loading...  ");
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoading();
				if (result) {
					faceDetected = true;
					makeupView.setSkipDraw(false);
					// Success builds the looks bar, which also applies the intro look on the first
					// pass; failure shows the dialog that offers a new pick or going home.
					loadSubMainBar(0);
					if (MakeupStudio.landmarksVisible) {
						drawLandmarks(landmarks);
					}
				} else {
					showErrorDialog(errorMessage);
				}
			}
			
		}.execute();
	}	
	
	/**
	 * Asks the media scanner to index the file; with toMediaStore set it also inserts the image
	 * into MediaStore unless BitmapHelper finds an existing content URI for it. saveOrShare passes
	 * false, so only the scan happens there.
	 */
	private void scanSavedFile(String savedFile, boolean toMediaStore) {
		try {
			MediaScannerConnection.scanFile(getApplicationContext(), new String[] { savedFile }, null, null);
			if (toMediaStore) {
				File saveFile = new File(savedFile);
				if (!BitmapHelper.isExistContentUri(activeStudio, saveFile)) {
					MediaStore.Images.Media.insertImage(getContentResolver(), savedFile, "", "");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Dialog for unlocking locked looks: the rate button records the feature as shared before
	 * opening the store, and the FbMgr button shares the app link, now or after sign-in, with the
	 * unlock following in onShareResult.
	 */
	protected void showShareAppDialog() {
		Log.d("MakeupStudio", "## showShareAppDialog ... ");
        final Dialog dialog = new Dialog(this, R.style.dialog_style);
        dialog.setContentView(R.layout.share_app_dialog);
        
        ImageView ivIcon = (ImageView)dialog.findViewById(R.id.ivIcon);
        ivIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SysHelper.openMarketStore("market://details?id=beauty.camera.selfie.photoeditor");
			}
		});
        
        Button btnClose = (Button)dialog.findViewById(R.id.btClose);
        btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        
        Button btnRate = (Button)dialog.findViewById(R.id.btRate);
        btnRate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SysHelper.hasInternet()) {
					Toast.makeText(activeStudio, "No Internet connection!", Toast.LENGTH_SHORT).show();
					return;
				}
				// Rating unlocks at once: markFeatureShared runs before the store opens and clears
				// every lock overlay.
				markFeatureShared();
				SysHelper.openMarketStore("market://details?id=beauty.camera.selfie.photoeditor");
				dialog.dismiss();
			}
		});
        // configure 5star
        if (AppShare.isShow5Star()) btnRate.setVisibility(View.VISIBLE); else btnRate.setVisibility(View.GONE);
        
        Button btnFbook = (Button)dialog.findViewById(R.id.btFacebook);
        btnFbook.setVisibility(View.VISIBLE);
        btnFbook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SysHelper.hasInternet()) {
					Toast.makeText(activeStudio, "No Internet connection!", Toast.LENGTH_SHORT).show();
					return;
				}
				if (FbMgr.isSignedIn()) {
					FbMgr.shareOnWall("Beautify me - Makeover Studio", "https://play.google.com/store/apps/details?id=beauty.camera.selfie.photoeditor");
				} else {
					// pendingFbShare true makes onSignedIn share the app link rather than post the
					// photo.
					pendingFbShare = true;
					FbMgr.signIn();
				}
				dialog.dismiss();
			}
		});
        Button btnGPlus = (Button)dialog.findViewById(R.id.btGPlus);
        btnGPlus.setVisibility(View.GONE);
        
        dialog.show();
	}
	
	/**
	 * Builds a round face preview in thumbBitmap: an opaque oval is drawn first, then the face
	 * area of the photo is drawn with SRC_IN so it shows only inside the oval. forSave true skips
	 * flattening, because saveOrShare has already flattened the layers.
	 */
	public void makeThumbnail(boolean forSave) {
		try {			
			int winW = 200;
			int winH = 200;
			// The thumbnail is a square of 200 dp per side; the height simply copies the converted
			// width.
			winW = AppUtil.dp2Px(winW);
			winH = winW;
			// Allocated only once; later calls reuse it and eraseColor wipes the previous preview.
			if (thumbBitmap == null) {
				thumbBitmap = Bitmap.createBitmap(winW, winH, Config.ARGB_8888);
			}
			// crop face area to mask thumbBitmap
			Canvas canvas = new Canvas(thumbBitmap);
			thumbBitmap.eraseColor(Color.TRANSPARENT);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
			paint.setFilterBitmap(true);
			paint.setStyle(Paint.Style.FILL);
			
			RectF dst = new RectF(0, 0, winW, winH);
			canvas.drawOval(dst, paint);
			
			// Centre is landmark 27 (indices 54,55) and the half size is 1.1 times the vertical
			// distance down to landmark 8's y (index 17); e.g. y values 400 and 600 give 220, so
			// the source is a 440 px square around point 27.
			int nX = (int)landmarks[54];
			int nY = (int)landmarks[55];
			
			int nFaceHeight = (int)(1.1f*(landmarks[17]-nY));
			Rect srcRect = new Rect(nX - nFaceHeight, nY - nFaceHeight, nX + nFaceHeight, nY + nFaceHeight);
			
			// SRC_IN keeps photo pixels only where the oval is already opaque, which yields the
			// round crop.
			paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN) );
			if (!forSave) makeupView.flattenLayers();
			canvas.drawBitmap(makeupView.photoBitmap, srcRect, dst, paint);
			
			// refresh buffer
			Helpers.nativeGetPhoto(makeupView.photoBitmap, 1);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void showDetailsDialog(final boolean makeupMode) {
		// A fresh thumbnail opens the dialog at once; a stale one is rebuilt in a background task
		// behind the loading dialog first.
		if (!thumbStale) {
			if (makeupMode) showMakeupDetailsDialog(); else showCosplayDetailsDialog();
		} else {
			new AsyncTask<Void, Void, Boolean> () {
				@Override
				protected Boolean doInBackground(Void... params) {
					// The thumbnail, including the flatten and the buffer refresh inside
					// makeThumbnail, runs on the worker thread before the flag is cleared.
					makeThumbnail(false);
					thumbStale = false;
					return true;
				}
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showLoading("Loading...  ");
				}
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					dismissLoading();
					if (makeupMode) showMakeupDetailsDialog(); else showCosplayDetailsDialog();
				}				
			}.execute();
		}
	}
	
	/**
	 * Each row shows the current layer preview from makeupView and reopens the editor on the
	 * matching tool: eyelash (2,2), eyeliner (2,1), eyelid (2,3), shadow (2,4), eyeball (2,5),
	 * eyebrow (1,1), lips (3,1) and blusher (3,3).
	 */
	public void showMakeupDetailsDialog() {
		try {
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
	        dialog.setContentView(R.layout.makeup_details_dialog);
	        dialog.setCanceledOnTouchOutside(true);
	        
			ImageView iv = (ImageView)dialog.findViewById(R.id.ivThumb);
			iv.setImageBitmap(thumbBitmap);
			
			ImageButton ibt = (ImageButton)dialog.findViewById(R.id.btClose);
	        ibt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	        
			iv = (ImageView)dialog.findViewById(R.id.ivEyelash);
			iv.setImageBitmap(makeupView.eyesMakeup.getEyelashBitmap());
			Button bt = (Button)dialog.findViewById(R.id.btEyelash);
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					enterEditor(2, 2);
				}
			});
			iv = (ImageView)dialog.findViewById(R.id.ivEyeline);
			iv.setImageBitmap(makeupView.eyesMakeup.getEyelineBitmap());
			bt = (Button)dialog.findViewById(R.id.btEyeline);
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					enterEditor(2, 1);
				}
			});
			iv = (ImageView)dialog.findViewById(R.id.ivEyelid);
			iv.setImageBitmap(makeupView.eyesMakeup.getEyelidBitmap());
			bt = (Button)dialog.findViewById(R.id.btEyelid);
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					enterEditor(2, 3);
				}
			});
			iv = (ImageView)dialog.findViewById(R.id.ivEyeshadow);
			iv.setImageBitmap(makeupView.eyesMakeup.getEyeshadowBitmap());
			bt = (Button)dialog.findViewById(R.id.btEyeshadow);
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					enterEditor(2, 4);
				}
			});
			iv = (ImageView)dialog.findViewById(R.id.ivEyeball);
			iv.setImageBitmap(makeupView.eyesMakeup.getEyeballBitmap());
			bt = (Button)dialog.findViewById(R.id.btEyeball);
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					enterEditor(2, 5);
				}
			});
			iv = (ImageView)dialog.findViewById(R.id.ivEyebrow);
			iv.setImageBitmap(makeupView.browMakeup.getEyebrowBitmap());
			bt = (Button)dialog.findViewById(R.id.btEyebrow);
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					enterEditor(1, 1);
				}
			});
			iv = (ImageView)dialog.findViewById(R.id.ivLips);
			// Lips have no layer bitmap here; the row icon is tinted with the current lip colour
			// instead.
			iv.setColorFilter(new LightingColorFilter(makeupView.faceMakeup.getLipColor(), 1));
			bt = (Button)dialog.findViewById(R.id.btLips);
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					enterEditor(3, 1);
				}
			});
			iv = (ImageView)dialog.findViewById(R.id.ivBlusher);
			iv.setImageBitmap(makeupView.faceMakeup.getBlusherBitmap());
			bt = (Button)dialog.findViewById(R.id.btBlusher);
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					enterEditor(3, 3);
				}
			});		
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Cosplay variant: rows show the eyes, lips, drawing, hair and face-art layers and reopen
	 * editor mode 10 on options 1 to 4, or hair mode 4 without a preselected tool.
	 */
	public void showCosplayDetailsDialog() {
		try {
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
	        dialog.setContentView(R.layout.cosplay_details_dialog);
	        dialog.setCanceledOnTouchOutside(true);
	        
			ImageView iv = (ImageView)dialog.findViewById(R.id.ivThumb);
			iv.setImageBitmap(thumbBitmap);
			
        	ImageButton ibt = (ImageButton)dialog.findViewById(R.id.btClose);
	        ibt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			iv = (ImageView)dialog.findViewById(R.id.ivCosEyes);
			iv.setImageBitmap(makeupView.cosplayMakeup.getEyesBitmap());
			Button bt = (Button)dialog.findViewById(R.id.btCosEyes);
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					enterEditor(10, 1);
				}
			});
			iv = (ImageView)dialog.findViewById(R.id.ivCosLips);
			iv.setImageBitmap(makeupView.cosplayMakeup.getLipsBitmap());
			bt = (Button)dialog.findViewById(R.id.btCosLips);
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					enterEditor(10, 2);
				}
			});
			iv = (ImageView)dialog.findViewById(R.id.ivCosDaw);
			iv.setImageBitmap(makeupView.cosplayMakeup.getDrawBitmap());
			bt = (Button)dialog.findViewById(R.id.btCosDaw);
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					enterEditor(10, 3);
				}
			});
			iv = (ImageView)dialog.findViewById(R.id.ivCosHair);
			iv.setImageBitmap(makeupView.hairMakeup.getHairBitmap());
			bt = (Button)dialog.findViewById(R.id.btCosHair);
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					enterEditor(4, -1);
				}
			});
			iv = (ImageView)dialog.findViewById(R.id.ivCosHallo);
			iv.setImageBitmap(makeupView.cosplayMakeup.getHalloBitmap());
			bt = (Button)dialog.findViewById(R.id.btCosHallo);
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					enterEditor(10, 4);
				}
			});		
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Blocking dialog used when detection fails; it cannot be cancelled or closed by touching
	 * outside, so the user must pick another photo or go home. The close and cancel buttons are
	 * hidden.
	 */
	public void showErrorDialog(String error) {
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        
        String appName = AppUtil.getStringRS(R.string.app_header);
        TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(appName);
        
        ImageView ivIcon = (ImageView)dialog.findViewById(R.id.ivIcon);
        ivIcon.setImageResource(R.drawable.app_icon);
        
        TextView tvMessage = (TextView)dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(error);
        
        Button btClose = (Button)dialog.findViewById(R.id.btClose);
        btClose.setVisibility(View.GONE);
        btClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        
        Button btn = (Button)dialog.findViewById(R.id.btOK);
        btn.setText("Re-Select");
        btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				openPicker(requestPick);
			}
		});
        
        btn = (Button)dialog.findViewById(R.id.btNo);
        btn.setText("Home");
        btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

        Button btCancel = (Button)dialog.findViewById(R.id.btCancel);
        btCancel.setVisibility(View.GONE);

        dialog.show();
	}
	
	/**
	 * Asks before leaving with unsaved edits: Yes saves with option 2, which finishes after the
	 * save succeeds; No finishes without saving; close and cancel only dismiss.
	 */
	public void showSaveChangeDialog() {
		final Dialog dialog = new Dialog(this, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        dialog.setCanceledOnTouchOutside(false);
        
        TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Save change?");
        
        ImageView ivIcon = (ImageView)dialog.findViewById(R.id.ivIcon);
        ivIcon.setImageResource(R.drawable.icon_save);
        
        TextView tvMessage = (TextView)dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(" Do you want to save the changes? ");
        
        Button btClose = (Button)dialog.findViewById(R.id.btClose);
        btClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        
        Button btn = (Button)dialog.findViewById(R.id.btOK);
        btn.setText("Yes");
        btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				saveOrShare(2);
			}
		});
        
        btn = (Button)dialog.findViewById(R.id.btNo);
        btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});

        Button btCancel = (Button)dialog.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

        dialog.show();
	}
	
	/**
	 * Saves the flattened photo as PNG on a worker thread, then acts on opt: 0 shows the saved
	 * panel, 1 opens the share chooser, 2 toasts and finishes. A failed save only closes the
	 * loading dialog and leaves hasUnsavedEdits set.
	 */
	public void saveOrShare(final int opt) {
		Log.d("MakeupStudio", "# procSaveSharePhoto... ");
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
		        	if (savedFileName == null) {
		    			// The quoted .png is a literal in the pattern, so the name is YFace_
		    			// followed by twelve digits and .png; once set it is reused, so later
		    			// saves in this instance overwrite the same file.
		    			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddhhmmss'.png'");
		    			savedFileName = "YFace_" + sdf.format(new Date());
		    		}
		    		// The folder is concatenated directly, so appFolder must end with a path
		    		// separator.
		    		savedPath = AppMain.appFolder + savedFileName;
		    		// Layers are merged into photoBitmap before writing, so the file contains the
		    		// makeup.
		    		makeupView.flattenLayers();
		    		BitmapHelper.saveBitmapPNG(makeupView.photoBitmap, savedPath);
		    		
		    		// refresh thumbBitmap & buffer
		    		makeThumbnail(true);
		    		// The buffer is copied back into the photo bitmap after saving, as
		    		// makeThumbnail also does.
		    		Helpers.nativeGetPhoto(makeupView.photoBitmap, 1);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoading();
				if (result) {
					// The scan makes the new file visible to galleries without a MediaStore
					// insert.
					scanSavedFile(savedPath, false);
					hasUnsavedEdits = false;
	    			makeupView.invalidate();
					if (opt == 0) {
						// SAVE: show save dialog;
						showSavedDialog();
					} else if (opt == 1) {
						// SHARE: show choose
						SysHelper.sharePhotoChooser(activeStudio, savedPath);
					} else if (opt == 2) {
						// SAVE & EXIT
						Toast.makeText(activeStudio, "Saved Successfully", Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
			
		}.execute();
	}
	
	/**
	 * Fills the saved panel with folder and file name, shows it, then opens a dialog with the
	 * thumbnail and a native ad placed into the adsNativeLayout container.
	 */
	public void showSavedDialog() {
		// show save proc. dialog
		try {
			TextView tvFolder = (TextView)findViewById(R.id.tvSvFolder);
			TextView tvFile = (TextView)findViewById(R.id.tvSvFile);
			tvFolder.setText("Saved in: " + AppMain.appFolder);
			tvFile.setText("File: " + savedFileName);
			saveLayout.setVisibility(View.VISIBLE);
			
			final Dialog dialog = new Dialog(this, R.style.dialog_style);
			dialog.setContentView(R.layout.app_dialog_ads);
			ImageView iv = (ImageView)dialog.findViewById(R.id.ivLogo);
			iv.setVisibility(View.VISIBLE);
			iv.setImageBitmap(thumbBitmap);
			TextView tv = (TextView)dialog.findViewById(R.id.tvMessage);
			tv.setText("Your photo was saved.");
			Button bt = (Button)dialog.findViewById(R.id.btAct1);
			bt.setText("Done");
			bt.setVisibility(View.VISIBLE);
			bt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			ViewGroup vg = (ViewGroup)dialog.findViewById(R.id.adsNativeLayout);
			AdsMgr.showNativeAdInstall(activeStudio, "ca-app-pub-0000000000000000/0000000000", R.layout.ad_app_install, vg);
			
			dialog.show();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Set in bindViews; onKeyDown and the editor switches read their visibility to tell which
	 * screen is active.
	 */
	public ViewGroup photoLayout, mainLayout, editorLayout, saveLayout;
	/**
	 * Decodes the photo from the URI when given, otherwise from filePath, hands it to the native
	 * side, then sets it on the view and starts detection. A failed decode toasts and finishes the
	 * activity.
	 */
	public void loadPhoto(final String filePath, final Uri uri) {
		Log.d("MakeupStudio", "# doLoadNewPhoto  fileURI = " + uri);
		new AsyncTask<Void, Void, Bitmap>() {
			
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bmp;
				try {
					if (uri != null) {
						// 1200 and 1500 are passed as the size bounds for decoding.
						bmp = BitmapHelper.decodeBitmapFromURI(uri, 1200, 1500);
					} else {
						bmp = BitmapHelper.decodeBitmapFromFile(filePath, 1200, 1500);
					}
					// Orientation needs a file path: a URI is resolved through UriToUrl, and when
					// no path comes back the bitmap keeps its decoded orientation.
					String path = uri != null ? UriToUrl.get(activeStudio, uri) : filePath;
					if (path != null)
						bmp = BitmapHelper.modifyOrientation(bmp, path);
					// The null check comes after orientation handling so a failed decode through
					// either branch ends the task with null.
					if (bmp == null) return null;
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
				try {
					// A native initialisation failure is only printed; the bitmap is still
					// returned and shown.
					Helpers.nativeInitPhoto(bmp);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return bmp;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// EXTERNAL is the marker onCreate passes for external launches; it skips the
				// makeup intro look.
				if (filePath != null && filePath.equals("EXTERNAL")) {
					makeupIntroPending = false;
				}
				showLoading("Loading...  ");
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				dismissLoading();
				if (result != null) {
					// When not a gold build, the decoded width and height are shown through
					// Log.showMsg.
					if (!AppMain.isGold()) Log.showMsg(String.format("Image W=%d, H=%d", result.getWidth(), result.getHeight()));
					makeupView.setPhoto(result);
					// Detection starts only after the view holds the new photo.
					detectFace(); // detect the face on the new photo
				} else {
					Toast.makeText(activeStudio, "Error occurred!", Toast.LENGTH_LONG).show();
					finish();
				}
			}
			
		}.execute();		
	}
	
	/**
	 * Fills the item bar for beauty tools and sets up the slider per option: option 3 lists skin
	 * tones, option 5 hides the slider, option 6 shows it without applying, and the rest restore
	 * and re-apply the stored value.
	 */
	public void loadBeautyItems(final int mode, final int opt) {
		Log.d("MakeupStudio", "# doInitBarBeauty... ");
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// clear and reset
					for (int i = 0; i < barItems.size(); i++) {
						BarItem bi = barItems.get(i);
						if (bi.bitmap != null) bi.bitmap.recycle();
						bi.bitmap = null;
					}
					barItems.clear();
					
					// build items here ...
					switch (opt) {
					// Colour items carry no bitmap; the label Color tells buildItemButtons to draw
					// a tinted circle for them.
					case 3:
						for (int i = 0; i < Helpers.skinTones.length; i++) {
							BarItem bi = new BarItem();
							bi.index = i;
							bi.label = "Color";
							bi.colorValue = Helpers.skinTones[i];
							bi.bitmap = null;
							barItems.add(bi);
						}
						break;
					default:
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				itemsBox.removeAllViews();
				itemsBar.setVisibility(View.GONE);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoading();
				// getToolState's x is the stored slider value; the other loaders use y as the
				// selected item index, while this one always preselects item 0.
				Point pt = makeupView.getToolState(opt);
				if (barItems.size() > 0) {
					buildItemButtons(mode, opt, 0);
					itemsBar.setVisibility(View.VISIBLE);
				} else itemsBar.setVisibility(View.GONE);
				
				// config right bar
				makeupView.setKeyPointsVisible(false);
	    		keyPointButton.setVisibility(View.GONE); // default hide
	    		keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
	    		keyPointButton.setTag("OFF");
	    		// config left bar
	    		botSubBar.setVisibility(View.VISIBLE);
				ViewGroup bar = (ViewGroup)titleText.getTag();
				if (bar != null) bar.setVisibility(View.GONE);
				subOkButton.setVisibility(View.GONE);
				subCancelButton.setVisibility(View.GONE);

				// Option 5 (slimming) hides the slider, since that tool works by touch and drag.
				if (opt == 5) {
					rightBar.setVisibility(View.GONE);
				} else if (opt == 6) {
					rightBar.setVisibility(View.VISIBLE);
					valueSlider.setNewProgress(pt.x);
				} else {					
					valueSlider.setNewProgress(pt.x);
		    		rightBar.setVisibility(View.VISIBLE);
					// A stored value above zero is applied again so the photo matches the restored
					// slider position; e.g. a stored 40 reapplies strength 40.
					if (pt.x > 0)
						makeupView.applyValue(1, pt.x);
				}
			}			
		}.execute();
	}
	
	/**
	 * Brow option 1 lists eyebrow textures from the eyes_eyebrow folder, option 2 lists colour
	 * swatches and option 3 (cleaning) has no items, so its item bar stays hidden.
	 */
	public void loadBrowItems(final int mode, final int opt) {
		Log.d("MakeupStudio", "# doInitBarBrow... ");
		new AsyncTask<Void, Void, Boolean>() {
			
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// clear and reset
					for (int i = 0; i < barItems.size(); i++) {
						BarItem bi = barItems.get(i);
						if (bi.bitmap != null) bi.bitmap.recycle();
						bi.bitmap = null;
					}
					barItems.clear();
					
					// build items here ...
					List<String> files = new ArrayList<String>();
	            	int scaleFactor = 4;
		            if (opt == 1) {
		        		// eyebrow
		            	ResMgr.getFolderFiles("eyes_eyebrow", files);
		            } else if (opt == 2) {
		            	// eyebrow color
		            	for (int i = 0; i < Helpers.eyebrowColors.length; i++) {
		            		BarItem bi = new BarItem();
		            		bi.index = i;
		            		bi.label = "Color";
		            		bi.colorValue = Helpers.eyebrowColors[i];
		            		bi.bitmap = null;
		            		barItems.add(bi);
		            	}
		            	// This factor is set after the colour items are built and only matters for
		            	// file items, of which this option has none.
		            	scaleFactor = 2;
		            } else if (opt == 3) {
		            	// cleaning
		            }
		            for (int i = 0; i < files.size(); i++) {
		            	String filePath = files.get(i);
		            	BarItem bi = new BarItem();
		            	bi.index = i;
		            	bi.filePath = filePath;
		            	// The first entry is loaded with factor 1 and every later one with
		            	// scaleFactor.
		            	bi.bitmap = ResMgr.getBitmapPath(filePath, i == 0 ? 1 : scaleFactor);
		            	// The label is the file name without folder and extension, e.g.
		            	// dir/name.png gives name; a name without a dot, or with its only dot at
		            	// the start, is kept whole.
		            	String label = filePath.substring(filePath.lastIndexOf('/') + 1);
		            	int pos = label.lastIndexOf('.');
		            	if (pos > 0) bi.label = label.substring(0, pos); else bi.label = label;
		            	barItems.add(bi);
		            }
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				itemsBox.removeAllViews();
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoading();
				Point pt = makeupView.getToolState(opt);
				if (barItems.size() > 0) {
					buildItemButtons(mode, opt, pt.y);
					itemsBar.setVisibility(View.VISIBLE);
				} else itemsBar.setVisibility(View.GONE);
				
	    		rightBar.setVisibility(View.VISIBLE);
				valueSlider.setNewProgress(pt.x);

	    		// config right bar
				makeupView.setKeyPointsVisible(false);
				keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
				keyPointButton.setTag("OFF");			
				keyPointButton.setVisibility(View.VISIBLE);
				// Cleaning hides the key-point toggle, which every other brow option shows
				// switched off.
				if (opt == 3) keyPointButton.setVisibility(View.GONE);				
			}

		}.execute();
	}
	
	/**
	 * Loads eye tool items by option: 1 eyeliner, 2 eyelash, 3 double eyelid, 4 shadow, 5 eyeball;
	 * any other option, such as 6 for enlarging, lists no files and leaves only the slider.
	 */
	public void loadEyesItems(final int mode, final int opt) {
		Log.d("MakeupStudio", "# doInitBarEyes... ");
		new AsyncTask<Void, Void, Boolean>() { 

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					int scaleFactor = 4;
					// clear and reset
					for (int i = 0; i < barItems.size(); i++) {
						BarItem bi = barItems.get(i);
						if (bi.bitmap != null) bi.bitmap.recycle();
						bi.bitmap = null;
					}
					barItems.clear();
					
					// build items here ...
					List<String> files = new ArrayList<String>();
	            	if (opt == 1) {
		        		// eyeline
	            		ResMgr.getFolderFiles("eyes_eyeline", files);
	            	} else if (opt == 3) {
		            	// eyedlid
	            		ResMgr.getFolderFiles("eyes_eyedlid", files);
	            	} else if (opt == 2) {
		            	// eyelash
	            		ResMgr.getFolderFiles("eyes_eyelash", files);
	            	} else if (opt == 4) {
		            	// eyeshadow
	            		ResMgr.getFolderFiles("eyes_shadow", files);
	            	} else if (opt == 5) {
	            		// eyeball
	            		ResMgr.getFolderFiles("eyes_eyeball", files);
	            	} else scaleFactor = 2;
	            	for (int i = 0; i < files.size(); i++) {
		            	String filePath = files.get(i);
		            	BarItem bi = new BarItem();
		            	bi.index = i;
		            	bi.filePath = filePath;
		            	bi.bitmap = ResMgr.getBitmapPath(filePath, i == 0 ? 1 : scaleFactor);
		            	String label = filePath.substring(filePath.lastIndexOf('/') + 1);
		            	int pos = label.lastIndexOf('.');
		            	if (pos > 0) bi.label = label.substring(0, pos); else bi.label = label;
		            	barItems.add(bi);
		            }
	            } catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				itemsBox.removeAllViews();
				itemsBar.setVisibility(View.GONE);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoading();
				Point pt = makeupView.getToolState(opt);
				if (barItems.size() > 0) {
					buildItemButtons(mode, opt, pt.y);
					itemsBar.setVisibility(View.VISIBLE);
				} else itemsBar.setVisibility(View.GONE);

				// The seek bar is hidden for eye tools; the right-side slider carries the value.
				valueSeekBar.setVisibility(View.GONE);
	    		rightBar.setVisibility(View.VISIBLE);
				valueSlider.setNewProgress(pt.x);
				
	    		// config left bar
	    		botSubBar.setVisibility(View.VISIBLE);
				ViewGroup bar = (ViewGroup)titleText.getTag();
				// No null check here: this relies on enterEditor having stored eyesBar in
				// titleText's tag for mode 2.
				bar.setVisibility(View.GONE);
	    		
				// config right bar
				makeupView.setKeyPointsVisible(false);
	    		keyPointButton.setVisibility(View.VISIBLE);
				keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
				keyPointButton.setTag("OFF");
			}		
		}.execute();
	}
	
	/**
	 * Hair option 1 lists style icons from ic_face_hairs, each loaded with factor 1; option 2
	 * lists colour swatches; both keep key points on.
	 */
	public void loadHairItems(final int mode, final int opt) {
		Log.d("MakeupStudio", "# doInitBarHair... ");
		new AsyncTask<Void, Void, Boolean>() { 

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// clear and reset
					for (int i = 0; i < barItems.size(); i++) {
						BarItem bi = barItems.get(i);
						if (bi.bitmap != null) bi.bitmap.recycle();
						bi.bitmap = null;
					}
					barItems.clear();
					
					// build items here ...
					List<String> files = new ArrayList<String>();
	            	if (opt == 1) {
		        		// hair style
	            		ResMgr.getFolderFiles("ic_face_hairs", files);
	            	} else if (opt == 2) {
		            	// hair color
	            		for (int i = 0; i < Helpers.hairColors.length; i++) {
		            		BarItem bi = new BarItem();
		            		bi.index = i;
		            		bi.label = "Color";
		            		bi.colorValue = Helpers.hairColors[i];
		            		bi.bitmap = null;
		            		barItems.add(bi);
		            	}
	            	}
	            	for (int i = 0; i < files.size(); i++) {
		            	String filePath = files.get(i);
		            	BarItem bi = new BarItem();
		            	bi.index = i;
		            	bi.filePath = filePath;
		            	bi.bitmap = ResMgr.getBitmapPath(filePath, 1);
		            	String label = filePath.substring(filePath.lastIndexOf('/') + 1);
		            	int pos = label.lastIndexOf('.');
		            	if (pos > 0) bi.label = label.substring(0, pos); else bi.label = label;
		            	barItems.add(bi);
		            }
	            	
	            } catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				itemsBox.removeAllViews();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoading();			
				Point pt = makeupView.getToolState(opt);
				if (barItems.size() > 0) {
					buildItemButtons(mode, opt, pt.y);
					itemsBar.setVisibility(View.VISIBLE);
				} else itemsBar.setVisibility(View.GONE);
				
	    		// The style option uses the default track; the colour option swaps in the hue
	    		// image as background and drops the progress drawable.
	    		if (opt == 1) {
	    			valueSlider.setProgressDrawable(seekbarDrawable);
	    			valueSlider.setBackgroundDrawable(null);
	    		} else {
	    			valueSlider.setBackgroundResource(R.drawable.hue_color);
	    			valueSlider.setProgressDrawable(null);
	    		}
				rightBar.setVisibility(View.VISIBLE);
				valueSlider.setNewProgress(pt.x);
				
				// config right bar
				makeupView.setKeyPointsVisible(true);
				keyPointButton.setBackgroundResource(R.drawable.btn_round_on);
				keyPointButton.setTag("ON");
				keyPointButton.setVisibility(View.VISIBLE);
			}		
		}.execute();
	}
	
	/**
	 * Lips option 1 lists lip colour swatches, option 3 lists blusher files from face_blusher;
	 * option 2 (teeth) lists nothing and hides the key-point toggle.
	 */
	public void loadLipsItems(final int mode, final int opt) {
		Log.d("MakeupStudio", "# doInitBarLips... ");
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// clear and reset
					for (int i = 0; i < barItems.size(); i++) {
						BarItem bi = barItems.get(i);
						if (bi.bitmap != null) bi.bitmap.recycle();
						bi.bitmap = null;
					}
					barItems.clear();
					
					// build items here ...
					List<String> files = new ArrayList<String>();
					if (opt == 1) {
						// color
						for (int i = 0; i < Helpers.lipColors.length; i++) {
							BarItem bi = new BarItem();
		            		bi.index = i;
		            		bi.label = "Color";
		            		bi.colorValue = Helpers.lipColors[i];
		            		bi.bitmap = null;
		            		barItems.add(bi);
						}
					} else if (opt == 3) {
						// blush
						ResMgr.getFolderFiles("face_blusher", files);
		            	int sample = 4;
		            	for (int i = 0; i < files.size(); i++) {
			            	String filePath = files.get(i);
			            	BarItem bi = new BarItem();
			            	bi.index = i;
			            	bi.filePath = filePath;
			            	bi.bitmap = ResMgr.getBitmapPath(filePath, i == 0 ? 1 : sample);
			            	String label = filePath.substring(filePath.lastIndexOf('/') + 1);
			            	int pos = label.lastIndexOf('.');
			            	if (pos > 0) bi.label = label.substring(0, pos); else bi.label = label;
			            	barItems.add(bi);
			            }
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				itemsBox.removeAllViews();
			}
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoading();
				Point pt = makeupView.getToolState(opt);
				if (barItems.size() > 0) {
					buildItemButtons(mode, opt, pt.y);
					itemsBar.setVisibility(View.VISIBLE);
				} else itemsBar.setVisibility(View.GONE);
				
				rightBar.setVisibility(View.VISIBLE);
				valueSlider.setNewProgress(pt.x);
				
				// config right bar
				makeupView.setKeyPointsVisible(false);
				keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
				keyPointButton.setTag("OFF");
				keyPointButton.setVisibility(View.VISIBLE);
				if (opt == 2) keyPointButton.setVisibility(View.GONE);
			}
			
		}.execute();	
	}
	
	/**
	 * Jewelry options 1 to 5 pick the earring, hair band, necklet, glasses or cover folder and a
	 * scale factor; covers skip the slider and key points.
	 */
	public void loadJewelItems(final int mode, final int opt) {
		Log.d("MakeupStudio", "# doInitBarJewel... ");
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// clear and reset
					for (int i = 0; i < barItems.size(); i++) {
						BarItem bi = barItems.get(i);
						if (bi.bitmap != null) bi.bitmap.recycle();
						bi.bitmap = null;
					}
					barItems.clear();
					
					// build items here ...
					List<String> files = new ArrayList<String>();
					int scaleFactor = 2;
					if (opt == 1) {
						ResMgr.getFolderFiles("jewel_earring", files);
					} else if (opt == 2) {
						ResMgr.getFolderFiles("jewel_hairband", files);
						scaleFactor = 4;
					} else if (opt == 3) {
						ResMgr.getFolderFiles("jewel_necklet", files);
						scaleFactor = 4;
					} else if (opt == 4) {
						ResMgr.getFolderFiles("jewel_glasses", files);
						scaleFactor = 4;
					} else if (opt == 5) {
						ResMgr.getFolderFiles("ic_main_covers", files);
						scaleFactor = 1;
					} 
	            	for (int i = 0; i < files.size(); i++) {
		            	String filePath = files.get(i);
		            	BarItem bi = new BarItem();
		            	bi.index = i;
		            	bi.filePath = filePath;
		            	bi.bitmap = ResMgr.getBitmapPath(filePath, i == 0 ? 1 : scaleFactor);
		            	String label = filePath.substring(filePath.lastIndexOf('/') + 1);
		            	int pos = label.lastIndexOf('.');
		            	if (pos > 0) bi.label = label.substring(0, pos); else bi.label = label;
		            	// Cover items point at the full image in main_covers under the same label,
		            	// so applyItem gets the cover rather than its icon.
		            	if (opt == 5) bi.filePath = "main_covers/" + bi.label + ".png";
		            	barItems.add(bi);
		            }
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				itemsBox.removeAllViews();
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoading();
				Point pt = makeupView.getToolState(opt);
				if (barItems.size() > 0) {
					buildItemButtons(mode, opt, pt.y);
					itemsBar.setVisibility(View.VISIBLE);
				} else itemsBar.setVisibility(View.GONE);

	    		// config left bar
	    		botSubBar.setVisibility(View.VISIBLE);
				ViewGroup bar = (ViewGroup)titleText.getTag();
				if (bar != null) bar.setVisibility(View.GONE);
				subOkButton.setVisibility(View.GONE);
				subCancelButton.setVisibility(View.GONE);
					
				// Covers keep the right bar and key points as they were; all other jewelry turns
				// key points on.
				if (opt != 5) {
					rightBar.setVisibility(View.VISIBLE);
					valueSlider.setNewProgress(pt.x);
					
					// config right bar
					makeupView.setKeyPointsVisible(true);
					keyPointButton.setBackgroundResource(R.drawable.btn_round_on);
					keyPointButton.setTag("ON");
					keyPointButton.setVisibility(View.VISIBLE);
				}
			}

		}.execute();
	}
	
	/**
	 * Filter option 2 lists skin textures, option 3 lists curve icons, both at factor 1; option 1
	 * lists nothing. The title chosen in the background is shown in onPostExecute.
	 */
	public void loadFilterItems(final int mode, final int opt) {
		Log.d("MakeupStudio", "# doInitBarFilter... ");
		new AsyncTask<Void, Void, Boolean>() {
			// Written in doInBackground and read in onPostExecute; AsyncTask makes the background
			// writes visible to onPostExecute.
			String title = "Beauty Filters";
			
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// clear and reset
					for (int i = 0; i < barItems.size(); i++) {
						BarItem bi = barItems.get(i);
						if (bi.bitmap != null) bi.bitmap.recycle();
						bi.bitmap = null;
					}
					barItems.clear();
					
					// build items here ...
					List<String> files = new ArrayList<String>();
					int scaleFactor = 2;
					if (opt == 1) {
						// beauty filters
					} else if (opt == 2) {
						// skin-filters
						title = "Skin Filters";
						ResMgr.getFolderFiles("ic_beauty_texfilter", files);
						scaleFactor = 1;
					} else if (opt == 3) {
						// curve filters
						title = "Scene Filters";
						ResMgr.getFolderFiles("ic_beauty_curves", files);
						scaleFactor = 1;
					}
					for (int i = 0; i < files.size(); i++) {
		            	String filePath = files.get(i);
		            	BarItem bi = new BarItem();
		            	bi.index = i;
		            	bi.filePath = filePath;
		            	bi.bitmap = ResMgr.getBitmapPath(filePath, scaleFactor);
		            	// The offset of 4 drops the slash and the next three characters, e.g.
		            	// dir/01_Soft.png gives Soft.
		            	String label = filePath.substring(filePath.lastIndexOf('/') + 4);
		            	int pos = label.lastIndexOf('.');
		            	if (pos > 0) bi.label = label.substring(0, pos); else bi.label = label;
		            	barItems.add(bi);
		            }
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				itemsBox.removeAllViews();
				itemsBar.setVisibility(View.GONE);
			}			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoading();
				Point pt = makeupView.getToolState(opt);
				if (barItems.size() > 0) {
					// -1 means no filter button starts selected.
					buildItemButtons(mode, opt, -1);
					itemsBar.setVisibility(View.VISIBLE);
				} else itemsBar.setVisibility(View.GONE);
				
	    		titleText.setText(title);
				rightBar.setVisibility(View.VISIBLE);
				valueSlider.setNewProgress(pt.x);
				
	    		// config left bar
	    		botSubBar.setVisibility(View.VISIBLE);
			}
			
		}.execute();
	}
	
	/**
	 * Cosplay options 1 to 4 pick the eyes, lips, drawing or face-art folder; the default factor
	 * is 8, lips use 4 and the first entry always 1, and labels drop three characters after the
	 * slash.
	 */
	public void loadCosplayItems(final int mode, final int opt) {
		Log.d("MakeupStudio", "# doInitBarCosp... ");
		new AsyncTask<Void, Void, Boolean>() { 
			
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					int scaleFactor = 8;
					// clear and reset
					for (int i = 0; i < barItems.size(); i++) {
						BarItem bi = barItems.get(i);
						if (bi.bitmap != null) bi.bitmap.recycle();
						bi.bitmap = null;
					}
					barItems.clear();
					
					// build items here ...
					List<String> files = new ArrayList<String>();
	            	if (opt == 1) {
		        		// eyes-mask
	            		ResMgr.getFolderFiles("cosplay_eyes", files);
	            	} else if (opt == 2) {
		            	// lips-mask
	            		ResMgr.getFolderFiles("cosplay_lips", files);
	            		scaleFactor = 4;
	            	} else if (opt == 3) {
		            	// drawings
	            		ResMgr.getFolderFiles("cosplay_draw", files);
	            	} else if (opt == 4) {
	            		// halloween
	            		ResMgr.getFolderFiles("cosplay_hallo", files);
	            	} else scaleFactor = 2;
	            	for (int i = 0; i < files.size(); i++) {
		            	String filePath = files.get(i);
		            	BarItem bi = new BarItem();
		            	bi.index = i;
		            	bi.filePath = filePath;
		            	bi.bitmap = ResMgr.getBitmapPath(filePath, i == 0 ? 1 : scaleFactor);
		            	String label = filePath.substring(filePath.lastIndexOf('/') + 4);
		            	int pos = label.lastIndexOf('.');
		            	if (pos > 0) bi.label = label.substring(0, pos); else bi.label = label;
		            	barItems.add(bi);
		            }
	            } catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading("Loading");
				itemsBox.removeAllViews();
				itemsBar.setVisibility(View.GONE);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoading();
				Point pt = makeupView.getToolState(opt);
				if (barItems.size() > 0) {
					buildItemButtons(mode, opt, pt.y);
					itemsBar.setVisibility(View.VISIBLE);
				} else itemsBar.setVisibility(View.GONE);

	    		// config left bar
	    		botSubBar.setVisibility(View.VISIBLE);
	    		
	    		// config right bar
	    		rightBar.setVisibility(View.VISIBLE);
				valueSlider.setNewProgress(pt.x);
				
				makeupView.setKeyPointsVisible(true);
	    		keyPointButton.setVisibility(View.VISIBLE);
				keyPointButton.setBackgroundResource(R.drawable.btn_round_on);
				keyPointButton.setTag("ON");
			}		
		}.execute();
	}
	
	/**
	 * Creates one button per barItems entry in itemsBox and sizes it by mode: beauty and filter
	 * modes (15, 16) get 60 dp buttons with 40 dp icons and a label, covers (mode 5, option 5) 56
	 * dp with 50 dp icons, everything else 52 dp with 48 dp icons. Round-frame modes use the
	 * item-state drawables, the rest the item-bar on/off drawables.
	 */
	public void buildItemButtons(int mode, int opt, int selIndex) {
		try {
			List<BarItem> items = barItems;  
			ViewGroup container = itemsBox;
			int pad = AppUtil.dp2Px(5);
			boolean hasRoundFrame = (mode == 5 && opt == 5) || mode == 16 || mode == 15;
			// config items
			int btnWidth = 0, btnHeight = 0, imgWidth = 0, imgHeight = 0, hasLabel = 0;
			if (mode == 16 || mode == 15) {
				btnWidth = AppUtil.dp2Px(60); btnHeight = AppUtil.dp2Px(60); imgHeight = AppUtil.dp2Px(40); imgWidth = imgHeight;
				hasLabel = 1; pad = AppUtil.dp2Px(2);
			} else if (mode == 5 && opt == 5) {
				btnWidth = AppUtil.dp2Px(56); btnHeight = AppUtil.dp2Px(56); imgHeight = AppUtil.dp2Px(50); imgWidth = imgHeight;
				pad = AppUtil.dp2Px(2);
			} else {
				btnWidth = AppUtil.dp2Px(52); btnHeight = AppUtil.dp2Px(52); imgHeight = AppUtil.dp2Px(48); imgWidth = imgHeight;
			}
			LinearLayout.LayoutParams lparam1 = new LinearLayout.LayoutParams(btnWidth, btnHeight);
			// One LayoutParams with a 5 dp left margin is shared by all buttons of the row.
			lparam1.setMargins(AppUtil.dp2Px(5), 0, 0, 0);
			for (int i = 0; i < items.size(); i++) {
				final BarItem item = items.get(i);
				LinearLayout button = new LinearLayout(activeStudio);
				button.setOrientation(LinearLayout.VERTICAL);
				button.setGravity(Gravity.CENTER);
				button.setLayoutParams(lparam1);
				button.setClickable(true);
				if (hasRoundFrame) {
					button.setBackgroundResource(R.drawable.btn_item_state);
				} else {
					button.setBackgroundResource(R.drawable.btn_itembar_off);
				}
				final ViewGroup finalButton = button;
				final ViewGroup container2 = container;
				final boolean hasRoundFrame2 =  hasRoundFrame;
				
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showClickAds();
						try {
							// itemsBox's tag holds the selected button; tapping it again returns
							// before applyItem, so an item is never reapplied by a repeat tap.
							ViewGroup old = (ViewGroup)container2.getTag();
							if (old != null) {
								if (old == finalButton) return;
								
								if (hasRoundFrame2) {
									old.setBackgroundResource(R.drawable.btn_item_state);
								} else {
									old.setBackgroundResource(R.drawable.btn_itembar_off);
								}
							}
							container2.setTag(finalButton);
							if (hasRoundFrame2) {
								finalButton.setBackgroundResource(R.drawable.btn_itemsel);
							} else {
								finalButton.setBackgroundResource(R.drawable.btn_itembar_on);
							}
	
							// The whole BarItem goes to the view, which reads its file path,
							// colour or index.
							makeupView.applyItem(item);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				// Preselection only marks the button and records it in the tag; it does not call
				// applyItem.
				if (selIndex == i) {
					if (hasRoundFrame) {
						button.setBackgroundResource(R.drawable.btn_itemsel);
					} else {
						button.setBackgroundResource(R.drawable.btn_itembar_on);
					}					
					container.setTag(button);
				}
				
				LinearLayout.LayoutParams lparamMid = new LinearLayout.LayoutParams(imgWidth, imgHeight);
				ImageView microIcon = new ImageView(activeStudio);
				microIcon.setLayoutParams(lparamMid);
				microIcon.setScaleType(ScaleType.FIT_CENTER);
				microIcon.setPadding(pad, pad, pad, pad);
				if (item.bitmap != null) {
					microIcon.setImageBitmap(item.bitmap);
				} else {
					// Bitmap-less items get a circle only when labelled Color: mode 4 uses the
					// hair circle, every other mode the white one, tinted with the item's colour.
					if (item.label.equals("Color")) {
						if (mode == 3) {
							microIcon.setImageResource(R.drawable.ic_circle_white);
							microIcon.setColorFilter(new LightingColorFilter(item.colorValue, 1));
						} else if (mode == 4) {
							microIcon.setImageResource(R.drawable.ic_circle_hair);
							microIcon.setColorFilter(new LightingColorFilter(item.colorValue, 1));
						} else {
							microIcon.setImageResource(R.drawable.ic_circle_white);
							microIcon.setColorFilter(new LightingColorFilter(item.colorValue, 1));
						}
					}
				}
				// The button's tag points at its icon view.
				button.setTag(microIcon);
				button.addView(microIcon);
				
				if (hasLabel != 0) {					
					LinearLayout.LayoutParams lparamLabel = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);				
					TextView tvLabel = new TextView(activeStudio);
					tvLabel.setLayoutParams(lparamLabel);				
					tvLabel.setMaxLines(1);
					tvLabel.setTextColor(idleColor);
					tvLabel.setTextSize(10f);
					tvLabel.setText(item.label);
					button.addView(tvLabel);
				}
				container.addView(button);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Locked only while AppShare reports the mode's feature locked: SHARE_COSPLAY in cosplay mode,
	 * FEATURE_MAKEUP in makeup mode.
	 */
	public boolean isFeatureLocked() {
		return (studioMode == 2 && AppShare.isFeaLock(AppShare.SHARE_COSPLAY)) 
				|| (studioMode == 1 && AppShare.isFeaLock(AppShare.FEATURE_MAKEUP));
	}
	
	/**
	 * Records the current mode's feature as shared and clears the background of every lock overlay
	 * built so far, so the icons lose their lock image in place.
	 */
	public void markFeatureShared() {
		try {
			if (studioMode == 2) {
				AppShare.setShared(AppShare.SHARE_COSPLAY);
			} else {
				AppShare.setShared(AppShare.FEATURE_MAKEUP);
			}
			for (int i = 0; i < lockIcons.size(); i++) {
				ImageView iv = lockIcons.get(i);
				iv.setBackgroundDrawable(null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Copies the face area of the photo into cropBitmap, scaled to its size. SRC_IN keeps photo
	 * pixels only where cropBitmap is already opaque, so the icon's own shape masks the face.
	 */
	public void drawFaceCrop(Bitmap cropBitmap) {
		try {
			// copy the face area of the photo into the crop bitmap
			Canvas canvas = new Canvas(cropBitmap);

			Paint paint = new Paint();
		    paint.setFilterBitmap(true);
		    paint.setStyle(Paint.Style.FILL);
		    paint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN) );
            
			int srcW = makeupView.photoBitmap.getWidth();
			int srcH = makeupView.photoBitmap.getHeight();
			int faceW = (int)(landmarks[138] - landmarks[136]);
			int faceH = (int)(landmarks[139] - landmarks[137]);
			// The face box is widened by 1/8 of its width on each side, by 1/4 of its height above
			// and 1/8 below; e.g. box x 100 to 300, y 200 to 460 becomes x 75 to 325, y 135 to
			// 492.
			int xMin = (int)landmarks[136] - faceW/8;
			int yMin = (int)landmarks[137] - faceH/4;
			int xMax = (int)landmarks[138] + faceW/8;
            int yMax = (int)landmarks[139] + faceH/8;
            
            // Clamping keeps the source rectangle inside the photo when the face lies near an
            // edge.
            xMin = Math.max(xMin, 0); yMin = Math.max(yMin, 0); xMax = Math.min(xMax, srcW); yMax = Math.min(yMax, srcH);
            
			Rect src = new Rect(xMin, yMin, xMax, yMax);
			Rect dst = new Rect(0, 0, cropBitmap.getWidth(), cropBitmap.getHeight());
			canvas.drawBitmap(makeupView.photoBitmap, src, dst, paint);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds the looks bar (mode 0) from the makeup or cosplay looks folder, or the cover bar
	 * (mode 2) from ic_main_covers, then shows it as currentBar. On the first pass for a mode it
	 * also applies the intro look.
	 */
	public void loadSubMainBar(final int mode) {
		Log.d("MakeupStudio", "# doInitBarSubMain... ");
		new AsyncTask<Void, Void, Boolean>() {
			// These items live in the task's own list rather than barItems, so the editor loaders
			// never recycle their bitmaps.
			List<BarItem> items = new ArrayList<BarItem>();
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// build items here ...
					List<String> files = new ArrayList<String>();
					if (mode == 0) {
						// create youLook bar (0);
						if (studioMode == 1) {
							ResMgr.getFolderFiles("ic_youlook_makeup", files);
						} else {
							ResMgr.getFolderFiles("ic_youlook_cosplay", files);
						}
					} else if (mode == 2) {
						// decorate bar items
						ResMgr.getFolderFiles("ic_main_covers", files);
					}

	            	for (int i = 0; i < files.size(); i++) {
		            	String filePath = files.get(i);
		            	BarItem bi = new BarItem();
		            	bi.index = i;
		            	bi.filePath = filePath;
		            	bi.bitmap = ResMgr.getBitmapPath(filePath, 1);
		            	// The first look's icon is overlaid with the user's face cut to the icon's
		            	// shape.
		            	if (mode == 0 && i == 0) drawFaceCrop(bi.bitmap);
		            	int pos = filePath.lastIndexOf('/');
		            	// Look labels drop three characters after the slash, cover labels only the
		            	// slash; applySubItem rebuilds the .yol or .png path from this label.
		            	String label = filePath.substring(pos + (mode == 2 ? 1 : 4));
		            	int dotPos = label.lastIndexOf('.');
		            	if (dotPos > 0) bi.label = label.substring(0, dotPos); else bi.label = label;
		            	
		            	bi.locked = false;
		            	// The first seven looks (indices 0 to 6) are always free; e.g. with ten
		            	// looks and the feature locked, indices 7, 8 and 9 get a lock overlay.
		            	if (mode == 0 && i >= 7 && isFeatureLocked()) bi.locked = true;
		            	
		            	items.add(bi);
		            }
	            	
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return true;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The Looks item is highlighted before loading so the bar shows the selection at
				// once.
				if (mode == 0) {
					// highlight the Looks button
					highlightBarItem(looksBar);
					mainBar.invalidate();
				}
				showLoading("Loading");	
			}
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dismissLoading();
				boolean introPending = studioMode == 1 ? makeupIntroPending : cosplayIntroPending;
				// With the intro pending, index 1 starts selected and matches the look applied
				// below; otherwise index 0 starts selected.
				int introIndex = introPending ? 1 : 0;
				buildSubItems(mode, items, introIndex);
	    		if (mode == 0) {
					youLookBar = (ViewGroup)findViewById(R.id.vYouLookBar);
					if (introPending) {
						// The details button is hidden while the intro look is applied; the next
						// edit callback shows it again.
						detailsButton.setVisibility(View.GONE);
						if (studioMode == 1) {
							// introIndex is 1 here, which matches the index of the highlighted
							// button.
							makeupView.applyMakeupLook(introIndex, "youlook_makeup/Lifetime.yol");	
						} else {
							makeupView.applyCosplayLook(introIndex, "youlook_cosplay/Carnival.yol");
						}
						// Each intro runs only once per mode for the lifetime of the static flags.
						if (studioMode == 1) {
							makeupIntroPending = false;
						} else {
							cosplayIntroPending = false;
						}
					}					
					currentBar = youLookBar;						
				} else {
					if (decoBar == null) {
						decoBar = (ViewGroup)findViewById(R.id.vDecoBar);
					}
					currentBar = decoBar;
				}
	    		// The previous currentBar is not hidden here, so callers hide it first, as the
	    		// Looks click handler does.
	    		currentBar.setVisibility(View.VISIBLE);
			}	
			
		}.execute();		
	}
	
	/**
	 * Creates the look or cover buttons in the matching box: looks use 62 dp buttons with 46 dp
	 * icons and a label, covers 50 dp buttons with 45 dp icons. The box's tag tracks the selected
	 * button, as in buildItemButtons.
	 */
	public void buildSubItems(final int mode, List<BarItem> items, int selIndex) {
		try {
			int btnWidth = 0, btnHeight = 0, imgWidth = 0, imgHeight = 0, hasLabel = 0;
			ViewGroup container = null;
			if (mode == 0) {
				// YouLooks btns
				btnWidth = AppUtil.dp2Px(62); btnHeight = AppUtil.dp2Px(62);
				imgWidth = AppUtil.dp2Px(46); imgHeight = imgWidth;
				container = (ViewGroup)findViewById(R.id.vYouLookBox);
				hasLabel = 1;
			} else {
				// Decorates btns
				btnWidth = AppUtil.dp2Px(50); btnHeight = AppUtil.dp2Px(50);
				imgWidth = AppUtil.dp2Px(45); imgHeight = imgWidth;
				container = (ViewGroup)findViewById(R.id.vDecoBox);
			}
			int pad = AppUtil.dp2Px(2);
			LinearLayout.LayoutParams lparam1 = new LinearLayout.LayoutParams(btnWidth, btnHeight);
			lparam1.setMargins(AppUtil.dp2Px(5), 0, 0, 0);
			for (int i = 0; i < items.size(); i++) {
				final BarItem item = items.get(i);
				LinearLayout button = new LinearLayout(activeStudio);
				button.setOrientation(LinearLayout.VERTICAL);
				button.setGravity(Gravity.CENTER);
				button.setLayoutParams(lparam1);
				button.setClickable(true);
				button.setBackgroundResource(R.drawable.btn_item_state);
				
				final ViewGroup finalButton = button;
				final ViewGroup container2 = container;
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showClickAds();
						try {
							ViewGroup old = (ViewGroup)container2.getTag();
							if (old != null) {
								if (old == finalButton) return;
								old.setBackgroundResource(R.drawable.btn_item_state);
							}
							container2.setTag(finalButton);
							finalButton.setBackgroundResource(R.drawable.btn_itemsel);

							applySubItem(mode, item);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				if (selIndex == i) {
					container.setTag(button);
					button.setBackgroundResource(R.drawable.btn_itemsel);
				}
				
				LinearLayout.LayoutParams lparamMid = new LinearLayout.LayoutParams(imgWidth, imgHeight);
				ImageView microIcon = new ImageView(activeStudio);
				microIcon.setLayoutParams(lparamMid);
				if (mode >= 0) {
					microIcon.setScaleType(ScaleType.FIT_CENTER);
					microIcon.setPadding(0, pad, 0, pad);
					microIcon.setImageBitmap(item.bitmap);
				}
				button.addView(microIcon);
				
				if (hasLabel != 0) {					
					LinearLayout.LayoutParams lparamLabel = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);				
					TextView tvLabel = new TextView(activeStudio);
					tvLabel.setLayoutParams(lparamLabel);				
					tvLabel.setMaxLines(1);
					tvLabel.setTextColor(Color.parseColor("#464646"));
					tvLabel.setTextSize(10f);
					tvLabel.setText(item.label);
					button.addView(tvLabel);
				}
				
				// Locked buttons are wrapped in a RelativeLayout with a lock overlay on top, and
				// the overlay is kept in lockIcons so markFeatureShared can clear it later.
				if (item.locked) {
					RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);				
					RelativeLayout subButton = new RelativeLayout(activeStudio);
					subButton.setLayoutParams(lparam1);
					
					ImageView ivLock = new ImageView(activeStudio);
					ivLock.setBackgroundResource(R.drawable.bg_item_lock);
					lockIcons.add(ivLock);
										
					subButton.addView(button, rparam);
					subButton.addView(ivLock, rparam);
					container.addView(subButton);
				} else {
					container.addView(button);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Look taps (mode 0) clear the look for index 0, apply the .yol file rebuilt from the label
	 * otherwise, or ask for a share when locked; cover taps (mode 2) remove the cover for index 0
	 * or load the .png cover.
	 */
	public void applySubItem(int mode, BarItem item) {
		try {
			if (mode == 0) {
				// YouLook Button
				detailsButton.setVisibility(View.GONE);
				// The lock is checked again at tap time, so once the feature is shared, buttons
				// still flagged locked apply normally.
				if (item.locked && isFeatureLocked()) {
					showShareAppDialog();
				} else if (item.index == 0) {
					makeupView.clearLook();
					makeupView.invalidate();
				} else {
					if (studioMode == 1) {
						String filePath = "youlook_makeup/" + item.label + ".yol";
						makeupView.applyMakeupLook(item.index, filePath);
					} else {
						String filePath = "youlook_cosplay/" + item.label + ".yol";
						makeupView.applyCosplayLook(item.index, filePath);
					}
				}
			} else if (mode == 2) {
				// decorates here...
				if (item.index == 0) {
					makeupView.setFrameCover(null);
				} else {
					String filePath = "main_covers/" + item.label + ".png";
					Bitmap cover = ResMgr.getBitmapPath(filePath, 1);
					makeupView.setFrameCover(cover);
				}
				makeupView.invalidate();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Marks the eye tool button for options 1 to 5, stores it in botSubBar's tag, sets the label
	 * and loads its items; other options do nothing.
	 */
	public void selectEyeTool(int opt) {
		try {
			// select tool first
			if (opt == 2) {
				ViewGroup vBtn = (ViewGroup)findViewById(R.id.vEtEyelash);					
				vBtn.setBackgroundResource(R.drawable.border_barsel);
				botSubBar.setTag(vBtn);					
				labelText.setText("Eyelash Makeup");
				loadEyesItems(2, 2);
			} else if (opt == 1) {
				ViewGroup vBtn = (ViewGroup)findViewById(R.id.vEtEyeline);	
				vBtn.setBackgroundResource(R.drawable.border_barsel);
				botSubBar.setTag(vBtn);					
				labelText.setText("Eyeline Makeup");
				loadEyesItems(2, 1);
			} else if (opt == 3) {
				ViewGroup vBtn = (ViewGroup)findViewById(R.id.vEtEyedlid);	
				vBtn.setBackgroundResource(R.drawable.border_barsel);
				botSubBar.setTag(vBtn);					
				labelText.setText("Double Eyelid");
				loadEyesItems(2, 3);
			} else if (opt == 4) {
				ViewGroup vBtn = (ViewGroup)findViewById(R.id.vEtEyeshadow);	
				vBtn.setBackgroundResource(R.drawable.border_barsel);
				botSubBar.setTag(vBtn);					
				labelText.setText("Eye Shadow");
				loadEyesItems(2, 4);
			} else if (opt == 5) {
				ViewGroup vBtn = (ViewGroup)findViewById(R.id.vEtEyeball);
				vBtn.setBackgroundResource(R.drawable.border_barsel);
				botSubBar.setTag(vBtn);					
				labelText.setText("Eyeball Makeup");
				loadEyesItems(2, 5);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Option 1 marks the lipstick tool and loads colours; option 3 (blusher) has no tool button
	 * and just loads its items.
	 */
	public void selectLipTool(int opt) {
		try {
			// select tool first
			if (opt == 1) { // lips
				ViewGroup vBtn = (ViewGroup)findViewById(R.id.vEtLipColor);	
				vBtn.setBackgroundResource(R.drawable.border_barsel);
				botSubBar.setTag(vBtn);					
				titleText.setText("Lipstick");
				loadLipsItems(3, 1);
			} else if (opt == 3) { // blusher
				loadLipsItems(3, 3);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Options 1 to 3 mark the matching cosplay tool before loading; option 4 (face art) only sets
	 * the label and loads.
	 */
	public void selectCosplayTool(int opt) {
		try {
			// select tool first
			if (opt == 1) { // eyes cosplay
				ViewGroup vBtn = (ViewGroup)findViewById(R.id.vEtCospEyes);					
				vBtn.setBackgroundResource(R.drawable.border_barsel);
				botSubBar.setTag(vBtn);					
				labelText.setText("Eyes Cosplay");
				loadCosplayItems(10, opt);
			} else if (opt == 2) { // lips cosplay
				ViewGroup vBtn = (ViewGroup)findViewById(R.id.vEtCospLips);	
				vBtn.setBackgroundResource(R.drawable.border_barsel);
				botSubBar.setTag(vBtn);					
				labelText.setText("Lips Cosplay");
				loadCosplayItems(10, opt);
			} else if (opt == 3) { // tattoo
				ViewGroup vBtn = (ViewGroup)findViewById(R.id.vEtCospDraw);	
				vBtn.setBackgroundResource(R.drawable.border_barsel);
				botSubBar.setTag(vBtn);					
				labelText.setText("Tattoo Cosplay");
				loadCosplayItems(10, opt);
			} else if (opt == 4) { // faceart
				labelText.setText("Faceart Cosplay");
				loadCosplayItems(10, opt);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Switches to the editor screen for a mode and optional preselected tool. It first resets
	 * every editor bar, the slider and the key-point toggle, then starts the editor in the view
	 * and in NativeFunc, then shows the mode's tool bar. The bar is stored in titleText's tag for
	 * OK and Cancel to show again.
	 */
	public void enterEditor(int mode, int opt) {
		try {
			mainLayout.setVisibility(View.GONE);
			editorLayout.setVisibility(View.VISIBLE);
			AnimLib.fadeIn(editorLayout, 1200);
			
			// hide all view in editorBar
			browBar.setVisibility(View.GONE);
			eyesBar.setVisibility(View.GONE);
			lipsBar.setVisibility(View.GONE);
			hairBar.setVisibility(View.GONE);
			jewelBar.setVisibility(View.GONE);
			editCosplayBar.setVisibility(View.GONE);
			filterBar.setVisibility(View.GONE);
			decorBar.setVisibility(View.GONE);			
			effectBar.setVisibility(View.GONE);

			// reset sub-button items
			// config right bar
    		rightBar.setVisibility(View.GONE);
			// The default track and no background are restored, undoing the hue look the hair
			// colour option may have left.
			valueSlider.setProgressDrawable(seekbarDrawable);
			valueSlider.setBackgroundDrawable(null);
    		// config but. sub bar
			botSubBar.setVisibility(View.GONE);
    		valueSeekBar.setVisibility(View.GONE);
			labelText.setVisibility(View.VISIBLE);
			itemsBar.setVisibility(View.GONE);			
			keyPointButton.setVisibility(View.GONE);
			keyPointButton.setBackgroundResource(R.drawable.btn_round_off);
			keyPointButton.setTag("OFF");
			keyPointButton.setText("Fine tune");
			
			// OK and Cancel are shown by default; blusher, filter options and the beauty and
			// jewelry loaders hide them again.
			subOkButton.setVisibility(View.VISIBLE);
			subCancelButton.setVisibility(View.VISIBLE);
			
			ViewGroup old = (ViewGroup)botSubBar.getTag();
			if (old != null) old.setBackgroundResource(R.drawable.btn_item_state);
	    	// init editor view
	    	Helpers.nativeSetPhoto(makeupView.photoBitmap, 1);
	    	// The current photo has already been pushed into the native buffer, so the view and
	    	// NativeFunc both start from the visible state.
	    	makeupView.startEditor(mode);
	    	NativeFunc.onStartEditor(mode);
	    	switch (mode) {
			case 1:
				// Eye brow - texel
				titleText.setText("Eyebrow");
				browBar.setVisibility(View.VISIBLE);
				titleText.setTag(browBar);
				AnimLib.flyIn(browBar, 600, AnimLib.Direction.BOTTOM);
				// The eyebrow tool is auto-selected on the first brow entry, or whenever option 1
				// is requested.
				if (!barInitialized[mode] || opt == 1) {
					ViewGroup vBtn = (ViewGroup)findViewById(R.id.vEtBrowTexel);					
					vBtn.setBackgroundResource(R.drawable.border_barsel);
					botSubBar.setTag(vBtn);					
					labelText.setText("Eyebrow Makeup");
					loadBrowItems(1, 1);
				}
				barInitialized[mode] = true;				
				break;
			case 2:
				// Eyes Makeup
				titleText.setText("Eyes Makeup");					 	
		    	eyesBar.setVisibility(View.VISIBLE);
		    	titleText.setTag(eyesBar);
		    	AnimLib.flyIn(eyesBar, 600, AnimLib.Direction.BOTTOM);
		    	// An explicit eye option selects that tool and skips the default eyelash
		    	// selection.
		    	if (opt != -1) {
		    		selectEyeTool(opt);
		    		break;
		    	}
				if (!barInitialized[mode]) {
					ViewGroup vBtn = (ViewGroup)findViewById(R.id.vEtEyelash);	
					vBtn.setBackgroundResource(R.drawable.border_barsel);
					botSubBar.setTag(vBtn);					
					labelText.setText("Eyelash Makeup");
					loadEyesItems(2, 2);
				}
				barInitialized[mode] = true;
				break;
			case 3:
				// Lips
				titleText.setText("Lips Makeup");
				// Blusher (option 3) has no tool bar: the sub bar is shown directly and the
				// titleText tag keeps its previous value.
				if (opt != 3) {
					lipsBar.setVisibility(View.VISIBLE);
					titleText.setTag(lipsBar);
					AnimLib.flyIn(lipsBar, 600, AnimLib.Direction.BOTTOM);
				} else {
					botSubBar.setVisibility(View.VISIBLE);
					titleText.setText("Blusher Makeup");
					labelText.setText("Powder Blush");
					subOkButton.setVisibility(View.GONE);
					subCancelButton.setVisibility(View.GONE);
				}
				if (opt != -1) {
					selectLipTool(opt);
					break;
				}
				barInitialized[mode] = false;
				if (!barInitialized[mode]) {
					ViewGroup vBtn = (ViewGroup)findViewById(R.id.vEtLipColor);	
					vBtn.setBackgroundResource(R.drawable.border_barsel);
					botSubBar.setTag(vBtn);
					titleText.setText("Lipstick");
					loadLipsItems(3, 1);
				}
				barInitialized[mode] = true;
				break;
			case 4:
				// Hair
				titleText.setText("Hair Salon");					
		    	hairBar.setVisibility(View.VISIBLE);
		    	titleText.setTag(hairBar);
		    	AnimLib.flyIn(hairBar, 600, AnimLib.Direction.BOTTOM);				
				barInitialized[mode] = false;
				if (!barInitialized[mode]) {
					ViewGroup vBtn = (ViewGroup)findViewById(R.id.vEtHairStyle);					
					vBtn.setBackgroundResource(R.drawable.border_barsel);
					botSubBar.setTag(vBtn);
					loadHairItems(mode, 1);
				}
				break;
			case 5:
				// With an option, jewelry loads items straight away without showing the jewelry
				// tool bar; without one, the tool bar waits for a tool tap.
				if (opt != -1) {
					loadJewelItems(5, opt);
					break;
				}
				// Jewelry
				titleText.setText("Jewelry Makeup");										
		    	jewelBar.setVisibility(View.VISIBLE);
		    	titleText.setTag(jewelBar);
		    	AnimLib.flyIn(jewelBar, 600, AnimLib.Direction.BOTTOM);				
				break;
			case 10:
				// Editor for Cosplay photo
				titleText.setText("Photo Cosplay");
				editCosplayBar.setVisibility(View.VISIBLE);
				titleText.setTag(editCosplayBar);
				AnimLib.flyIn(editCosplayBar, 600, AnimLib.Direction.BOTTOM);
				if (opt != -1) selectCosplayTool(opt);
				break;				
			case 11:
				// Effect insert
				titleText.setText("Cosplay Effect");				 	
				effectBar.setVisibility(View.VISIBLE);
		    	titleText.setTag(effectBar);
		    	AnimLib.flyIn(effectBar, 600, AnimLib.Direction.BOTTOM);
				break;				
			case 15: // Beauty
				// Beauty has no tool bar; the option goes straight to loadBeautyItems.
				barInitialized[mode] = true;
				if (opt != -1) loadBeautyItems(15, opt);				
				break;
				
			case 16: // Filters >>>
				titleText.setText("");
				// Without an option the filter tool bar is shown; with one, the sub bar is shown
				// and the items load immediately.
				if (opt == -1) {
					filterBar.setVisibility(View.VISIBLE);
					titleText.setTag(filterBar);
					AnimLib.flyIn(filterBar, 600, AnimLib.Direction.BOTTOM);
				} else {
					botSubBar.setVisibility(View.VISIBLE);
					labelText.setText("Choose a Filter to apply");
					subOkButton.setVisibility(View.GONE);
					subCancelButton.setVisibility(View.GONE);
				}				
				if (opt != -1) loadFilterItems(16, opt);
				break;
			default:
				break;
			}		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Leaves the editor: the view and NativeFunc end the edit with the keep or drop choice before
	 * the native buffer is copied back into the photo bitmap. It then removes the item buttons,
	 * recycles their bitmaps and empties barItems.
	 */
	public void exitEditor(boolean saveChanges) {
		try {
			editorLayout.setVisibility(View.GONE);
			mainLayout.setVisibility(View.VISIBLE);
			AnimLib.fadeIn(mainLayout, 1200);
			makeupView.endEditor(saveChanges);
			NativeFunc.onEndEditor(saveChanges ? 1 : 0);
			Helpers.nativeGetPhoto(makeupView.photoBitmap, 1);
			// Kept changes make the thumbnail stale; cancelled ones leave it as is.
			if (saveChanges) thumbStale = true;			
			itemsBox.removeAllViews();
			for (int i = 0; i < barItems.size(); i++) {
				BarItem bi = barItems.get(i);
				if (bi.bitmap != null) bi.bitmap.recycle();
				bi.bitmap = null;
			}			
			barItems.clear();
			makeupView.invalidate();
			// Requests a collection after the item bitmaps have been recycled.
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Every button path calls this before acting; AdsMgr decides whether an interstitial appears.
	 */
	public void showClickAds() {
		AdsMgr.showClickAdsInsters(activeStudio);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back closes the innermost screen first: the editor without saving, then the saved panel,
	    // and only then the studio, asking first when edits are unsaved.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	if (editorLayout.getVisibility() == View.VISIBLE) {
	    		exitEditor(false);
	    	} else if (saveLayout.getVisibility() == View.VISIBLE) {
	    		saveLayout.setVisibility(View.GONE);
	    	} else {
	    		if (hasUnsavedEdits) showSaveChangeDialog(); else finish(); 
	    	}
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no view consumed reach the photo view's gesture handling here.
		makeupView.handleTouch(event);
		return super.onTouchEvent(event);
	}
	
	/**
	 * removes the photo view and recycles the photo bitmap
	 */
	public void releaseBitmaps() {
		// Views are removed before recycling so nothing draws the bitmap after recycle; the field
		// is set to null afterwards.
		try {
			photoLayout.removeAllViews();
			if (makeupView.photoBitmap != null) {
				makeupView.photoBitmap.recycle();
				makeupView.photoBitmap = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("MakeupStudio", "### onStart().....");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Bitmaps are released after the base class has torn the activity down.
		releaseBitmaps();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("MakeupStudio", "### onResume().....");
		// FbMgr gets this activity and a fresh listener on every resume, replacing whatever an
		// earlier screen had set.
		FbMgr.setContext(activeStudio);
		FbMgr.setAuthListener(new FbMgr.AuthListener() {
			
			@Override
			public void onSignInError(String error) {
				Toast.makeText(activeStudio, "Error occurred!", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSignedIn(String name) {
				Toast.makeText(activeStudio, "Welcome " + name, Toast.LENGTH_SHORT).show();
				// pendingFbShare picks the follow-up after sign-in: true shares the app link,
				// false posts the saved photo with the comment.
				if (pendingFbShare)
					FbMgr.shareOnWall("Beautify me - Makeover Studio", "https://play.google.com/store/apps/details?id=beauty.camera.selfie.photoeditor");
				else
					FbMgr.postPhotoToWall(savedPath, shareComment);
			}

			@Override
			public void onShareResult(boolean success, String message) {
				if (!success) 
					Toast.makeText(activeStudio, message, Toast.LENGTH_SHORT).show();
				else {					
					Toast.makeText(activeStudio, message + ". Feature unlocked!", Toast.LENGTH_SHORT).show();
					// A successful share unlocks the current mode's feature and clears the lock
					// overlays.
					markFeatureShared();
				}
			}
			
		});
						
		// An interstitial is offered on every resume.
		AdsMgr.showAdsInsters(activeStudio);					
	}
	
	/**
	 * Starts the system crop action on srcFile, asking it to write to outFile rather than return
	 * data; the result comes back under requestCrop and loads cropPath. A device without the crop
	 * action only gets a toast.
	 */
	public void startCrop(String srcFile, String outFile) {
		try {
		    Intent cropIntent = new Intent("com.android.camera.action.CROP");
		    Uri uriSrc = Uri.fromFile(new File(srcFile));
		    cropIntent.setDataAndType(uriSrc, "image/*");
		    cropIntent.putExtra("crop", "true");
		    cropIntent.putExtra("scale", true);			    
		    Uri uriOut = Uri.fromFile(new File(outFile));
		    cropIntent.putExtra("return-data", false);
		    cropIntent.putExtra("output", uriOut);
		    startActivityForResult(cropIntent, requestCrop);
		} catch(ActivityNotFoundException cantStartActivity) {
		    Toast.makeText(activeStudio, "Whoops - your device doesn't support the crop photo!", Toast.LENGTH_LONG).show();
		    cantStartActivity.printStackTrace();
		} catch(Exception ex) {
			Toast.makeText(activeStudio, "Error occurred", Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {			
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("MakeupStudio", "# onActivityResult");
		
		// Routes results: crop loads cropPath, a snapshot goes on to startCrop, a pick opens
		// PhotoCrop, and PhotoCrop returns a file path. A cancelled snapshot or pick finishes the
		// studio, since no photo exists yet.
		switch(requestCode) { 
		case requestCrop:
			if (resultCode == RESULT_OK) {
				loadPhoto(cropPath, null);
			}
			break;
			
		case requestSnap:
			// camera snap done, go on to crop
			if (resultCode == RESULT_OK) {
				startCrop(snapPath, cropPath);
			} else {
				finish();
			}
			break;
			
		case requestPick:
			if (resultCode == RESULT_OK) {
				// photo picked from the gallery, go on to crop
				pickedUri = data.getData();
				Intent inCrop = new Intent(activeStudio, PhotoCrop.class);
				// EditTool 1 is passed to PhotoCrop along with the image URI.
				inCrop.putExtra("EditTool", "1");
				inCrop.setData(pickedUri);
				startActivityForResult(inCrop, requestPhotoCrop);
			} else {
				finish();
			}
			break;
			
		case requestPhotoCrop:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
		        // PhotoCrop reports the cropped image's path in the FilePath extra.
		        String filePath = (String)extras.get("FilePath");				
		        loadPhoto(filePath, null);
			} else {
				loadPhoto(null, pickedUri);
			}
			break;
			
		// Results with this request code are passed on to FbMgr.
		case 64206: { 
			FbMgr.onActivityResult(requestCode, resultCode, data); 
			break;
		}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Closes any loading dialog still showing before creating a new one, so at most one is
	 * visible; the dialog cannot be cancelled by the user.
	 */
	public void showLoading(String message) {
		try {
			if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();			
			loadingDialog = new Dialog(activeStudio, R.style.dialog_style);
			loadingDialog.setContentView(R.layout.loading_dialog);
			loadingDialog.setCancelable(false);
			loadingDialog.show();	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Closes whichever loading dialog is current; a call with none showing does nothing.
	 */
	public void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	
	/**
	 * One entry of an item bar: index is the position, used as the look index and for
	 * preselection; label is derived from the file name or is Color for swatches; colorValue is
	 * used only for swatches; filePath points at the asset; locked marks looks behind the share
	 * lock; bitmap is the icon, null for swatches.
	 */
	class BarItem {
		public int index;
		public int colorValue;
		public String label;
		public boolean locked;
		public String filePath;		
		public Bitmap bitmap;
	}
	
}
