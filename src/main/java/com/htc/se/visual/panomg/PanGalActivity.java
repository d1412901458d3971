/*
 * Runs a panorama gallery with two faces: a paged single-image view (CardFrontFragment) and a
 * selectable grid (CardBackFragment), swapped by flipCard through a fragment back-stack
 * transaction with a card-flip animation. A top option bar routes every tap through onClick, which
 * opens the share or more menu in a shared panel, starts the editor, calibration or a share
 * chooser, or opens the delete, feedback or about dialogs. The field mShowingGrid decides whether
 * an action uses the grid adapter's selected paths or the pager's current item from the
 * ApplicationData list. Each action is reported twice: to a BDILogger Tracker obtained in onStart
 * and to the application's analytics tracker through setupScreen and setupEvent. mTracker is only
 * assigned in onStart, so anything that sends to it must run after the first onStart.
 */
package com.htc.se.visual.panomg;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.htc.se.visual.panomg.editor.PanEditorActivity;
import com.htc.se.visual.panomg.gallery.ApplicationData;
import com.htc.se.visual.panomg.gallery.Constants;
import com.htc.se.visual.panomg.gallery.PanDeleteImageTask;
import com.htc.se.visual.panomg.gallery.PanGalleryAdapter;
import com.htc.se.visual.panomg.gallery.PanGalleryLoader;
import com.htc.se.visual.panomg.gallery.PanGridAdapter;
import com.htc.se.visual.panomg.gallery.PanImgObject;
import com.htc.studio.calibrationlib.CalibrationActivity;
import com.htc.studio.software.BDILogger.BDILog;
import com.htc.studio.software.BDILogger.BDILogBuilder;
import com.htc.studio.software.BDILogger.BDILogger;
import com.htc.studio.software.BDILogger.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements OnBackStackChangedListener so the grid/single flag follows the fragment back stack,
 * and OnClickListener so one onClick handles every button and menu row registered in initializeUI.
 */
public class PanGalActivity extends Activity implements
        FragmentManager.OnBackStackChangedListener, View.OnClickListener {
    /**
     * Both are assigned by getBDILoggerInstance from onStart and stay null until then.
     */
    private BDILogger mLogger;
    private Tracker mTracker;
    /**
     * True while the grid face is on screen. It is set by flipCard, recomputed from the back-stack
     * count in onBackStackChanged, and saved and restored under "view_state".
     */
    private boolean mShowingGrid;
    private ImageButton mMoreBtn = null;
    private ImageButton mGalleryBtn;
    private ImageButton mEditBtn;
    private ImageButton mShareBtn;
    private ImageButton mCameraBtn;
    private ImageButton mDeleteBtn;
    /**
     * Starts as a detached inflation from initializeUI and is replaced by the view that
     * CardBackFragment builds, so getPanGridViewLayout returns the id of whichever layout was
     * assigned last.
     */
    private LinearLayout mPanGridViewLayout = null;

    public static final String SELECTED_LIST = "selected_list";
    /**
     * One container that holds either mShareMenuWidget or mMoreMenuWidget, never both; its isShown
     * state tells the toggle methods whether a menu is open.
     */
    private LinearLayout mShareLayout = null;

    /**
     * Null until CardFrontFragment creates its view; getSingleImageLayout dereferences it.
     */
    private LinearLayout mSingleViewLayout = null;
    private ViewPager mViewPager;
    private EditText mEmailId;
    /**
     * Re-read from ApplicationData before each use. showDeleteDialog loads it and the delete
     * branch of onClick then reads its size.
     */
    private ArrayList<PanImgObject> mPanImgObj;
    private GridView mPanImageGrid;
    private LinearLayout mOptionLayout;
    private RelativeLayout mOptionMenuWidget;
    private LinearLayout mShareMenuWidget;
    private LinearLayout mMoreMenuWidget;
    private ImageButton mGuideBtn;
    private TextView mRecommend;
    private TextView mShareTxt;
    private TextView mGuideTxtOn;
    private TextView mGuideTxtOff;
    private TextView mCamCalib;
    private TextView mAbout;
    private TextView mFeedback;
    private TextView mGuideMode;
    /**
     * Star views of the feedback dialog's rows, rebuilt by initRatingStars for each new dialog.
     */
    private ImageView[] mQualityStar;
    private ImageView[] mRecommStar;
    /**
     * Ratings range from 0 to Constants.FIVE_STARS; 0 means the row has no stars chosen.
     */
    private int mCaptureRating;
    private int mQualityRating;
    private int mRecommRating;
    private EditText mComments;
    /**
     * Preferences file "guide_mode"; the flag under KEY_GUIDE_STATE is true when the guide is
     * switched off.
     */
    private SharedPreferences mGuidePref;
    private PanDeleteImageTask panDeleteImageTask;
    /**
     * Created with the activity, so its posts run on the main thread.
     */
    private Handler mHandler = new Handler();
    private TextView empty_album;
    private PanGalleryAdapter mPanGalleryViewAdapter;
    private PanGridAdapter mPanGridAdapter;
    private Dialog feedbackDialog;
    private Dialog aboutDialog;
    private Dialog deleteDialog;
    /**
     * Loaded from the asset font in initializeUI and applied only when the default locale's
     * country is not TW, CN or HK.
     */
    private Typeface big5FountTf;
    /**
     * Row of the last tapped star, one of the Constants.RATE_* values; it indexes the three-slot
     * selection array in FeedBackClickListener.
     */
    private int mRatingRow;
    /**
     * Last star that set a rating. It is shared by all three rows and by every listener, so
     * re-tapping this exact star is what clears its row.
     */
    private ImageView mPrevSelStar;
    private ImageView[] mCaptureStar;
    /**
     * Category, action and label strings for the analytics hits sent by setupEvent and
     * setupScreen.
     */
    private static final String action_top_bar = "First Menu";
    private static final String action_camera_button = "Camera Button";
    private static final String action_edit_button = "Edit Button";
    private static final String action_more_button = "More Button";
    private static final String action_gallery_button = "Gallery Button";
    private static final String action_share_button = "Share Button";
    private static final String action_delete_button = "Delete Button";
    private static final String action_click = "Click";
    private static final String action_recommend_button = "Recommend Button";
    private static final String action_about_button = "About Button";
    private static final String action_share_menu_view = "Share Menu";
    private static final String action_more_menu_view = "More Menu";
    private static final String action_about_dialog_view = "About Dialog";
    private static final String action_feedback_dialog_view = "Feedback Dialog";

    /**
     * Preference key of the stored guide flag; the stored value is the inverse of
     * Constants.GUIDE_STATUS.
     */
    private static final String KEY_GUIDE_STATE = "guide_state";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the content view must exist before initializeUI looks up views, and both
        // adapters must exist before the loader that fills them starts.
        super.onCreate(savedInstanceState);

        // Hides the status bar for the whole activity window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.pangallery_activity);

        initializeUI();

        mPanGridAdapter = new PanGridAdapter(this);
        // The notifications here only refresh empty adapters; the data arrives later from
        // PanGalleryLoader.
        mPanGridAdapter.notifyDataSetChanged();

        mPanGalleryViewAdapter = new PanGalleryAdapter(this);
        mPanGalleryViewAdapter.notifyDataSetChanged();

        /* asynchronously load data */
        new PanGalleryLoader(mPanGalleryViewAdapter, mPanGridAdapter, this)
                .execute();

        // Registered before the first transaction, so every later push or pop of the grid face
        // updates mShowingGrid.
        getFragmentManager().addOnBackStackChangedListener(this);
        // After a re-creation the fragment manager restores the fragments it held, so the front
        // face is added only on a fresh start to avoid stacking a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.singeview_layout, new CardFrontFragment())
                    .commit();
        }
    }

    /**
     * Public so other gallery classes can call it when the list is empty; only edit, share and
     * delete are disabled, while camera, gallery and more keep working.
     */
    public void showEmptyMsg() {
        empty_album.setVisibility(View.VISIBLE);
        setDisabled(mEditBtn);
        setDisabled(mShareBtn);
        setDisabled(mDeleteBtn);
    }

    /**
     * Reverses showEmptyMsg by hiding the label and restoring the normal icons and clickability of
     * edit, share and delete.
     */
    public void removeEmptyMsg() {
        empty_album.setVisibility(View.GONE);
        setEnabled(mEditBtn);
        setEnabled(mShareBtn);
        setEnabled(mDeleteBtn);
    }

    /**
     * The three menu layouts are inflated without a parent. Only the option bar is attached here;
     * the share and more menus stay detached until showShareOption or showMenuOption adds one to
     * mShareLayout. Every row and button, including the text labels, is given this activity as
     * click listener so onClick can dispatch by view id.
     */
    private void initializeUI() {
        /* initialize the gallery menu items */
        big5FountTf = Typeface.createFromAsset(getAssets(),
                "fonts/kozuka_gothic_pro_h.otf");
        empty_album = (TextView) findViewById(R.id.empyt_album);
        mShareLayout = (LinearLayout) findViewById(R.id.share_layout);
        mOptionLayout = (LinearLayout) findViewById(R.id.option_layout);
        // Placeholder only; CardBackFragment.onCreateView overwrites this field with the grid it
        // inflates.
        mPanGridViewLayout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.fragment_card_back, null);
        mOptionMenuWidget = (RelativeLayout) LayoutInflater.from(this)
                .inflate(R.layout.option_menu_layout, null);
        mMoreMenuWidget = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.more_menu_layout, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Clears whatever the layout file put in the bar so the inflated option menu is its only
        // child.
        mOptionLayout.removeAllViews();
        mOptionLayout.addView(mOptionMenuWidget, params);
        mShareMenuWidget = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.share_menu_layout, null);
        mMoreBtn = (ImageButton) mOptionMenuWidget.findViewById(R.id.more_btn);
        mMoreBtn.setOnClickListener(this);
        mGalleryBtn = (ImageButton) mOptionMenuWidget
                .findViewById(R.id.gallery_btn);
        mGalleryBtn.setOnClickListener(this);
        mEditBtn = (ImageButton) mOptionMenuWidget.findViewById(R.id.edit_btn);
        mEditBtn.setOnClickListener(this);
        mShareBtn = (ImageButton) mOptionMenuWidget
                .findViewById(R.id.share_btn);
        mShareBtn.setOnClickListener(this);
        mDeleteBtn = (ImageButton) mOptionMenuWidget
                .findViewById(R.id.delete_btn);
        mDeleteBtn.setOnClickListener(this);
        mCameraBtn = (ImageButton) mOptionMenuWidget
                .findViewById(R.id.camera_btn);
        mCameraBtn.setOnClickListener(this);
        mMoreMenuWidget.findViewById(R.id.guide_layout).setOnClickListener(
                this);
        mGuideBtn = (ImageButton) mMoreMenuWidget
                .findViewById(R.id.guide_btn);
        mGuideBtn.setOnClickListener(this);
        mMoreMenuWidget.findViewById(R.id.calibration_btn).setOnClickListener(
                this);
        mMoreMenuWidget.findViewById(R.id.about_btn).setOnClickListener(this);
        mMoreMenuWidget.findViewById(R.id.feedback_btn).setOnClickListener(
                this);
        mMoreMenuWidget.findViewById(R.id.calibration_layout)
                .setOnClickListener(this);
        mMoreMenuWidget.findViewById(R.id.about_layout).setOnClickListener(
                this);
        mMoreMenuWidget.findViewById(R.id.feedback_layout).setOnClickListener(
                this);
        mShareMenuWidget.findViewById(R.id.share_picture).setOnClickListener(
                this);
        mShareMenuWidget.findViewById(R.id.recommend)
                .setOnClickListener(this);
        mShareTxt = (TextView) mShareMenuWidget
                .findViewById(R.id.share_pic_text);
        mShareTxt.setOnClickListener(this);
        mGuideTxtOn = (TextView) mMoreMenuWidget
                .findViewById(R.id.guide_on_txt);
        mGuideTxtOn.setOnClickListener(this);
        mGuideTxtOff = (TextView) mMoreMenuWidget
                .findViewById(R.id.guide_off_txt);
        mGuideTxtOff.setOnClickListener(this);
        mCamCalib = (TextView) mMoreMenuWidget.findViewById(R.id.cam_calib_txt);
        mAbout = (TextView) mMoreMenuWidget.findViewById(R.id.about_txtv);
        mFeedback = (TextView) mMoreMenuWidget.findViewById(R.id.feedback_txtv);
        mGuideMode = (TextView) mMoreMenuWidget.findViewById(R.id.guide_txtv);
        mRecommend = (TextView) mShareMenuWidget
                .findViewById(R.id.recommend_text);
        mRecommend.setOnClickListener(this);

        // Taps on the image area reach the default branch of onClick, which closes any open menu.
        LinearLayout sv_layout = (LinearLayout) findViewById(R.id.singeview_layout);
        sv_layout.setOnClickListener(this);

        mGuidePref = getSharedPreferences("guide_mode", MODE_PRIVATE);

        // Same as the image area: a tap on the bar itself closes open menus.
        mOptionLayout.setOnClickListener(this);

        // Must run last, after every text view it styles has been looked up.
        setFonts();

    }

    /**
     * Chooses styling by the default locale's country, not its language. For "US" the eight labels
     * get the custom typeface; for "TW", "CN" or "HK" they keep the system font and the paint
     * draws fake bold. A Chinese locale without a country code therefore also gets the custom
     * typeface.
     */
    private void setFonts() {
        if (!Locale.getDefault().getCountry().equals("TW")
                && !Locale.getDefault().getCountry().equals("CN")
                && !Locale.getDefault().getCountry().equals("HK")) {

            mShareTxt.setTypeface(big5FountTf);
            mRecommend.setTypeface(big5FountTf);
            mGuideTxtOff.setTypeface(big5FountTf);
            mGuideTxtOn.setTypeface(big5FountTf);
            mCamCalib.setTypeface(big5FountTf);
            mAbout.setTypeface(big5FountTf);
            mFeedback.setTypeface(big5FountTf);
            mGuideMode.setTypeface(big5FountTf);
        } else {
            TextPaint tp_mShareTxt = mShareTxt.getPaint();
            TextPaint tp_mRecommend = mRecommend.getPaint();
            TextPaint tp_mGuideTxtOff = mGuideTxtOff.getPaint();
            TextPaint tp_mGuideTxtOn = mGuideTxtOn.getPaint();
            TextPaint tp_mCamCalib = mCamCalib.getPaint();
            TextPaint tp_mAbout = mAbout.getPaint();
            TextPaint tp_mFeedback = mFeedback.getPaint();
            TextPaint tp_mGuideMode = mGuideMode.getPaint();

            tp_mShareTxt.setFakeBoldText(true);
            tp_mRecommend.setFakeBoldText(true);
            tp_mGuideTxtOff.setFakeBoldText(true);
            tp_mGuideTxtOn.setFakeBoldText(true);
            tp_mCamCalib.setFakeBoldText(true);
            tp_mAbout.setFakeBoldText(true);
            tp_mFeedback.setFakeBoldText(true);
            tp_mGuideMode.setFakeBoldText(true);
        }
    }

    /**
     * Does nothing when the ApplicationData list is empty. Otherwise it builds the confirmation
     * dialog and logs a "delete" event before the user answers, counting the grid's selected
     * paths, or Constants.ONE_ITEM when the pager is showing.
     */
    private void showDeleteDialog() {
        mPanImgObj = ApplicationData.getInstance().getPanImgList();
        if (mPanImgObj.size() != 0) {
            deleteDialog = new Dialog(PanGalActivity.this,
                    R.style.CustomDialogStyle);
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            deleteDialog.setContentView(R.layout.delete_dialog);

            ImageButton deleteYes = (ImageButton) deleteDialog
                    .findViewById(R.id.deletebtn_yes);
            ImageButton deleteNo = (ImageButton) deleteDialog
                    .findViewById(R.id.deletebtn_no);

            // Same country test as setFonts, applied to the dialog's confirmation text.
            if (!Locale.getDefault().getCountry().equals("TW")
                    && !Locale.getDefault().getCountry().equals("CN")
                    && !Locale.getDefault().getCountry().equals("HK")) {
                TextView tv_delete_confm_txt = (TextView) deleteDialog
                        .findViewById(R.id.delete_confm_txt);
                tv_delete_confm_txt.setTypeface(big5FountTf);
            } else {
                TextView tv_delete_confm_txt = (TextView) deleteDialog
                        .findViewById(R.id.delete_confm_txt);
                TextPaint tp_delete_confm_txt = tv_delete_confm_txt.getPaint();

                tp_delete_confm_txt.setFakeBoldText(true);
            }

            // onClick sets the pressed delete icon once this dialog is up, so a cancel by back key
            // or outside touch must put back the normal icon.
            deleteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mDeleteBtn.setBackgroundResource(R.drawable.delete_normal);
                    mDeleteBtn
                            .setContentDescription("delete_normal");
                }
            });

            BDILog deleteLog;
            final PanGalActivity activity = this;
            // Final so the button listeners below can log the same count the dialog was opened
            // with.
            final long totalfile;

            // The grid branch reads element 0 of the selection, so it expects at least one
            // selected path there.
            if (mShowingGrid) {
                totalfile = mPanGridAdapter.getSelectedImageList().size();
                String filePath = mPanGridAdapter.getSelectedImageList().get(0);
                // The folder is everything before the last '/', so "/sdcard/Pano/a.jpg" is logged
                // as "/sdcard/Pano".
                String directory = filePath.substring(0, filePath.lastIndexOf("/"));

                deleteLog = BDILogBuilder
                        .createEvent("gallery_button", "click",
                                "delete",
                                totalfile)
                        .addData(directory, null, null, null, null)
                        .build();
            } else {
                totalfile = Constants.ONE_ITEM;
                int pos = mViewPager.getCurrentItem();
                String filePath = mPanImgObj.get(pos).mFilePath;
                String directory = filePath.substring(0, filePath.lastIndexOf("/"));
                deleteLog = BDILogBuilder
                        .createEvent("preview_button", "click",
                                "delete", totalfile)
                        .addData(directory, null, null, null, null)
                        .build();
            }
            mTracker.send(deleteLog);
            // Confirm deletes, dismisses, then re-reads the list: if pictures remain, the delete
            // icon returns to normal; if the list is now empty, the button is disabled so no
            // further delete can be started.
            deleteYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupEvent(activity, "Dialog", "Click", "Delete Yes");

                    deleteSelectedItemFromList();
                    deleteDialog.dismiss();

                    mPanImgObj = ApplicationData.getInstance().getPanImgList();
                    if (mPanImgObj != null && mPanImgObj.size() > 0) {
                        mDeleteBtn.setBackgroundResource(R.drawable.delete_normal);
                        mDeleteBtn.setContentDescription("delete_normal");
                    } else {
                        setDisabled(mDeleteBtn);
                    }
                }
            });

            // Cancel re-derives the folder from the current selection or page and logs
            // "delete_cancel" with the count captured when the dialog opened, then restores the
            // normal icon just as the cancel listener does.
            deleteNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupEvent(activity, "Dialog", "Click", "Delete No");

                    String filePath;
                    if (mShowingGrid) {
                        filePath = mPanGridAdapter.getSelectedImageList().get(0);
                    } else {
                        ArrayList<PanImgObject> list = ApplicationData.getInstance().getPanImgList();
                        int position = mViewPager.getCurrentItem();
                        filePath = list.get(position).mFilePath;
                    }
                    String delFolder = filePath.substring(0, filePath.lastIndexOf("/"));
                    BDILog deleteCancelLog = BDILogBuilder.createEvent("preview_button",
                            "click", "delete_cancel", totalfile)
                            .addData(delFolder, null, null, null, null)
                            .build();

                    mTracker.send(deleteCancelLog);
                    deleteDialog.dismiss();
                    mDeleteBtn.setBackgroundResource(R.drawable.delete_normal);
                    mDeleteBtn.setContentDescription("delete_normal");
                }
            });

            deleteDialog.show();
        }

    }

    /**
     * Ratings start at 0 every time the dialog opens. The Cancel button resets them, dismisses
     * without sending the feedback and logs the cancel.
     */
    private void showFeedBackDialog() {
        // Reports the dialog as a screen view before it is built.
        setupScreen(this, action_feedback_dialog_view);

        feedbackDialog = new Dialog(PanGalActivity.this,
                R.style.CustomDialogStyle);
        feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        feedbackDialog.setContentView(R.layout.feedback_rating_layout);

        // Resets the three ratings to 0 and binds the new dialog's fifteen stars, each to its own
        // listener.
        initRatingStars(feedbackDialog);

        ImageButton btyes = (ImageButton) feedbackDialog
                .findViewById(R.id.feedbackbtn_yes);
        ImageButton btno = (ImageButton) feedbackDialog
                .findViewById(R.id.feedbackbtn_no);

        // Kept in fields because sendFeedback reads both texts after the dialog's button is
        // pressed.
        mEmailId = (EditText) feedbackDialog.findViewById(R.id.feedbackemail);
        mComments = (EditText) feedbackDialog
                .findViewById(R.id.feedbackcomment);

        // Must follow the lookups above, since it styles mEmailId and mComments.
        setRatingLayoutFonts(feedbackDialog);

        final PanGalActivity activity = this;
        // Finish accepts either of two forms. A non-empty email must match the address pattern,
        // and the ratings are not checked at all. An empty email instead requires all three rows
        // rated. Example: email empty with ratings 3, 0, 5 shows the invalid-vote toast and keeps
        // the dialog open; email "abc" shows the invalid-mail toast whatever the ratings are.
        btyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEmailId.getText().length() != 0) {
                    if (isValidEmail(mEmailId.getText())) {
                        setupEvent(activity, "Dialog", "Click", "Feedback Finish");

                        sendFeedback();
                        feedbackDialog.dismiss();
                    } else {
                        Toast.makeText(PanGalActivity.this,
                                R.string.feedback_invalid_mail, Toast.LENGTH_SHORT).show();

                        setupEvent(activity, "Dialog", "Show Message", "Invalid Mail");
                    }
                } else if (mCaptureRating != 0 && mQualityRating != 0
                        && mRecommRating != 0) {
                    setupEvent(activity, "Dialog", "Click", "Feedback Finish");

                    sendFeedback();
                    feedbackDialog.dismiss();
                } else {
                    Toast.makeText(PanGalActivity.this,
                            R.string.feedback_invalid_vote, Toast.LENGTH_SHORT).show();

                    setupEvent(activity, "Dialog", "Show Message", "Invalid Vote");
                }
            }
        });

        // Cancel clears the ratings, so a stale rating cannot leak into a later send, and logs a
        // cancel event.
        btno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupEvent(activity, "Dialog", "Click", "Feedback Cancel");
                initRating();
                feedbackDialog.dismiss();

                BDILog cancelLog = BDILogBuilder
                        .createEvent("button", "click", "cancel", null
                        ).build();
                mTracker.send(cancelLog);
            }
        });

        feedbackDialog.show();

    }

    /**
     * getPackageInfo declares NameNotFoundException, which is passed on to the about branch of
     * onClick. The dialog is shown first and its views are filled in afterwards while it is
     * visible.
     */
    private void showAboutDialog() throws PackageManager.NameNotFoundException {
        setupScreen(this, action_about_dialog_view);

        aboutDialog = new Dialog(PanGalActivity.this, R.style.CustomDialogStyle);
        aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        aboutDialog.setContentView(R.layout.about_panomg);

        sendBDILogForAbout();
        aboutDialog.show();

        if (Locale.getDefault().getCountry() != null
                && !Locale.getDefault().getCountry().equals("TW")
                && !Locale.getDefault().getCountry().equals("HK")
                && !Locale.getDefault().getCountry().equals("CN")) {
        }

        // Reads this package's own versionName; the label reads "<about_version text> :
        // <versionName>".
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

        String str_version = getString(R.string.about_version);
        TextView about_Version = (TextView) aboutDialog.findViewById(R.id.about_version);
        about_Version.setText(str_version + " : " + pInfo.versionName);

        TextView about_txt = (TextView) aboutDialog.findViewById(R.id.feedbacktell_txt);
        // Turns web addresses in the about text into tappable links.
        Linkify.addLinks(about_txt, Linkify.WEB_URLS);

        Button btAboutTerms = (Button) aboutDialog.findViewById(R.id.btn_terms);
        Button btAboutPrivacy = (Button) aboutDialog.findViewById(R.id.btn_privacy);
        Button btAboutLegal = (Button) aboutDialog.findViewById(R.id.btn_legal);

        // Outside TW, CN and HK the five views get the custom typeface. Inside, the two text views
        // use fake bold and the three buttons get their string resources wrapped in a bold span,
        // which replaces any text the layout gave them.
        if (!Locale.getDefault().getCountry().equals("TW")
                && !Locale.getDefault().getCountry().equals("CN")
                && !Locale.getDefault().getCountry().equals("HK")) {

            TextView tv_about_version = (TextView) aboutDialog
                    .findViewById(R.id.about_version);
            tv_about_version.setTypeface(big5FountTf);

            TextView about_txtv_terms = (TextView) aboutDialog
                    .findViewById(R.id.feedbacktell_txt);
            about_txtv_terms.setTypeface(big5FountTf);

            Button tv_about_terms = (Button) aboutDialog
                    .findViewById(R.id.btn_terms);
            tv_about_terms.setTypeface(big5FountTf);

            Button tv_about_privacy = (Button) aboutDialog
                    .findViewById(R.id.btn_privacy);
            tv_about_privacy.setTypeface(big5FountTf);

            Button tv_about_legal = (Button) aboutDialog
                    .findViewById(R.id.btn_legal);
            tv_about_legal.setTypeface(big5FountTf);

        } else {
            TextPaint paint_version = about_Version.getPaint();
            paint_version.setFakeBoldText(true);

            TextPaint paint_text = about_txt.getPaint();
            paint_text.setFakeBoldText(true);

            // The span covers the whole string, from 0 to its length, with no flags.
            SpannableString sS_terms = new SpannableString(getString(R.string.about_terms));
            sS_terms.setSpan(new StyleSpan(Typeface.BOLD), 0, sS_terms.length(), 0);
            btAboutTerms.setText(sS_terms);

            SpannableString sS_privacy = new SpannableString(getString(R.string.about_privacy));
            sS_privacy.setSpan(new StyleSpan(Typeface.BOLD), 0, sS_privacy.length(), 0);
            btAboutPrivacy.setText(sS_privacy);

            SpannableString sS_legal = new SpannableString(getString(R.string.about_legal));
            sS_legal.setSpan(new StyleSpan(Typeface.BOLD), 0, sS_legal.length(), 0);
            btAboutLegal.setText(sS_legal);

        }
        // Runs after both branches, so all three buttons are white in every locale.
        btAboutTerms.setTextColor(Color.WHITE);
        btAboutPrivacy.setTextColor(Color.WHITE);
        btAboutLegal.setTextColor(Color.WHITE);
    }

    /**
     * Logs the "about" click to the BDILogger tracker, so mTracker must already be set.
     */
    private void sendBDILogForAbout() {
        BDILog aboutLog = BDILogBuilder.createEvent("button", "click", "about", null)
                .build();
        mTracker.send(aboutLog);
    }

    @Override
    protected void onStop() {
        // Paired with activityStart in onStart.
        super.onStop();
        // Stop analytics tracking
        mTracker.activityStop(this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a re-created activity knows the grid face was on the back stack.
        outState.putBoolean("view_state", mShowingGrid);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to false when the key is absent. This callback runs after onStart, whose own
        // grid check still sees the fresh false value, so the menu items are hidden here instead.
        mShowingGrid = savedInstanceState.getBoolean("view_state",
                false);
        if (mShowingGrid)
            hideAllMenuItems();

    }

    @Override
    public void onBackPressed() {
        // Back works in three levels. An open share or more menu is closed first. Otherwise an
        // active grid selection is cleared and the grid redrawn. Only then does the default back
        // run, which pops the grid face if it is on the back stack or else finishes the activity,
        // and a "capture" event is logged in either case.
        if (mShareMenuWidget.isShown() || mMoreMenuWidget.isShown()) {
            closeOptions();
        } else if (mPanGridAdapter.getSelectedFlag()) {
            // Leaves selection mode in the grid adapter; the menu items are hidden again because
            // the grid face does not use them.
            mPanGridAdapter.updateImageList();
            mPanGridAdapter.notifyDataSetChanged();
            hideAllMenuItems();
        } else {
            super.onBackPressed();
            BDILog backToCaptureLog = BDILogBuilder
                    .createEvent("preview_button", "click",
                            "capture",
                            null).build();
            mTracker.send(backToCaptureLog);
        }
    }

    /**
     * Ratings are sent as decimal strings, for example "4". Comments and email are sent as typed
     * and may be empty.
     */
    private void sendFeedback() {
        BDILog feedbackLog = BDILogBuilder
                .createEvent("feedback", "send", null, null)
                .addAttribute("capture_rating", Integer.toString(mCaptureRating))
                .addAttribute("quality_rating", Integer.toString(mQualityRating))
                .addAttribute("recommend_rating", Integer.toString(mRecommRating))
                .addAttribute("feedback_comments", mComments.getText().toString())
                .addAttribute("user_email", mEmailId.getText().toString())
                .build();
        mTracker.send(feedbackLog);
    }

    /**
     * Uses the same country test as setFonts; it reads mEmailId and mComments, so those must be
     * assigned before it is called.
     */
    private void setRatingLayoutFonts(Dialog feedbackDialog) {
        if (!Locale.getDefault().getCountry().equals("TW")
                && !Locale.getDefault().getCountry().equals("CN")
                && !Locale.getDefault().getCountry().equals("HK")) {
            mEmailId.setTypeface(big5FountTf);
            mComments.setTypeface(big5FountTf);
            TextView tv_feelbacktell_txt = (TextView) feedbackDialog
                    .findViewById(R.id.feedbacktell_txt);
            tv_feelbacktell_txt.setTypeface(big5FountTf);

            TextView tv_feedbackcapture_txt = (TextView) feedbackDialog
                    .findViewById(R.id.feedbackcapture_txt);
            tv_feedbackcapture_txt.setTypeface(big5FountTf);

            TextView tv_feedbackquality_txt = (TextView) feedbackDialog
                    .findViewById(R.id.feedbackquality_txt);
            tv_feedbackquality_txt.setTypeface(big5FountTf);

            TextView tv_feedrecommend_txt = (TextView) feedbackDialog
                    .findViewById(R.id.feedrecommend_txt);
            tv_feedrecommend_txt.setTypeface(big5FountTf);

            TextView tv_feedcomment_txt = (TextView) feedbackDialog
                    .findViewById(R.id.feedcomment_txt);
            tv_feedcomment_txt.setTypeface(big5FountTf);

            TextView tv_feedemail_txt = (TextView) feedbackDialog
                    .findViewById(R.id.feedemail_txt);
            tv_feedemail_txt.setTypeface(big5FountTf);

            TextView tv_feedsend_txt = (TextView) feedbackDialog
                    .findViewById(R.id.feedsend_txt);
            tv_feedsend_txt.setTypeface(big5FountTf);
        } else {
            TextView tv_feelbacktell_txt = (TextView) feedbackDialog
                    .findViewById(R.id.feedbacktell_txt);
            TextView tv_feedbackcapture_txt = (TextView) feedbackDialog
                    .findViewById(R.id.feedbackcapture_txt);
            TextView tv_feedbackquality_txt = (TextView) feedbackDialog
                    .findViewById(R.id.feedbackquality_txt);
            TextView tv_feedrecommend_txt = (TextView) feedbackDialog
                    .findViewById(R.id.feedrecommend_txt);
            TextView tv_feedcomment_txt = (TextView) feedbackDialog
                    .findViewById(R.id.feedcomment_txt);
            TextView tv_feedemail_txt = (TextView) feedbackDialog
                    .findViewById(R.id.feedemail_txt);
            TextView tv_feedsend_txt = (TextView) feedbackDialog
                    .findViewById(R.id.feedsend_txt);

            TextPaint tp_feedbacktell_txt = tv_feelbacktell_txt.getPaint();
            TextPaint tp_feedbackcapture_txt = tv_feedbackcapture_txt.getPaint();
            TextPaint tp_feedbackquality_txt = tv_feedbackquality_txt.getPaint();
            TextPaint tp_feedrecommend_txt = tv_feedrecommend_txt.getPaint();
            TextPaint tp_feedcomment_txt = tv_feedcomment_txt.getPaint();
            TextPaint tp_feedemail_txt = tv_feedemail_txt.getPaint();
            TextPaint tp_feedsend_txt = tv_feedsend_txt.getPaint();

            tp_feedbacktell_txt.setFakeBoldText(true);
            tp_feedbackcapture_txt.setFakeBoldText(true);
            tp_feedbackquality_txt.setFakeBoldText(true);
            tp_feedrecommend_txt.setFakeBoldText(true);
            tp_feedcomment_txt.setFakeBoldText(true);
            tp_feedemail_txt.setFakeBoldText(true);
            tp_feedsend_txt.setFakeBoldText(true);
        }

    }

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(
                    target).matches();
        }
    }

    /**
     * One instance is created per star, so each star has its own three-slot selection array. The
     * rating fields, mRatingRow and mPrevSelStar are shared through the activity. Tapping the same
     * star that last set a rating clears that row; any other tap sets it.
     */
    public class FeedBackClickListener implements View.OnClickListener {
        private int starIndex;
        /**
         * Indexed by mRatingRow, so the Constants.RATE_* values must lie in 0..2.
         */
        private boolean[] mRatingSelection = new boolean[3];

        /**
         * The context argument is not kept.
         */
        public FeedBackClickListener(Context ctx) {
        }

        void setRatingSelection(int rowIndex, boolean state) {
            mRatingSelection[rowIndex] = state;
        }

        boolean getRatingSelection(int rowIndex) {
            return mRatingSelection[rowIndex];
        }

        @Override
        public void onClick(View target) {
            // Each star's tag is read as its 0-based position in its row; the rating becomes that
            // position plus one.
            starIndex = Integer.parseInt(target.getTag().toString());
            switch (target.getId()) {
                case R.id.capturestar1:
                case R.id.capturestar2:
                case R.id.capturestar3:
                case R.id.capturestar4:
                case R.id.capturestar5:
                    mRatingRow = Constants.RATE_CAPTURE;
                    // Trace for a capture star tagged "2": on the first tap mPrevSelStar is null,
                    // so the else branch runs, the rating becomes 3 and stars 0 to 2 fill. Tapping
                    // it again matches mPrevSelStar with the flag false, so the row clears to 0
                    // and the flag turns true. A third tap skips the clear because the flag is
                    // true, and the rating is 3 again.
                    if (mPrevSelStar != null && mPrevSelStar.getId() == target.getId()
                            && getRatingSelection(mRatingRow) == false) {
                        unSelectStars(mCaptureStar);
                        mCaptureRating = 0;
                        setRatingSelection(mRatingRow, true);
                    } else {
                        mPrevSelStar = (ImageView) target;
                        setRatingSelection(mRatingRow, false);
                        mCaptureRating = (starIndex + 1);
                        setRating(starIndex, mCaptureStar);
                    }
                    break;
                case R.id.qualitystar1:
                case R.id.qualitystar2:
                case R.id.qualitystar3:
                case R.id.qualitystar4:
                case R.id.qualitystar5:
                    mRatingRow = Constants.RATE_QUALITY;
                    // Same toggle as the capture row, applied to the quality row and
                    // mQualityRating.
                    if (mPrevSelStar != null && mPrevSelStar.getId() == target.getId()
                            && getRatingSelection(mRatingRow) == false) {
                        unSelectStars(mQualityStar);
                        mQualityRating = 0;
                        setRatingSelection(mRatingRow, true);
                    } else {
                        mPrevSelStar = (ImageView) target;
                        setRatingSelection(mRatingRow, false);
                        mQualityRating = (starIndex + 1);
                        setRating(starIndex, mQualityStar);
                    }
                    break;
                case R.id.recommstar1:
                case R.id.recommstar2:
                case R.id.recommstar3:
                case R.id.recommstar4:
                case R.id.recommstar5:
                    mRatingRow = Constants.RATE_RECOMMEND;
                    // Same toggle again, applied to the recommendation row and mRecommRating.
                    if (mPrevSelStar != null && mPrevSelStar.getId() == target.getId()
                            && getRatingSelection(mRatingRow) == false) {
                        unSelectStars(mRecommStar);
                        mRecommRating = 0;
                        setRatingSelection(mRatingRow, true);
                    } else {
                        mPrevSelStar = (ImageView) target;
                        setRatingSelection(mRatingRow, false);

                        mRecommRating = (starIndex + 1);
                        setRating(starIndex, mRecommStar);
                    }
                    break;
            }
        }

        /**
         * Fills every star up to and including selectedIndex and empties the rest. For
         * selectedIndex 2 stars 0, 1 and 2 are filled and 3 and 4 are empty. The array must hold
         * at least Constants.FIVE_STARS views.
         */
        private void setRating(int selectedIndex, ImageView[] ratingItem) {
            for (int i = 0; i < Constants.FIVE_STARS; i++) {
                if (i <= selectedIndex) {
                    ratingItem[i].setImageResource(R.drawable.star_filled);
                    ratingItem[i].setContentDescription("star_filled");
                } else {
                    ratingItem[i].setImageResource(R.drawable.star_normal);
                    ratingItem[i].setContentDescription("star_normal");
                }
            }
        }

        /**
         * Empties every star of the row; the rating field is reset by the caller.
         */
        private void unSelectStars(ImageView[] ratingItem) {
            for (int i = 0; i < Constants.FIVE_STARS; i++) {
                ratingItem[i].setImageResource(R.drawable.star_normal);
                ratingItem[i].setContentDescription("star_normal");
            }
        }
    }

    /**
     * Only zeroes the numbers; the star images are reset because initRatingStars runs on a freshly
     * inflated dialog.
     */
    private void initRating() {
        mCaptureRating = 0;
        mQualityRating = 0;
        mRecommRating = 0;
    }

    /**
     * New arrays are built for every dialog so the listeners and setRating act on the views of the
     * dialog currently shown.
     */
    private void initRatingStars(Dialog feedbackDlg) {
        initRating();

        mCaptureStar = new ImageView[Constants.FIVE_STARS];
        mCaptureStar[0] = (ImageView) feedbackDlg
                .findViewById(R.id.capturestar1);
        mCaptureStar[0].setOnClickListener(new FeedBackClickListener(this));
        mCaptureStar[1] = (ImageView) feedbackDlg
                .findViewById(R.id.capturestar2);
        mCaptureStar[1].setOnClickListener(new FeedBackClickListener(this));
        mCaptureStar[2] = (ImageView) feedbackDlg
                .findViewById(R.id.capturestar3);
        mCaptureStar[2].setOnClickListener(new FeedBackClickListener(this));
        mCaptureStar[3] = (ImageView) feedbackDlg
                .findViewById(R.id.capturestar4);
        mCaptureStar[3].setOnClickListener(new FeedBackClickListener(this));
        mCaptureStar[4] = (ImageView) feedbackDlg
                .findViewById(R.id.capturestar5);
        mCaptureStar[4].setOnClickListener(new FeedBackClickListener(this));

        mQualityStar = new ImageView[Constants.FIVE_STARS];
        mQualityStar[0] = (ImageView) feedbackDlg
                .findViewById(R.id.qualitystar1);
        mQualityStar[0].setOnClickListener(new FeedBackClickListener(this));
        mQualityStar[1] = (ImageView) feedbackDlg
                .findViewById(R.id.qualitystar2);
        mQualityStar[1].setOnClickListener(new FeedBackClickListener(this));
        mQualityStar[2] = (ImageView) feedbackDlg
                .findViewById(R.id.qualitystar3);
        mQualityStar[2].setOnClickListener(new FeedBackClickListener(this));
        mQualityStar[3] = (ImageView) feedbackDlg
                .findViewById(R.id.qualitystar4);
        mQualityStar[3].setOnClickListener(new FeedBackClickListener(this));
        mQualityStar[4] = (ImageView) feedbackDlg
                .findViewById(R.id.qualitystar5);
        mQualityStar[4].setOnClickListener(new FeedBackClickListener(this));

        mRecommStar = new ImageView[Constants.FIVE_STARS];
        mRecommStar[0] = (ImageView) feedbackDlg
                .findViewById(R.id.recommstar1);
        mRecommStar[0].setOnClickListener(new FeedBackClickListener(this));
        mRecommStar[1] = (ImageView) feedbackDlg
                .findViewById(R.id.recommstar2);
        mRecommStar[1].setOnClickListener(new FeedBackClickListener(this));
        mRecommStar[2] = (ImageView) feedbackDlg
                .findViewById(R.id.recommstar3);
        mRecommStar[2].setOnClickListener(new FeedBackClickListener(this));
        mRecommStar[3] = (ImageView) feedbackDlg
                .findViewById(R.id.recommstar4);
        mRecommStar[3].setOnClickListener(new FeedBackClickListener(this));
        mRecommStar[4] = (ImageView) feedbackDlg
                .findViewById(R.id.recommstar5);
        mRecommStar[4].setOnClickListener(new FeedBackClickListener(this));

    }

    /**
     * Perform delete operation.
     */
    private void deleteSelectedItemFromList() {
        // In the grid, the selected paths, adapter and tracker go to PanDeleteImageTask, which
        // does the deleting. On the pager the current picture is deleted here together with its
        // ".pp" and ".log" side files.
        if (mShowingGrid) {
            ArrayList<String> selectedList = mPanGridAdapter
                    .getSelectedImageList();
            panDeleteImageTask = new PanDeleteImageTask(selectedList,
                    mPanGridAdapter, this, mTracker);
            panDeleteImageTask.execute();
        } else {
            int pos = mViewPager.getCurrentItem();
            mPanImgObj = ApplicationData.getInstance().getPanImgList();
            String filePath = mPanImgObj.get(pos).mFilePath;
            File file = new File(filePath);
            // The side files share the picture's name with the extension swapped, so
            // "/x/pano1.jpg" gives "/x/pano1.pp" and "/x/pano1.log". The path must contain a '.',
            // because a lastIndexOf of -1 would make substring throw.
            String basePath = filePath.substring(0, filePath.lastIndexOf("."));
            File ppFile = new File(basePath + ".pp");
            File logFile = new File(basePath + ".log");

            // A picture that stays on disk keeps its side files and its page.
            if (file.exists() && !file.delete())
                return;
            // Side files are removed only after the picture is gone or was already missing; their
            // own delete results are not checked.
            if (ppFile.exists())
                ppFile.delete();
            if (logFile.exists())
                logFile.delete();

            // The page is removed from the list ApplicationData returned, and the pager's adapter
            // is told afterwards so it re-reads the shortened list.
            mPanImgObj.remove(pos);
            mViewPager.getAdapter().notifyDataSetChanged();
            // Broadcasts are sent for all three paths, including side files that may never have
            // existed.
            sendMediaUpdate(file);
            sendMediaUpdate(ppFile);
            sendMediaUpdate(logFile);

            // Logs "delete_confirm" with a count of one item and the picture's folder.
            String directory = filePath.substring(0, filePath.lastIndexOf("/"));
            BDILog deleteConfirmLog = BDILogBuilder.createEvent(
                    "preview_button",
                    "click", "delete_confirm", Long.valueOf(Constants.ONE_ITEM))
                    .addData(directory, null, null, null, null)
                    .build();
            mTracker.send(deleteConfirmLog);
        }
    }

    private void sendMediaUpdate(File file) {
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        this.getApplicationContext().sendBroadcast(mediaScanIntent);
    }

    /**
     * Public entry used by other classes; it toggles between the two faces exactly as the gallery
     * button does.
     */
    public void launchGallery() {
        flipCard();
    }

    /**
     * From the grid it pops the back stack to return to the single view. Otherwise it replaces the
     * single view with CardBackFragment and adds the transaction to the back stack, so the back
     * key or a later pop can reverse it. The four animators are the enter, exit, pop-enter and
     * pop-exit flips.
     */
    private void flipCard() {
        if (mShowingGrid) {
            getFragmentManager().popBackStack();
            // Set at once; onBackStackChanged recomputes the same value when the pop completes.
            mShowingGrid = false;
        } else {
            mShowingGrid = true;
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.animator.card_flip_right_in,
                            R.animator.card_flip_right_out,
                            R.animator.card_flip_left_in,
                            R.animator.card_flip_left_out)
                    .replace(R.id.singeview_layout, new CardBackFragment())
                    .addToBackStack(null).commit();

            // Closes any open share or more menu so it does not stay over the grid.
            closeOptions();

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                }
            });

        }
    }

    /**
     * Finishes this activity; no camera is started from here.
     */
    private void launchCamera() {
        finish();
    }

    /**
     * Only reachable from the single view, because hideAllMenuItems removes the edit button in
     * grid mode. The editor receives both the page index and the file path of the current picture.
     */
    private void launchEditor() {
        int position = mViewPager.getCurrentItem();
        Intent intent = new Intent(PanGalActivity.this, PanEditorActivity.class);
        intent.putExtra("pan_edit_img_pos", position);

        int pos = mViewPager.getCurrentItem();
        mPanImgObj = ApplicationData.getInstance().getPanImgList();
        String filePath = mPanImgObj.get(pos).mFilePath;
        intent.putExtra("img_path", filePath);
        startActivity(intent);
    }

    /**
     * The event category tells whether capture was chosen from the grid or the single view.
     */
    private void sendLogForCapture() {
        if (mShowingGrid) {
            BDILog cameraLog = BDILogBuilder.createEvent("gallery_button",
                    "click", "capture", null).build();
            mTracker.send(cameraLog);
        } else {
            BDILog cameraLog = BDILogBuilder.createEvent("preview_button",
                    "click", "capture", null).build();
            mTracker.send(cameraLog);
        }
    }

    /**
     * In the grid, more than one selected path gives a multi-file share, exactly one gives a
     * single share, and no selection starts nothing; the grid is refreshed in every case. On the
     * pager the current picture is shared and the share button is re-enabled.
     */
    private void shareOnSocialMedia(boolean isRecommending) {
        if (mShowingGrid) {
            ArrayList<String> files = mPanGridAdapter.getSelectedImageList();
            if (files != null && files.size() > 1) {
                shareMultipleOnSocialMedia(files, isRecommending);
            } else if (files != null && files.size() == 1) {
                String path = files.get(0);
                File file = new File(path);
                shareSingleOnSocialMedia(Uri.fromFile(file), isRecommending);
            }

            mPanGridAdapter.refreshAdapter();
        } else {
            int pos = mViewPager.getCurrentItem();
            mPanImgObj = ApplicationData.getInstance().getPanImgList();
            String filePath = mPanImgObj.get(pos).mFilePath;
            File file = new File(filePath);
            shareSingleOnSocialMedia(Uri.fromFile(file), isRecommending);

            setEnabled(mShareBtn);
        }
    }

    /**
     * Recommending sends only the recommendation text as text/plain. A photo share logs first and
     * then sends the JPEG URI as a stream. Both go through a chooser titled by title_image_share.
     */
    private void shareSingleOnSocialMedia(Uri file, boolean isRecommending) {
        Intent share = new Intent(Intent.ACTION_SEND);
        if (isRecommending) {
            String recommendText = getResources().getString(R.string.recommend_text);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, recommendText);

            sendBDILogForShareRecommend(recommendText);
        } else {
            sendBDILogForSharePhoto(1, file.getPath());
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, file);
        }
        startActivity(Intent.createChooser(share,
                getString(R.string.title_image_share)));
    }

    /**
     * Logs the recommendation text as data, under the grid or preview category.
     */
    private void sendBDILogForShareRecommend(String recommendText) {
        BDILog shareLog;
        if (mShowingGrid) {
            shareLog = BDILogBuilder
                    .createEvent("gallery_button",
                            "click", "share_text", null)
                    .addData(recommendText, null, null, null, null)
                    .build();

        } else {
            shareLog = BDILogBuilder.createEvent(
                    "preview_button",
                    "click", "share_text", null)
                    .addData(recommendText, null, null, null, null)
                    .build();
        }
        mTracker.send(shareLog);
    }

    /**
     * Logs that the share menu was opened, under the grid or preview category.
     */
    private void sendBDILogForShare() {
        BDILog shareLog;
        if (mShowingGrid) {
            shareLog = BDILogBuilder.createEvent(
                    "gallery_button", "click",
                    "share", null).build();
        } else {
            shareLog = BDILogBuilder.createEvent(
                    "preview_button", "click",
                    "share", null).build();

        }
        mTracker.send(shareLog);
    }

    /**
     * The value is the number of pictures; the data is a file path for a single share or a folder
     * for a multi share.
     */
    private void sendBDILogForSharePhoto(int size, String filePath) {
        BDILog sharePhotoLog;
        if (mShowingGrid) {
            sharePhotoLog = BDILogBuilder
                    .createEvent("gallery_button",
                            "click", "share_photo", (long) size)
                    .addData(filePath, null, null, null, null)
                    .build();
        } else {
            sharePhotoLog = BDILogBuilder.createEvent(
                    "preview_button",
                    "click", "share_photo",
                    (long) size).addData(filePath, null, null, null, null).build();
        }
        mTracker.send(sharePhotoLog);
    }

    /**
     * Logs, then toggles the share menu in the shared panel. Trace, share open and share tapped:
     * the panel is shown and the more menu is not, so closeOptions runs; the tag read earlier is
     * PRESSED, so the method returns with the panel closed. Trace, more open and share tapped:
     * nothing closes, the share tag is NORMAL, the more button is reset, and the share menu
     * replaces the more menu.
     */
    private void showShareOption() {
        setupScreen(this, "show ShareOption");

        sendBDILogForShare();
        // Read before closeOptions can run, because closeOptions overwrites this tag with
        // BTN_STATE_NORMAL and the toggle test below would then never see PRESSED.
        Object tag = mShareBtn.getTag();

        if (mShareLayout.isShown()) {
            if (!mMoreMenuWidget.isShown()) {
                closeOptions();
            }

            // Tags on the share and more buttons are BTN_STATE_PRESSED while their menu is open
            // and BTN_STATE_NORMAL while it is closed. A second tap on share while its menu is
            // open therefore closes the panel and returns instead of reopening it.
            if (tag != null && (Integer) tag == Constants.BTN_STATE_PRESSED) {
                closeOptions();
                mShareBtn.setTag(Constants.BTN_STATE_NORMAL);
                return;
            }
            mMoreBtn.setTag(Constants.BTN_STATE_NORMAL);
            mMoreBtn.setBackgroundResource(R.drawable.more_normal);
            mMoreBtn.setContentDescription("more_normal");
        }

        // removeAllViews drops whichever menu was in the panel before the share menu is added,
        // keeping at most one child there.
        mShareLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mShareLayout.removeAllViews();
        mShareBtn.setTag(Constants.BTN_STATE_PRESSED);
        mShareBtn.setBackgroundResource(R.drawable.share_pressed);
        mShareBtn.setContentDescription("share_pressed");
        mShareLayout.addView(mShareMenuWidget, params);
    }

    @Override
    public void onClick(View target) {
        // Dispatches on the id of every view registered in initializeUI. Most branches send an
        // analytics event and close any open menu before acting.
        switch (target.getId()) {
            case R.id.more_btn: {
                setupEvent(this, action_top_bar, action_click, action_more_button);

                showMenuOption();
                break;
            }
            case R.id.gallery_btn: {
                setupEvent(this, action_top_bar, action_click, action_gallery_button);

                // Menu items are hidden before the flip, since the grid face works with its own
                // selection and shows none of them.
                hideAllMenuItems();
                flipCard();
                BDILog galleryLog = BDILogBuilder.createEvent(
                        "button", "click", "gallery", null).build();
                mTracker.send(galleryLog);
                break;
            }
            case R.id.edit_btn: {
                setupEvent(this, action_top_bar, action_click, action_edit_button);

                launchEditor();
                BDILog editLog = BDILogBuilder.createEvent(
                        "button", "click", "edit", null).build();
                mTracker.send(editLog);
                break;
            }
            case R.id.share_btn: {
                setupEvent(this, action_top_bar, action_click, action_share_button);

                showShareOption();
                break;
            }
            case R.id.delete_btn: {
                // An open share or more menu is closed so it does not remain under the delete
                // dialog.
                if (mShareLayout.isShown()) {
                    closeOptions();
                }

                setupEvent(this, action_top_bar, action_click, action_delete_button);

                showDeleteDialog();
                // The pressed icon is set after the dialog call. The dialog's buttons and its
                // cancel listener restore it; with an empty list no dialog opens, and the icon
                // stays as it is.
                if (mPanImgObj.size() != 0) {
                    mDeleteBtn.setBackgroundResource(R.drawable.delete_pressed);
                    mDeleteBtn
                            .setContentDescription("delete_pressed");
                }
                break;
            }
            case R.id.camera_btn: {
                setupEvent(this, action_top_bar, action_click, action_camera_button);

                sendLogForCapture();
                launchCamera();
                break;
            }
            case R.id.share_main_layout: {
                setupScreen(this, "share_main_layout");
                break;
            }
            case R.id.share_pic_layout:
            case R.id.share_picture:
            case R.id.share_pic_text: {
                // The menu is closed before the chooser starts; false means pictures are shared,
                // not the recommendation text.
                closeOptions();
                shareOnSocialMedia(false);

                setupEvent(this, action_share_menu_view, action_click, "Share Picture Button");
                break;
            }
            case R.id.share_recommend_layout:
            case R.id.recommend:
            case R.id.recommend_text: {
                // Same as the picture share, but true sends only the recommendation text.
                closeOptions();
                shareOnSocialMedia(true);

                setupEvent(this, action_share_menu_view, action_click, action_recommend_button);
                break;
            }
            // For More Option
            case R.id.more_menu_layout: {
                setupScreen(this, "more_menu_layout");
                break;
            }
            case R.id.calibration_layout:
            case R.id.calibration_btn: {
                // The menu is closed before CalibrationActivity is started.
                closeOptions();

                setupEvent(this, action_more_menu_view, action_click, "Calibration Button");

                startCalibration(target);
                break;
            }
            case R.id.guide_layout:
            case R.id.guide_btn:
            case R.id.guide_on_txt:
            case R.id.guide_sep_txt:
            case R.id.guide_off_txt: {
                // Flips the stored flag. A true flag means the guide was off, so switching it to
                // false is logged as "Guide On". apply updates the in-memory value at once, so
                // setGuideState reads the new value.
                if (mGuidePref.getBoolean(KEY_GUIDE_STATE, false)) {
                    mGuidePref.edit().putBoolean(KEY_GUIDE_STATE, false).apply();

                    setupEvent(this, action_more_menu_view, action_click, "Guide On");
                } else {
                    mGuidePref.edit().putBoolean(KEY_GUIDE_STATE, true).apply();

                    setupEvent(this, action_more_menu_view, action_click, "Guide Off");
                }
                setGuideState();
                break;
            }
            case R.id.about_layout:
            case R.id.about_btn: {
                closeOptions();
                try {
                    setupEvent(this, action_more_menu_view, action_click, action_about_button);

                    showAboutDialog();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.feedback_layout:
            case R.id.feedback_btn: {
                setupEvent(this, action_more_menu_view, action_click, "Feedback Button");

                // The dialog is shown first and the menu closed afterwards.
                showFeedBackDialog();
                closeOptions();
                break;
            }
            default:
                // Taps on the image area, the option bar and any other id close the open menus.
                closeOptions();
                break;
        }
    }

    /**
     * Mirror of showShareOption for the more menu: a second tap while it is open closes the panel,
     * and a tap while the share menu is open resets the share button and swaps the more menu in.
     * It also refreshes the guide controls, which sends a "guide" log each time the menu opens.
     */
    private void showMenuOption() {
        setupScreen(this, "show MenuOption");

        BDILog settingsLog = BDILogBuilder.createEvent(
                "button", "click", "setting", null).build();
        mTracker.send(settingsLog);

        Object tag = mMoreBtn.getTag();

        if (mShareLayout.isShown()) {
            // Closes only when the more menu itself is in the panel; the pressed-tag test below
            // then returns with the panel closed.
            if (mMoreMenuWidget.isShown()) {
                closeOptions();
            }

            if (tag != null && (Integer) tag == Constants.BTN_STATE_PRESSED) {
                closeOptions();
                mMoreBtn.setTag(Constants.BTN_STATE_NORMAL);
                return;
            }
            mShareBtn.setTag(Constants.BTN_STATE_NORMAL);
            mShareBtn.setBackgroundResource(R.drawable.share_normal);
            mShareBtn.setContentDescription("share_normal");
        }

        // Always cleared so the more menu replaces any share menu instead of joining it.
        mShareLayout.removeAllViews();
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mShareLayout.addView(mMoreMenuWidget, moreParams);
        mShareLayout.setVisibility(View.VISIBLE);
        mMoreBtn.setTag(Constants.BTN_STATE_PRESSED);
        mMoreBtn.setBackgroundResource(R.drawable.more_pressed);
        mMoreBtn.setContentDescription("more_pressed");

        setGuideState();
    }

    /**
     * close share and more options
     */
    private void closeOptions() {
        // Acts only while the panel is visible, and then resets both toggle buttons to the closed
        // tag BTN_STATE_NORMAL. The share button is re-enabled only when the grid has a selection.
        if (mShareLayout.isShown()) {
            mShareLayout.setVisibility(View.GONE);
            mMoreBtn.setTag(Constants.BTN_STATE_NORMAL);
            mMoreBtn.setBackgroundResource(R.drawable.more_normal);
            mMoreBtn.setContentDescription("more_normal");

            mShareBtn.setTag(Constants.BTN_STATE_NORMAL);
            mShareBtn.setBackgroundResource(R.drawable.share_normal);
            mShareBtn.setContentDescription("share_normal");
            ArrayList<String> list = mPanGridAdapter.getSelectedImageList();
            if (list != null && list.size() > 0) {
                setEnabled(mShareBtn);
            }
        }
    }

    /**
     * Restores clickability and the normal icon by view id. For more and share it also resets the
     * toggle tag to BTN_STATE_NORMAL, so the next tap treats their menu as closed. An unknown id
     * only becomes clickable.
     */
    private void setEnabled(ImageButton imgButton) {
        imgButton.setClickable(true);
        switch (imgButton.getId()) {
            case R.id.more_btn:
                mMoreBtn.setTag(Constants.BTN_STATE_NORMAL);
                imgButton.setBackgroundResource(R.drawable.more_normal);
                imgButton.setContentDescription("more_normal");
                break;
            case R.id.gallery_btn:
                imgButton.setBackgroundResource(R.drawable.gallery_normal);
                imgButton.setContentDescription("gallery_normal");
                break;
            case R.id.edit_btn:
                imgButton.setBackgroundResource(R.drawable.edit_normal);
                imgButton.setContentDescription("edit_normal");
                break;
            case R.id.share_btn:
                mShareBtn.setTag(Constants.BTN_STATE_NORMAL);
                imgButton.setBackgroundResource(R.drawable.share_normal);
                imgButton.setContentDescription("share_normal");
                break;
            case R.id.delete_btn:
                imgButton.setBackgroundResource(R.drawable.delete_normal);
                imgButton.setContentDescription("delete_normal");
                break;
            case R.id.camera_btn:
                imgButton.setBackgroundResource(R.drawable.camera_normal);
                imgButton.setContentDescription("camera_normal");
                break;
            default:
                break;
        }
    }

    /**
     * Makes the button unclickable and shows its disabled icon; toggle tags are left untouched.
     */
    private void setDisabled(ImageButton imgButton) {
        imgButton.setClickable(false);
        switch (imgButton.getId()) {
            case R.id.more_btn:
                imgButton.setBackgroundResource(R.drawable.more_disabled);
                imgButton.setContentDescription("more_disabled");
                break;
            case R.id.gallery_btn:
                imgButton.setBackgroundResource(R.drawable.gallery_disabled);
                imgButton.setContentDescription("gallery_disabled");
                break;
            case R.id.edit_btn:
                imgButton.setBackgroundResource(R.drawable.edit_disabled);
                imgButton.setContentDescription("edit_disabled");
                break;
            case R.id.share_btn:
                imgButton.setBackgroundResource(R.drawable.share_disabled);
                imgButton.setContentDescription("share_disabled");
                break;
            case R.id.delete_btn:
                imgButton.setBackgroundResource(R.drawable.delete_disabled);
                imgButton.setContentDescription("delete_disabled");
                break;
            case R.id.camera_btn:
                imgButton.setBackgroundResource(R.drawable.camera_disabled);
                imgButton.setContentDescription("camera_disabled");
                break;
            default:
                break;
        }
    }

    /**
     * A true stored flag means the guide is off: the "on" label takes the off color, the button
     * shows guide_off and Constants.GUIDE_STATUS becomes false. A false flag does the opposite.
     * Both branches send a "guide" log.
     */
    private void setGuideState() {
        if (mGuidePref.getBoolean(KEY_GUIDE_STATE, false)) {
            mGuideTxtOn.setTextColor(getResources().getColor(
                    R.color.guideoff_color));
            mGuideTxtOff.setTextColor(getResources().getColor(
                    R.color.guideon_color));
            mGuideBtn.setBackgroundResource(R.drawable.guide_off);
            mGuideBtn.setContentDescription("guide_off");
            setGuide();
            Constants.GUIDE_STATUS = false;
        } else {
            mGuideTxtOn.setTextColor(getResources().getColor(
                    R.color.guideon_color));
            mGuideTxtOff.setTextColor(getResources().getColor(
                    R.color.guideoff_color));
            mGuideBtn.setBackgroundResource(R.drawable.guide_on);
            mGuideBtn.setContentDescription("guide_on");
            setGuide();
            Constants.GUIDE_STATUS = true;
        }
    }

    /**
     * Only sends a "guide" click log; the guide state itself is set by setGuideState.
     */
    private void setGuide() {
        BDILog guideLog = BDILogBuilder.createEvent("button", "click",
                "guide", null).build();
        mTracker.send(guideLog);
    }

    @Override
    protected void onPause() {
        System.out.println("Check by Sam Carter");

        // Open dialogs are dismissed when the activity pauses, so a partly filled feedback form is
        // discarded.
        if (aboutDialog != null)
            aboutDialog.dismiss();
        if (feedbackDialog != null)
            feedbackDialog.dismiss();
        if (deleteDialog != null)
            deleteDialog.dismiss();
        super.onPause();
    }

    /**
     * Only valid after CardFrontFragment has created its view; before that the field is null.
     */
    public int getSingleImageLayout() {
        return mSingleViewLayout.getId();
    }

    /**
     * Returns the id of the placeholder from initializeUI or of the grid the fragment inflated,
     * whichever was assigned last.
     */
    public int getPanGridViewLayout() {
        return mPanGridViewLayout.getId();
    }

    /**
     * Static so the framework can re-create it; it writes the activity's private fields directly
     * and must be attached to a PanGalActivity, because onCreateView dereferences mActivity
     * without a check.
     */
    public static class CardBackFragment extends Fragment {
        private PanGalActivity mActivity;

        @Override
        public void onAttach(Activity activity) {
            if (activity instanceof PanGalActivity) {
                mActivity = (PanGalActivity) activity;
            }
            super.onAttach(activity);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Builds the grid and hands it to the shared grid adapter, which also serves as the
            // item click and long-click listener.
            mActivity.mPanGridViewLayout = (LinearLayout) inflater.inflate(
                    R.layout.fragment_card_back, container, false);
            mActivity.mPanImageGrid = (GridView) mActivity.mPanGridViewLayout
                    .findViewById(R.id.gridview);
            PanGridAdapter adapter = mActivity.mPanGridAdapter;
            // Refreshed before it is attached so the grid shows the current list.
            adapter.refreshAdapter();
            mActivity.mPanImageGrid.setAdapter(adapter);
            mActivity.mPanImageGrid.setOnItemClickListener(adapter);
            mActivity.mPanImageGrid.setOnItemLongClickListener(adapter);
            // The front face later pages to this position, so returning to it shows page 0 unless
            // the adapter has been given another position.
            mActivity.mPanGridAdapter
                    .setClickedItemPos(0);
            return mActivity.mPanGridViewLayout;
        }
    }

    /**
     * Static for the same reason as CardBackFragment. It puts the shared gallery adapter into a
     * fresh ViewPager and re-shows the buttons that grid mode hid.
     */
    public static class CardFrontFragment extends Fragment {
        private PanGalActivity mActivity;

        @Override
        public void onAttach(Activity activity) {
            if (activity instanceof PanGalActivity) {
                mActivity = (PanGalActivity) activity;
            }
            super.onAttach(activity);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            mActivity.mSingleViewLayout = (LinearLayout) inflater.inflate(
                    R.layout.fragment_card_front, container, false);
            mActivity.mViewPager = (ViewPager) mActivity.mSingleViewLayout
                    .findViewById(R.id.gallery_view);
            mActivity.mViewPager.setAdapter(mActivity.mPanGalleryViewAdapter);

            // Re-shows gallery, edit, share and delete, which hideAllMenuItems removed while the
            // grid was up.
            mActivity.showAllMenuItems();

            mActivity.mViewPager.getAdapter().notifyDataSetChanged();
            // The page change is posted to the main thread's queue so it runs after this view has
            // been returned and attached; the target is the grid adapter's clicked position.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mActivity.mViewPager
                            .setCurrentItem(mActivity.mPanGridAdapter
                                    .getClickedItemPos());
                }
            });
            return mActivity.mSingleViewLayout;
        }

    }

    /**
     * The camera button is enabled exactly opposite to share and delete.
     */
    public void disableShareDeleteOptions() {
        // Camera stays usable while share and delete are disabled, the inverse of
        // enableShareDeleteOptions.
        setEnabled(mCameraBtn);
        setDisabled(mShareBtn);
        setDisabled(mDeleteBtn);
    }

    /**
     * Gallery and edit are only made visible here; camera, share and delete are also made
     * clickable with their normal icons.
     */
    public void showAllMenuItems() {
        mGalleryBtn.setVisibility(View.VISIBLE);
        mEditBtn.setVisibility(View.VISIBLE);
        mShareBtn.setVisibility(View.VISIBLE);
        mDeleteBtn.setVisibility(View.VISIBLE);
        setEnabled(mCameraBtn);
        setEnabled(mShareBtn);
        setEnabled(mDeleteBtn);
    }

    /**
     * Used for grid mode: gallery, edit, share and delete are removed from the layout and only
     * camera stays enabled.
     */
    public void hideAllMenuItems() {
        mGalleryBtn.setVisibility(View.GONE);
        mEditBtn.setVisibility(View.GONE);
        mShareBtn.setVisibility(View.GONE);
        mDeleteBtn.setVisibility(View.GONE);
        setEnabled(mCameraBtn);
    }

    /**
     * Changes visibility only; clickability and icons are set separately through
     * enableShareDeleteOptions or disableShareDeleteOptions.
     */
    public void showShareDeleteOptions() {
        mCameraBtn.setVisibility(View.VISIBLE);
        mShareBtn.setVisibility(View.VISIBLE);
        mDeleteBtn.setVisibility(View.VISIBLE);
    }

    public void enableShareDeleteOptions() {
        // Share and delete become usable while the camera button is disabled.
        setEnabled(mShareBtn);
        setEnabled(mDeleteBtn);
        setDisabled(mCameraBtn);
    }

    /**
     * Tracks whether the grid is showing and closes the open options when the back stack changes.
     */
    @Override
    public void onBackStackChanged() {
        // The only back-stack entry added in this file is flipCard's grid transaction, so a count
        // of 1 after flipping means the grid is showing and 0 after a pop means the single view
        // is.
        mShowingGrid = (getFragmentManager().getBackStackEntryCount() > 0);
        closeOptions();
    }

    /**
     * Recommending sends one ACTION_SEND with the text only and a single log. A photo share sends
     * ACTION_SEND_MULTIPLE with every path as a file URI. It logs once with the total and the
     * first file's folder, then once per file with a running counter: three files give one log
     * with value 3 plus logs 1, 2 and 3 carrying each path. The intent starts without a chooser
     * wrapper.
     */
    private void shareMultipleOnSocialMedia(ArrayList<String> filesToSend, boolean isRecommending) {
        Intent intent = new Intent();
        long shareCounter = 0;
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);

        ArrayList<Uri> files;
        if (isRecommending) {
            intent.setAction(Intent.ACTION_SEND);
            String recommendText = getResources().getString(R.string.recommend_text);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, recommendText);

            sendBDILogForShareRecommend(recommendText);
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            files = new ArrayList<Uri>();
            for (String path : filesToSend) {
                File file = new File(path);
                Uri uri = Uri.fromFile(file);
                files.add(uri);
            }

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            intent.setType("image/jpeg");

            // The folder logged for the whole share is taken from the first path only.
            String path = filesToSend.get(0);
            String directory = path.substring(0, path.lastIndexOf("/"));

            sendBDILogForSharePhoto(filesToSend.size(), directory);
        }

        // Recommending sends only the text; the pictures and their logs belong to a photo share.
        if (!isRecommending) {
            // The list is rebuilt here alongside the per-file logs; the extra it puts on the
            // intent replaces the one added above.
            files = new ArrayList<Uri>();
            for (String path : filesToSend) {
                File file = new File(path);
                Uri uri = Uri.fromFile(file);
                files.add(uri);

                shareCounter = shareCounter + 1;
                BDILog shareLog = BDILogBuilder.createEvent(
                        "gallery_button", "click",
                        "share_photo", shareCounter)
                        .addData(path, null, null, null, null).build();
                mTracker.send(shareLog);
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            intent.setType("image/jpeg");
        }
        startActivity(intent);

    }

    /**
     * Takes the shared BDILogger instance from the application context and keeps its tracker for
     * every later send.
     */
    private void getBDILoggerInstance() {
        mLogger = BDILogger.getInstance(getApplicationContext());
        mTracker = mLogger.getTracker();
    }

    @Override
    protected void onStart() {
        // The tracker is fetched before anything in this method uses it. The gallery adapter is
        // notified so the pages reflect changes made while the activity was stopped.
        super.onStart();

        // Get a Tracker for Analytics
        getBDILoggerInstance();

        mPanGalleryViewAdapter.notifyDataSetChanged();
        // Only true here on a restart, not after a re-creation; onRestoreInstanceState covers that
        // case.
        if (mShowingGrid) {
            hideAllMenuItems();
        }

        // Start analytics tracking here
        mTracker.activityStart(this);

    }

    /**
     * Launch calibration
     */
    public void startCalibration(View view) {

        // The view argument is not used; the calibration screen starts as a separate activity.
        Intent intent = new Intent(this, CalibrationActivity.class);
        startActivity(intent);
    }

    /**
     * The application object must be an AnalyticsSampleApp, or the cast throws. The screen name is
     * set on the shared app tracker before an app-view hit is sent, so the name also stays on that
     * tracker for later hits.
     */
    public void setupScreen(Activity org_activity, String target_view) {

        com.google.android.gms.analytics.Tracker gat = ((AnalyticsSampleApp) org_activity.getApplication())
                .getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
        gat.setScreenName(target_view);
        gat.send(new HitBuilders.AppViewBuilder().build());

    }

    /**
     * Sends one analytics event with the given category, action and label through the same shared
     * app tracker.
     */
    public void setupEvent(Activity org_activity, String eventCategory, String eventAction,
                           String eventLabel) {

        com.google.android.gms.analytics.Tracker t = ((AnalyticsSampleApp) org_activity.getApplication())
                .getTracker(AnalyticsSampleApp.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory(eventCategory).setAction(eventAction)
                .setLabel(eventLabel).build());
    }
}
