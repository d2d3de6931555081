/*
 * Shows a finished face blend as three tabs (face A, face B and the blended result) and offers
 * actions on them from the options menu: share, export, save, re-blend, manual face-rectangle
 * editing and posting to Facebook. onResume reads the three image paths and optional Facebook ids
 * from the launching intent, then LoadImagesThread decodes the images off the UI thread and hands
 * them to the tab views through a Handler. Long file operations and the upload run in AsyncTasks
 * that show the shared DIALOG_LOAD spinner through createLoadDialog and close it with
 * hideLoadDialog. A re-blend finishes this activity and starts a fresh instance with the same
 * paths, so state is rebuilt from intent extras.
 */
package obg1.FaceBlender;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.privirel.andromix.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as its own TabContentFactory, so every tab's content comes from createTabContent, which
 * hands back one of the three views inflated in onCreate.
 */
public class ResultActivity extends TabActivity implements TabHost.TabContentFactory
{
    /**
     * Facebook client created in onCreate; its session is restored in onResume and used by
     * postToFaceBook and the upload task.
     */
    Facebook mFacebook;

    /**
     * Paths of face A, face B and the blended image, taken from the intent extras in onResume; the
     * share, export, save, load and blend code all read them from here.
     */
    private String m_FileNameA;
    private String m_FileNameB;
    private String m_FileNameC;

    /**
     * The editable image views of tabs A and B; in edit mode they let the user set a face
     * rectangle, read back by blendManualImage.
     */
    private ImageViewFace m_FaceA;
    private ImageViewFace m_FaceB;

    private Button m_ButtonEditSave;
    private Button m_ButtonEditDiscard;

    /**
     * Built once in onCreate so the Save button can cancel and re-show the same toast instead of
     * stacking new ones.
     */
    private Toast m_EditSecond;

    /**
     * Tab tags passed to newTabSpec; createTabContent compares against the same strings to pick a
     * view.
     */
    private final String m_tabFaceA = "FaceA";
    private final String m_tabFaceB = "FaceB";
    private final String m_tabFaceC = "FaceC";

    /**
     * Records that tab B was opened while edit mode was on; the Save button only blends once this
     * is true or tab B is the current tab, so both rectangles get a chance to be set.
     */
    private boolean m_SecondWasSelected = false;
    private SessionListener mSessionListener = new SessionListener();

    /**
     * Rectangles captured just before a manual blend; BlendFacesTask reads them from its
     * background thread.
     */
    FaceRect m_FaceRectA;
    FaceRect m_FaceRectB;

    /**
     * True only when the launch code was activityCodeShowResult; it makes Back ask about saving
     * and is passed on to the next instance after a re-blend.
     */
    boolean m_newBlend = true;
    /**
     * Set just before the Facebook login screen opens, so the next onResume skips re-reading the
     * extras and does not reload images or re-prompt.
     */
    boolean mReturnFromFbDlg = false;

    /**
     * Ids for the activity's managed dialogs; each must be distinct because onCreateDialog
     * switches on them.
     */
    public final int DIALOG_ALERT_BEFORE_EXIT = 0;
    public final int DIALOG_ALERT_SAVE = 1;
    public final int DIALOG_LOAD = 2;
    public final int DIALOG_ALERT_EXPORT = 3;
    public final int DIALOG_ALERT_POSTFB = 4;
    /**
     * Message used when DIALOG_LOAD is next built; it is set by createLoadDialog before
     * showDialog.
     */
    private String m_LoadMessage = "";


    /**
     * Content views for tabs A, B and the blended tab, inflated up front so background loaders and
     * the upload task can reach their ImageViews before a tab is ever shown.
     */
    View m_Tab1;
    View m_Tab2;
    View m_Tab3;

    private AlertDialog.Builder m_AlertSaveBeforeExit = null;
    private AlertDialog.Builder m_AlertSaveBlend = null;
    private AlertDialog.Builder m_AlertExportBlend = null;

    /**
     * The spinner built for DIALOG_LOAD; kept so setLoadDialogProgress can reach it, and null
     * until the first load dialog is created.
     */
    ProgressDialog m_ProgressDialog = null;

    private boolean m_EditMode = false;
    /**
     * Menu item ids; onOptionsItemSelected dispatches on these values.
     */
    private static final int MENU_BACK = 0;
    private static final int MENU_SHARE = 1;
    private static final int MENU_POST_FACEBOOK = 2;
    private static final int MENU_EXPORT = 3;
    private static final int MENU_REBLEND = 4;
    private static final int MENU_EDIT_MODE = 5;

    /**
     * Kept so discardEdit can refresh the edit item's title; null until onCreateOptionsMenu has
     * run.
     */
    MenuItem m_MenuEdit;

    /**
     * Created with the activity, so posted runnables run on the UI thread; makeToast relies on
     * this when called from background work.
     */
    Handler mHandler = new Handler();

    /**
     * The current image loader; setImages and onPause stop it before dropping it so no old thread
     * keeps writing into the views.
     */
    private LoadImagesThread mLoadImagesTask;

    /**
     * Facebook ids of the two people, empty when none was given; a non-empty id triggers the post
     * prompt and becomes a photo tag.
     */
    private String mFbId1 = "";
    private String mFbId2 = "";
    /**
     * Source path for the pending export, set by exportBlendedFile before the export dialog is
     * shown and read by its copy task.
     */
    private String m_ExportFileName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.results);
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

        // Save and Discard are hidden until edit mode is switched on from the menu.
        m_ButtonEditSave = (Button) findViewById(R.id.ButtonEditSave);
        m_ButtonEditDiscard = (Button) findViewById(R.id.ButtonEditDiscard);
        m_ButtonEditSave.setVisibility(View.INVISIBLE);
        m_ButtonEditDiscard.setVisibility(View.INVISIBLE);

        m_Tab1 = getLayoutInflater().inflate(R.layout.image_tab, null);
        m_Tab2 = getLayoutInflater().inflate(R.layout.image_tab, null);
        m_Tab3 = getLayoutInflater().inflate(R.layout.image_tab, null);

        m_FaceA = (ImageViewFace) m_Tab1.findViewById(R.id.ImageViewFace);
        m_FaceB = (ImageViewFace) m_Tab2.findViewById(R.id.ImageViewFace);

        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;

        // setContent(this) makes TabHost call createTabContent with these tags, which it compares.
        spec = tabHost.newTabSpec(m_tabFaceA).setIndicator("Face A").setContent(this);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec(m_tabFaceB).setIndicator("Face B").setContent(this);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec(m_tabFaceC).setIndicator("Blended").setContent(this);
        tabHost.addTab(spec);

        // Index 2 is the third tab added, so the blended image is shown first.
        tabHost.setCurrentTab(2);

        // The menu hint toast appears 2500 ms after creation rather than at once.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.menu_for_options),
                        Toast.LENGTH_LONG).show();
            }
        }, 2500);

        m_EditSecond = Toast.makeText(getApplicationContext(), getString(R.string.edit_second_Image),
                Toast.LENGTH_LONG);

        m_ButtonEditSave.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                // First press while tab B has not been visited in edit mode: show the hint and
                // jump to tab B instead of blending; a later press, or a press while on tab B,
                // starts the manual blend.
                if (!m_SecondWasSelected && getTabHost().getCurrentTab() != 1)
                {
                    m_EditSecond.cancel();
                    m_EditSecond.show();
                    getTabHost().setCurrentTab(1);
                }
                else
                {
                    blendManualImage();
                }
            }
        });

        m_ButtonEditDiscard.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                discardEdit();
            }
        });
    }

    /**
     * Reads both rectangles before discardEdit turns rect mode off, then passes them as two
     * arguments; BlendFacesTask takes the two-argument case as a manual blend.
     */
    private void blendManualImage()
    {
        m_FaceRectA = m_FaceA.getFaceRect();
        m_FaceRectB = m_FaceB.getFaceRect();
        discardEdit();
        new BlendFacesTask(this).execute(m_FaceRectA, m_FaceRectB);
    }

    /**
     * Runs BlendFacesTask with no arguments, which blends with null rectangles instead of
     * user-drawn ones.
     */
    private void reBlendImage()
    {
        discardEdit();
        new BlendFacesTask(this).execute();
    }

    /**
     * Sends a copy of the image rather than the file itself: the chosen file is copied to the
     * storage temp file and that copy's Uri goes into an ACTION_SEND chooser. An empty name or
     * missing file does nothing; a copy failure is only logged.
     */
    private void shareBlendedFile(String fileName)
    {
        Debug.d("shareBlendedFile " + fileName);
        if (!fileName.equals(""))
        {
            File filePic = new File(fileName);
            if (filePic.exists())
            {
                File fileTmp = new File(PhotoStorage.getFilePath(PhotoStorage.TempFileName));

                try
                {
                    PhotoStorage.copyFile(filePic, fileTmp);
                    if (fileTmp.exists())
                    {
                        Intent picMessageIntent = new Intent(android.content.Intent.ACTION_SEND);
                        picMessageIntent.setType("image/jpeg");
                        picMessageIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(fileTmp));
                        picMessageIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this Blended face");
                        picMessageIntent.putExtra(Intent.EXTRA_TEXT, "Taken with Andro Mix for Android");
                        startActivity(Intent.createChooser(picMessageIntent, "Send your mixed face using:"));
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps a tab tag to its pre-inflated view; any tag other than the A and B tags gets the
     * blended view.
     */
    @Override
    public View createTabContent(String tag)
    {
        View tab;
        if (tag.equals(m_tabFaceA))
        {
            tab = m_Tab1;
        }
        else
        {
            if (tag.equals(m_tabFaceB))
            {
                // Opening tab B during edit mode is what unlocks blending from the Save button.
                if (m_EditMode)
                {
                    m_SecondWasSelected = true;
                }
                tab = m_Tab2;
            }
            else
            {
                tab = m_Tab3;
            }
        }

        return tab;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Hands the login activity's result to the Facebook client so the authorize flow started
        // in postToFaceBook can finish.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Listeners are added here and removed in onPause, so login events only reach this
        // activity while it is in the foreground.
        SessionStore.restore(mFacebook, this);
        SessionEvents.addAuthListener(mSessionListener);
        SessionEvents.addLogoutListener(mSessionListener);

        // Coming back from the Facebook login: the extras were already handled, so nothing is
        // reloaded.
        if (mReturnFromFbDlg)
        {
            mReturnFromFbDlg = false;
        }
        else
        {
            Bundle extras = getIntent().getExtras();

            if (extras != null)
            {
                // A missing action key yields -1, which matches neither accepted code and finishes
                // the activity.
                int activityCode = extras.getInt(NewBlendActivity.actionKey, -1);
                m_newBlend = activityCode == NewBlendActivity.activityCodeShowResult;

                if (activityCode != NewBlendActivity.activityCodeShowResult
                        && activityCode != NewBlendActivity.activityCodeShowResult_Old)
                {
                    finish();
                }
                else
                {
                    m_FileNameA = extras.getString("FaceA");
                    m_FileNameB = extras.getString("FaceB");
                    m_FileNameC = extras.getString("FaceC");

                    // Facebook ids are optional; without them the fields keep their empty defaults
                    // and no post prompt appears.
                    if (extras.containsKey("mFbId1"))
                    {
                        mFbId1 = extras.getString("mFbId1");
                    }
                    if (extras.containsKey("mFbId2"))
                    {
                        mFbId2 = extras.getString("mFbId2");
                    }

                    // All three paths are required; if any is missing the activity closes rather
                    // than showing partial tabs.
                    if (m_FileNameA != null && m_FileNameB != null && m_FileNameC != null)
                    {
                        if (!mFbId1.equals("") ||
                                !mFbId2.equals(""))
                        {
                            showDialog(DIALOG_ALERT_POSTFB);
                        }
                        setImages();
                    }
                    else
                    {
                        finish();
                    }
                }
            }
            else
            {
                finish();
            }
        }
    }

    /**
     * Stores the message first because onCreateDialog reads m_LoadMessage when it builds
     * DIALOG_LOAD.
     */
    public synchronized void createLoadDialog(String loadMessage)
    {
        m_LoadMessage = loadMessage;
        showDialog(DIALOG_LOAD);
    }

    /**
     * Safe to call before any load dialog exists, since the null check skips the update.
     */
    public synchronized void setLoadDialogProgress(int progress)
    {
        if (m_ProgressDialog != null)
        {
            m_ProgressDialog.setProgress(progress);
        }
    }


    /**
     * removeDialog rather than dismiss, so the next createLoadDialog rebuilds the dialog and picks
     * up its new message.
     */
    public synchronized void hideLoadDialog()
    {
        removeDialog(DIALOG_LOAD);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_LOAD:
                // Not cancelable, so the user cannot dismiss the spinner while a background task
                // still expects to close it.
                m_ProgressDialog = new ProgressDialog(this);
                m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                m_ProgressDialog.setMessage(m_LoadMessage);
                m_ProgressDialog.setCancelable(false);
                m_ProgressDialog.show();
                return m_ProgressDialog;

            case DIALOG_ALERT_BEFORE_EXIT:
                m_AlertSaveBeforeExit = new AlertDialog.Builder(this);
                m_AlertSaveBeforeExit.setTitle(getString(R.string.dialog_unsaved_title));
                m_AlertSaveBeforeExit.setMessage(getString(R.string.dialog_unsaved));
                // Yes opens the save dialog; No leaves without saving.
                m_AlertSaveBeforeExit.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showDialog(DIALOG_ALERT_SAVE);
                    }
                });

                m_AlertSaveBeforeExit.setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        finish();
                    }
                });
                return m_AlertSaveBeforeExit.show();

            case DIALOG_ALERT_EXPORT:
            {
                m_AlertExportBlend = new AlertDialog.Builder(this);
                m_AlertExportBlend.setTitle(getString(R.string.dialog_export_title));
                LayoutInflater factoryExport = LayoutInflater.from(this);
                final View textEntryView = factoryExport.inflate(R.layout.new_blend, null);
                final EditText input = (EditText)textEntryView.findViewById(R.id.EditTextFileName);
                m_AlertExportBlend.setIcon(R.drawable.icon);
                m_AlertExportBlend.setView(textEntryView);

                // Default export path is a timestamped jpg under FaceBlenderExport on external
                // storage, formed as day-month-two-digit-year then hour-minute-second, with hh
                // giving the hour on a 12-hour clock.
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yy_hh-mm-ss");
                Date curDate = new Date();
                String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String defaultFileName = sdPath + "/FaceBlenderExport/Blend_" + format.format(curDate) + ".jpg";
                input.setText(defaultFileName);
                // Whole default text is selected so typing replaces it at once.
                input.selectAll();

                m_AlertExportBlend.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String fileName = input.getText().toString();
                        class SaveBlendTask extends AsyncTask<String, Integer, Boolean>
                        {
                            boolean m_Errors = false;

                            /**
                             * Copies the file chosen in the menu to the typed path, creating
                             * missing parent folders first. A missing source or a copy IOException
                             * sets m_Errors, which onPostExecute turns into the error dialog; the
                             * returned value is not used for this.
                             */
                            protected Boolean doInBackground(String... params)
                            {
                                publishProgress(0);
                                String fileName = params[0];

                                File src = new File(m_ExportFileName);
                                File dst = new File(fileName);

                                if (src.exists())
                                {
                                    try
                                    {
                                        // A bare file name has no parent, so no directory is
                                        // created and the copy goes to that relative path.
                                        if (dst.getParent() != null)
                                        {
                                            Debug.d("Export Path Parent:" + dst.getParent());
                                            File dstDir = new File(dst.getParent() + "/");
                                            Debug.d("Is Direcroty:" + dstDir.isDirectory());
                                            Debug.d("Is Exists:" + dstDir.exists());

                                            if (!dstDir.exists())
                                            {
                                                Debug.d("Export Path:" + dstDir.getPath());
                                                dstDir.mkdirs();
                                            }
                                        }
                                        PhotoStorage.copyFile(src, dst);
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                        m_Errors = true;
                                    }
                                }
                                else
                                {
                                    m_Errors = true;
                                }
                                publishProgress(100);
                                return true;
                            }

                            protected void onPreExecute()
                            {
                                super.onPreExecute();
                                createLoadDialog(getApplicationContext().getString(R.string.exporting));
                            }

                            protected void onPostExecute(Boolean result)
                            {
                                super.onPostExecute(result);
                                hideLoadDialog();
                                // On success the dialog simply closes and the activity stays open,
                                // unlike the save flow.
                                if (m_Errors)
                                {
                                    showErrorSaveDialog();
                                }
                            }

                            protected void onProgressUpdate(Integer... values)
                            {
                                super.onProgressUpdate(values);
                                setLoadDialogProgress(values[0]);
                            }
                        }

                        new SaveBlendTask().execute(fileName);
                    }

                    // Error dialog for export; its OK button only closes it.
                    private void showErrorSaveDialog()
                    {
                        AlertDialog.Builder alertCantCreateFile = new AlertDialog.Builder(ResultActivity.this);
                        alertCantCreateFile.setTitle(getString(R.string.save_error_dialog_title));
                        alertCantCreateFile.setMessage(getString(R.string.save_error_dialog));
                        alertCantCreateFile.setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        });
                        alertCantCreateFile.show();
                    }
                });


                m_AlertExportBlend.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });

                return m_AlertExportBlend.show();
            }

            case DIALOG_ALERT_SAVE:
            {
                m_AlertSaveBlend = new AlertDialog.Builder(this);
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.new_blend, null);
                final EditText input = (EditText)textEntryView.findViewById(R.id.EditTextFileName);
                m_AlertSaveBlend.setIcon(R.drawable.icon);
                m_AlertSaveBlend.setView(textEntryView);

                // Default save name is "AndroiMix-" plus the same timestamp pattern; the text is a
                // folder name, not a file.
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yy_hh-mm-ss");
                Date curDate = new Date();
                String defaultFileName = "AndroiMix-" + format.format(curDate);
                input.setText(defaultFileName);
                input.selectAll();

                m_AlertSaveBlend.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String folderName = input.getText().toString();
                        class SaveBlendTask extends AsyncTask<String, Integer, Boolean>
                        {
                            boolean m_Errors = false;

                            /**
                             * Copies all three images into a new folder from
                             * PhotoStorage.getFilePath, each under its original file name. An
                             * empty name or a folder that canCreateFolder refuses sets m_Errors,
                             * as does any exception thrown while copying.
                             */
                            protected Boolean doInBackground(String... params)
                            {
                                publishProgress(0);
                                String folderName = params[0];

                                if (!folderName.equalsIgnoreCase("") && PhotoStorage.canCreateFolder(folderName))
                                {
                                    String savePath = PhotoStorage.getFilePath(folderName);
                                    File srcA = new File(m_FileNameA);
                                    File srcB = new File(m_FileNameB);
                                    File srcC = new File(m_FileNameC);
                                    if (srcA.exists() && srcB.exists() && srcC.exists())
                                    {
                                        String savePathA = savePath + "/" + srcA.getName();
                                        String savePathB = savePath + "/" + srcB.getName();
                                        String savePathC = savePath + "/" + srcC.getName();
                                        File dstA = new File(savePathA);
                                        File dstB = new File(savePathB);
                                        File dstC = new File(savePathC);
                                        try
                                        {
                                            PhotoStorage.copyFile(srcA, dstA);
                                            PhotoStorage.copyFile(srcB, dstB);
                                            PhotoStorage.copyFile(srcC, dstC);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                            m_Errors = true;
                                        }
                                    }
                                }
                                else
                                {
                                    m_Errors = true;
                                }
                                publishProgress(100);
                                return true;
                            }

                            protected void onPreExecute()
                            {
                                super.onPreExecute();
                                createLoadDialog(getApplicationContext().getString(R.string.saving_blend));
                            }

                            /**
                             * A successful save closes the activity; on error the dialog's OK
                             * button closes it instead.
                             */
                            protected void onPostExecute(Boolean result)
                            {
                                super.onPostExecute(result);
                                hideLoadDialog();
                                if (m_Errors)
                                {
                                    showErrorSaveDialog();
                                }
                                else
                                {
                                    finish();
                                }
                            }

                            protected void onProgressUpdate(Integer... values)
                            {
                                super.onProgressUpdate(values);
                                setLoadDialogProgress(values[0]);
                            }
                        }

                        new SaveBlendTask().execute(folderName);
                    }

                    private void showErrorSaveDialog()
                    {
                        AlertDialog.Builder alertCantCreateFile = new AlertDialog.Builder(ResultActivity.this);
                        alertCantCreateFile.setTitle(getString(R.string.save_error_dialog_title));
                        alertCantCreateFile.setMessage(getString(R.string.save_error_dialog));
                        alertCantCreateFile.setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                finish();
                            }
                        });
                        alertCantCreateFile.show();
                    }
                });


                m_AlertSaveBlend.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });

                return m_AlertSaveBlend.show();
            }

            // Offered once in onResume when a Facebook id came with the intent; Yes starts the
            // login-or-upload flow.
            case DIALOG_ALERT_POSTFB:
                AlertDialog.Builder alertPostToFaceBook = new AlertDialog.Builder(this);
                alertPostToFaceBook.setTitle(getString(R.string.dialog_fb_post_title));
                alertPostToFaceBook.setMessage(getString(R.string.dialog_fb_post_prompt));
                alertPostToFaceBook.setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        postToFaceBook();
                    }
                });

                alertPostToFaceBook.setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });

                AlertDialog alertDialog = alertPostToFaceBook.create();
                // Before Honeycomb the prompt is moved to the bottom of the screen.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    alertDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                }
                alertDialog.show();
                return alertDialog;

        }

        // Unknown ids fall through to the default handling of Activity.
        return super.onCreateDialog(id);
    }

    @Override
    public void onBackPressed()
    {
        // A new blend asks whether to save before leaving; a reopened result just goes back.
        if (m_newBlend)
        {
            showDialog(DIALOG_ALERT_BEFORE_EXIT);
        }
        else
        {
             super.onBackPressed();
        }
    }

    /**
     * Stops and waits for any earlier loader before starting a new one, so only one thread fills
     * the tab views.
     */
    private void setImages()
    {
        if (mLoadImagesTask != null)
        {
            mLoadImagesTask.stopLoadImages();
            mLoadImagesTask = null;
        }
        mLoadImagesTask = new LoadImagesThread(this);
        mLoadImagesTask.loadImages();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Matches the listener additions in onResume.
        SessionEvents.removeAuthListener(mSessionListener);
        SessionEvents.removeLogoutListener(mSessionListener);

        // Stopping here blocks until the loader thread ends and frees bitmaps it had not handed
        // over yet.
        if (mLoadImagesTask != null)
        {
            mLoadImagesTask.stopLoadImages();
            mLoadImagesTask = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_BACK, 0,
                getString(R.string.menu_back)).setIcon(android.R.drawable.ic_menu_revert);
        menu.add(0, MENU_SHARE, 0,
                getString(R.string.menu_share)).setIcon(android.R.drawable.ic_menu_share);
        menu.add(0, MENU_POST_FACEBOOK, 0,
                getString(R.string.menu_post_facebook)).setIcon(android.R.drawable.ic_menu_upload);
        menu.add(0, MENU_EXPORT, 0,
                getString(R.string.menu_export)).setIcon(android.R.drawable.ic_menu_gallery);
        menu.add(0, MENU_REBLEND, 0,
                getString(R.string.menu_reblend)).setIcon(android.R.drawable.ic_menu_rotate);
        m_MenuEdit = menu.add(0, MENU_EDIT_MODE, 0,
                getString(R.string.menu_edit));

        // Sets the edit item's title to match the current mode, since the menu may be built after
        // edit mode changed.
        updateMenuWithCurrentEditMode(m_MenuEdit);

        return true;
    }


    /**
     * Leaves edit mode; the menu refresh is skipped when the menu was never created, as m_MenuEdit
     * is still null then.
     */
    private void discardEdit()
    {
        m_EditMode = false;
        if (m_MenuEdit != null)
        {
            updateMenuWithCurrentEditMode(m_MenuEdit);
        }
    }

    /**
     * Applies m_EditMode to both face views and the UI. Entering edit mode moves to tab A and
     * clears m_SecondWasSelected, so the user starts on A and must visit B again before Save will
     * blend.
     */
    private void updateMenuWithCurrentEditMode(MenuItem menuEdit)
    {
        m_FaceA.setRectMode(m_EditMode);
        m_FaceB.setRectMode(m_EditMode);

        if (m_EditMode)
        {
            if (getTabHost().getCurrentTab() != 0)
            {
                getTabHost().setCurrentTab(0);
            }
            m_SecondWasSelected = false;
            m_ButtonEditDiscard.setVisibility(View.VISIBLE);
            m_ButtonEditSave.setVisibility(View.VISIBLE);
            menuEdit.setIcon(android.R.drawable.ic_menu_edit);
            menuEdit.setTitle(R.string.menu_edit_finish);
        }
        else
        {
            m_ButtonEditDiscard.setVisibility(View.INVISIBLE);
            m_ButtonEditSave.setVisibility(View.INVISIBLE);
            menuEdit.setIcon(android.R.drawable.ic_menu_edit);
            menuEdit.setTitle(R.string.menu_edit);
        }
    }

    /**
     * Posts to the UI-thread Handler so it can be called from background threads such as the
     * upload task.
     */
    private void makeToast(final String message)
    {
        mHandler.post(new Runnable()
        {
            public void run()
            {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case MENU_BACK:
                finish();
                return true;
            case MENU_POST_FACEBOOK:
                postToFaceBook();
                return true;
            case MENU_SHARE:
            {
                Debug.d("Current tab is = " + getTabHost().getCurrentTab());
                if (getTabHost().getCurrentTab() == 0)
                {
                    shareBlendedFile(m_FileNameA);
                } else {if (getTabHost().getCurrentTab() == 1)
                {
                    shareBlendedFile(m_FileNameB);
                }
                else
                {
                    shareBlendedFile(m_FileNameC);
                }}
                return true;
            }
            case MENU_EXPORT:
            {
                Debug.d("Current tab is = " + getTabHost().getCurrentTab());
                if (getTabHost().getCurrentTab() == 0)
                {
                    exportBlendedFile(m_FileNameA);
                } else {if (getTabHost().getCurrentTab() == 1)
                {
                    exportBlendedFile(m_FileNameB);
                }
                else
                {
                    exportBlendedFile(m_FileNameC);
                }}
                return true;
            }

            case MENU_EDIT_MODE:
                // The menu item toggles edit mode; Save and Discard leave it through discardEdit.
                m_EditMode = !m_EditMode;
                updateMenuWithCurrentEditMode(item);
                return true;
            case MENU_REBLEND:
                reBlendImage();
                return true;

        }
        return false;
    }

    /**
     * Without a valid session, login is started and the upload then comes from
     * SessionListener.onAuthSucceed; with one, the upload starts at once.
     */
    private void postToFaceBook()
    {
        if (!mFacebook.isSessionValid())
        {
            mReturnFromFbDlg = true;
            mFacebook.authorize(this, new String[] {"publish_stream", "user_photos", "friends_photos"},
                    new LoginDialogListener());
        } else {
            new UploadPictureToFaceBook().execute();
        }
    }


    private void exportBlendedFile(String fileName)
    {
        m_ExportFileName = fileName;
        // Built anew each time, so the default name carries the current time.
        removeDialog(DIALOG_ALERT_EXPORT);
        showDialog(DIALOG_ALERT_EXPORT);
    }


    /**
     * Static nested class holding the activity in a plain field; the field is cleared at the end
     * of onPostExecute.
     */
    private static class BlendFacesTask extends AsyncTask<Object, Object, Object>
    {
        ResultActivity mContext;

        public BlendFacesTask(ResultActivity context)
        {
            mContext = context;
        }

        /**
         * Blends only when external storage is writable; two arguments mean a manual blend with
         * the saved rectangles, any other count means rectangles are passed as null. The result is
         * written to the blended-image path, and nothing is returned.
         */
        protected Object doInBackground(Object... args)
        {
            if (PhotoStorage.isExternalStorageWriteable())
            {
                if (args.length == 2)
                {
                    Debug.d("Using rect A: " +
                            mContext.m_FaceRectA.x + " " + mContext.m_FaceRectA.y + " " + mContext.m_FaceRectA.w + " " + mContext.m_FaceRectA.h);

                    Debug.d("Using rect B: " +
                            mContext.m_FaceRectB.x + " " + mContext.m_FaceRectB.y + " " + mContext.m_FaceRectB.w + " " + mContext.m_FaceRectB.h);
                    FaceBlend.BlendImagesWrapper(mContext, mContext.m_FileNameA, mContext.m_FileNameB, mContext.m_FileNameC, true, true, true, true, mContext.m_FaceRectA, mContext.m_FaceRectB);
                }
                else
                {
                    Debug.d("Reblend");
                    FaceBlend.BlendImagesWrapper(mContext, mContext.m_FileNameA, mContext.m_FileNameB, mContext.m_FileNameC, true, true, true, true, null, null);
                }
            }
            return null;
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            mContext.createLoadDialog(mContext.getString(R.string.blending));
        }

        /**
         * Reloads results by closing this activity and starting a new one with the same three
         * paths and a launch code matching m_newBlend. The Facebook ids are not put in the bundle,
         * so the new instance does not prompt to post again.
         */
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            mContext.hideLoadDialog();
            mContext.finish();
            Intent intent = new Intent(mContext, ResultActivity.class);
            Bundle bundle = new Bundle();
            int activityCodeShowResult = (mContext.m_newBlend) ?
                    NewBlendActivity.activityCodeShowResult : NewBlendActivity.activityCodeShowResult_Old;
            bundle.putInt(NewBlendActivity.actionKey, activityCodeShowResult);
            bundle.putString("FaceA", mContext.m_FileNameA);
            bundle.putString("FaceB", mContext.m_FileNameB);
            bundle.putString("FaceC", mContext.m_FileNameC);
            intent.putExtras(bundle);
            mContext.startActivityForResult(intent, activityCodeShowResult);
            mContext = null;
        }
    }

    static class LoadImagesTask extends AsyncTask<String, Integer, Boolean>
    {
        ResultActivity mContext;
        boolean m_Errors = false;
        int dW, dH;
        BitmapDrawable m_Drawable1;
        BitmapDrawable m_Drawable2;
        BitmapDrawable m_Drawable3;
        String m_FileNameA;
        String m_FileNameB;
        String m_FileNameC;

        public LoadImagesTask(ResultActivity context)
        {
            mContext = context;
            dW = mContext.getWindowManager().getDefaultDisplay().getWidth();
            dH = mContext.getWindowManager().getDefaultDisplay().getHeight();
            m_FileNameA = mContext.m_FileNameA;
            m_FileNameB = mContext.m_FileNameB;
            m_FileNameC = mContext.m_FileNameC;
        }

        protected Boolean doInBackground(String... params)
        {
            publishProgress(0);
            try
            {
                Bitmap bitmap1 = PhotoStorage.getBitmapFromFile(m_FileNameA, dW, dH);
                Bitmap bitmap2 = PhotoStorage.getBitmapFromFile(m_FileNameB, dW, dH);
                Bitmap bitmap3 = PhotoStorage.getBitmapFromFile(m_FileNameC, dW, dH);
                m_Drawable1 = new BitmapDrawable(bitmap1);
                m_Drawable2 = new BitmapDrawable(bitmap2);
                m_Drawable3 = new BitmapDrawable(bitmap3);
                m_Drawable1.setAntiAlias(true);
                m_Drawable1.setFilterBitmap(true);
                m_Drawable1.setDither(true);
                m_Drawable2.setAntiAlias(true);
                m_Drawable2.setFilterBitmap(true);
                m_Drawable2.setDither(true);
                m_Drawable3.setAntiAlias(true);
                m_Drawable3.setFilterBitmap(true);
                m_Drawable3.setDither(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            publishProgress(100);
            return true;
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            if (mContext != null)
            {
                mContext.createLoadDialog(mContext.getString(R.string.load_images));
            }
        }

        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            if (mContext != null)
            {
                try
                {
                    ImageView imageView1 = (ImageView)mContext.m_Tab1.findViewById(R.id.ImageViewFace);
                    ImageView imageView2 = (ImageView)mContext.m_Tab2.findViewById(R.id.ImageViewFace);
                    ImageView imageView3 = (ImageView)mContext.m_Tab3.findViewById(R.id.ImageViewFace);
                    imageView1.setImageDrawable(m_Drawable1);
                    imageView2.setImageDrawable(m_Drawable2);
                    imageView3.setImageDrawable(m_Drawable3);
                    m_Drawable1 = null;
                    m_Drawable2 = null;
                    m_Drawable3 = null;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                mContext.hideLoadDialog();
            }
        }

        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            if (mContext != null)
            {
                mContext.setLoadDialogProgress(values[0]);
            }
        }

        void detach()
        {
            mContext = null;
            Debug.d("detach Asynch Task!!!!!!");
        }
    }

    /**
     * Decodes the three images on its own thread and posts them to the tab views. mRunning lets
     * stopLoadImages end it between decodes, and the WeakReference means a finished activity is
     * not kept alive by this thread.
     */
    static class LoadImagesThread extends Thread
    {
        WeakReference<ResultActivity> mContext;
        boolean mRunning = true;
        /**
         * Created in the constructor, which runs on the UI thread from setImages, so posted work
         * runs there.
         */
        Handler mHandler = new Handler();
        int dW, dH;
        BitmapDrawable m_Drawable1;
        BitmapDrawable m_Drawable2;
        BitmapDrawable m_Drawable3;
        String m_FileNameA;
        String m_FileNameB;
        String m_FileNameC;

        /**
         * Reads screen size and paths while the activity is certainly alive; the paths are copied
         * so run never touches the activity's fields.
         */
        public LoadImagesThread(ResultActivity context)
        {
            mContext = new WeakReference<ResultActivity>(context);
            dW = mContext.get().getWindowManager().getDefaultDisplay().getWidth();
            dH = mContext.get().getWindowManager().getDefaultDisplay().getHeight();
            m_FileNameA = mContext.get().m_FileNameA;
            m_FileNameB = mContext.get().m_FileNameB;
            m_FileNameC = mContext.get().m_FileNameC;
        }

        /**
         * The load dialog is shown before the thread starts; the posted runnable in run closes it.
         */
        public void loadImages()
        {
            if (mContext.get() != null)
            {
                mContext.get().createLoadDialog(mContext.get().getString(R.string.load_images));
            }
            start();
        }

        /**
         * Clears mRunning, then waits for the thread to end, so after join no decode is still
         * running. Bitmaps still held in the fields were never handed to a view, so they are
         * recycled here; ones already set on views were nulled by the posted runnable and are
         * skipped.
         */
        public void stopLoadImages()
        {
            mRunning = false;

            try
            {
                join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            interrupt();

            if (m_Drawable1 != null)
            {
                m_Drawable1.getBitmap().recycle();
                m_Drawable1 = null;
            }
            if (m_Drawable2 != null)
            {
                m_Drawable2.getBitmap().recycle();
                m_Drawable2 = null;
            }
            if (m_Drawable3 != null)
            {
                m_Drawable3.getBitmap().recycle();
                m_Drawable3 = null;
            }

            System.gc();
        }

        /**
         * Checks mRunning after each decode so a stop request exits early without building
         * drawables; a decode exception is logged and the drawables stay as they are.
         */
        public void run()
        {
            try
            {
                Bitmap bitmap1 = PhotoStorage.getBitmapFromFile(m_FileNameA, dW, dH);

                if (!mRunning)
                {
                    return;
                }

                Bitmap bitmap2 = PhotoStorage.getBitmapFromFile(m_FileNameB, dW, dH);
                if (!mRunning)
                {
                    return;
                }

                Bitmap bitmap3 = PhotoStorage.getBitmapFromFile(m_FileNameC, dW, dH);
                if (!mRunning)
                {
                    return;
                }

                m_Drawable1 = new BitmapDrawable(bitmap1);
                m_Drawable2 = new BitmapDrawable(bitmap2);
                m_Drawable3 = new BitmapDrawable(bitmap3);
                m_Drawable1.setAntiAlias(true);
                m_Drawable1.setFilterBitmap(true);
                m_Drawable1.setDither(true);
                m_Drawable2.setAntiAlias(true);
                m_Drawable2.setFilterBitmap(true);
                m_Drawable2.setDither(true);
                m_Drawable3.setAntiAlias(true);
                m_Drawable3.setFilterBitmap(true);
                m_Drawable3.setDither(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            mHandler.post(new Runnable()
            {
                public void run()
                {
                    // The activity may be gone by the time this runs; then nothing is shown and
                    // the load dialog is left alone.
                    ResultActivity context = mContext.get();
                    if (context != null)
                    {
                        try
                        {
                            ImageView imageView1 = (ImageView) context.m_Tab1.findViewById(R.id.ImageViewFace);
                            ImageView imageView2 = (ImageView) context.m_Tab2.findViewById(R.id.ImageViewFace);
                            ImageView imageView3 = (ImageView) context.m_Tab3.findViewById(R.id.ImageViewFace);
                            imageView1.setImageDrawable(m_Drawable1);
                            imageView2.setImageDrawable(m_Drawable2);
                            imageView3.setImageDrawable(m_Drawable3);
                            // Nulled once the views own the drawables, so stopLoadImages will not
                            // recycle bitmaps that are on screen.
                            m_Drawable1 = null;
                            m_Drawable2 = null;
                            m_Drawable3 = null;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        context.hideLoadDialog();
                    }
                }
            });
        }
    }

    /**
     * Result of the Facebook login dialog; login success and errors are reported through
     * SessionEvents, and errors are also shown as toasts.
     */
    private final class LoginDialogListener implements Facebook.DialogListener
    {
        public void onComplete(Bundle values)
        {
            SessionEvents.onLoginSuccess();
        }

        public void onFacebookError(FacebookError error)
        {
            SessionEvents.onLoginError(error.getMessage());
            makeToast(error.getMessage());
        }

        public void onError(DialogError error)
        {
            SessionEvents.onLoginError(error.getMessage());
            makeToast(error.getMessage());
        }

        public void onCancel()
        {
            SessionEvents.onLoginError("Action Canceled");
        }
    }

    /**
     * Registered in onResume; on login success it stores the session and starts the upload, and on
     * logout it clears the stored session.
     */
    private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener
    {
        public void onAuthSucceed()
        {
            SessionStore.save(mFacebook, ResultActivity.this);
            new UploadPictureToFaceBook().execute();
        }

        public void onAuthFail(String error)
        {
            makeToast(error);
        }

        public void onLogoutBegin()
        {
        }

        public void onLogoutFinish()
        {
            SessionStore.clear(ResultActivity.this);
        }
    }

    /**
     * Uploads the blended tab's image to the user's Facebook photos, tagging the given ids. Any
     * exception is caught, shown as a toast through makeToast and logged.
     */
    private class UploadPictureToFaceBook extends AsyncTask<Object, Object, Object>
    {
        protected Object doInBackground(Object... args)
        {
            try
            {
                Bundle params = new Bundle();
                // The access token is URL-encoded and passed as bytes under "access_token".
                params.putByteArray("access_token", URLEncoder.encode(mFacebook.getAccessToken()).getBytes());

                ImageView imageView3 = (ImageView)m_Tab3.findViewById(R.id.ImageViewFace);
                Bitmap bmp = ((BitmapDrawable) imageView3.getDrawable()).getBitmap();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 0 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] bitmapdata = bos.toByteArray();

                params.putByteArray("picture", bitmapdata);
                params.putString("message", "Created with FaceBlender for Android");
                // Each tag places its id at the 50,50 point of the photo. With ids "1" and "2",
                // tagString becomes [{"tag_uid":"1","x":50,"y":50},{"tag_uid":"2","x":50,"y":50}].
                String tg1 = "{\"tag_uid\":\"" + mFbId1 + "\",\"x\":50,\"y\":50}";
                String tg2 = "{\"tag_uid\":\"" + mFbId2 + "\",\"x\":50,\"y\":50}";

                String tagString = "[";
                if (!mFbId1.equals(""))
                {
                    tagString += tg1;
                }
                if (!mFbId2.equals(""))
                {
                    tagString += "," + tg2;
                }

                tagString += "]";

                Debug.d("tagString:" + tagString);

                // The "tags" parameter is only sent when both ids are present.
                if (!mFbId1.equals("") &&
                        !mFbId2.equals(""))
                {
                    params.putString("tags", tagString);
                }
                String result =  mFacebook.request("me/photos",params,"POST");
                Debug.d("Result:" + result);
            }
            catch(Exception e)
            {
                makeToast(e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
            createLoadDialog(getString(R.string.post_to_facebook));
        }

        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            hideLoadDialog();
        }
    }
}
