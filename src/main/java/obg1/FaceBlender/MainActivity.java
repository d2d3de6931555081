/*
 * Entry screen: three buttons start the new-blend, load and delete screens and a fourth shows an
 * about dialog. onCreate wires them up and shows a first-run help dialog when the settings report
 * a first run. It then initializes the AppBrain SDK. onBackPressed lets that SDK maybe show an
 * interstitial before finishing. The two static dialog builders return a configured builder for
 * the caller to create and show.
 */
package obg1.FaceBlender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.privirel.andromix.R;

import java.util.Random;

public class MainActivity extends Activity 
{
	private FaceBlenderSettings m_Settings;
	private Button m_NewBlendButton;
	private Button m_ButtonLoadBlend;
	private Button m_ButtonDeleteBlend;
	private Button m_ButtonAbout;
	
	 Random mRandom = new Random();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
        m_NewBlendButton = (Button)findViewById(R.id.ButtonNewBlend);
        m_ButtonLoadBlend = (Button)findViewById(R.id.ButtonLoadBlend);
        m_ButtonDeleteBlend = (Button)findViewById(R.id.ButtonDeleteBlend);
        m_ButtonAbout = (Button)findViewById(R.id.ButtonAbout);
        
        m_NewBlendButton.setOnClickListener(new View.OnClickListener() 
        {     	
        	@Override
        	public void onClick(View v) 
        	{
        		// The navigation buttons only start the target activity, so this screen stays
        		// beneath it on the back stack.
        		Intent intent = new Intent(MainActivity.this,NewBlendActivity.class);
        		startActivity(intent);
        	}   
        });
        
        m_ButtonLoadBlend.setOnClickListener(new View.OnClickListener() 
        {     	
        	@Override
        	public void onClick(View v) 
        	{
        		Intent intent = new Intent(MainActivity.this, LoadPhotoBlendActivity.class);
        		startActivity(intent);
        	}   
        });
        
        m_ButtonDeleteBlend.setOnClickListener(new View.OnClickListener() 
        {     	
        	@Override
        	public void onClick(View v) 
        	{
        		Intent intent = new Intent(MainActivity.this, DeletePhotoBlendActivity.class);
        		startActivity(intent);
        	}   
        });
        
        m_ButtonAbout.setOnClickListener(new View.OnClickListener() 
        {     	
        	@Override
        	public void onClick(View v) 
        	{
        		AlertDialog.Builder builder = createAboutDialogBuilder(MainActivity.this);
        		AlertDialog alert = builder.create();
				alert.show();
        	}   
        });
        
        m_Settings = new FaceBlenderSettings(this);        
        // Builder.show creates and shows the dialog in one step.
        if (m_Settings.isFirstRun())
        {
        	AlertDialog.Builder firstRunBuilder = createFirstRunDialogBuilder(this);
        	firstRunBuilder.show();
        }
        
        // Runs on each creation of this screen, before any back press asks for an interstitial.
        AppBrain.init(this);
    }

	@Override
	public void onBackPressed() 
	{			
		// finish then closes this screen whether or not an ad was shown, replacing the default
		// back handling.
		AppBrain.getAds().maybeShowInterstitial(this);
		finish();
	}
	
	public static AlertDialog.Builder createAboutDialogBuilder(Context context)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater i = (LayoutInflater)context.getSystemService(               
      	      	Context.LAYOUT_INFLATER_SERVICE);

      	LinearLayout layoutAbout = (LinearLayout) i.inflate(R.layout.about, null);
      	TextView message = (TextView) layoutAbout.findViewById(R.id.AboutText);
        
      	// The context is cast to Activity for the settings object, so callers must pass an
      	// Activity or this throws ClassCastException.
      	FaceBlenderSettings settings = new FaceBlenderSettings((Activity)context);
		String versionCode = Integer.toString(settings.getVersionCode());

				// The about text is parsed as HTML with the version code appended, and
				// LinkMovementMethod makes its links clickable.
				message.setText(Html.fromHtml(context.getText(R.string.about)+"<br\\>Version:"+versionCode), TextView.BufferType.SPANNABLE);
		message.setMovementMethod(LinkMovementMethod.getInstance());

      	// Not cancelable, so back does not close it; the positive button dismisses it by
      	// AlertDialog's default, which is why its listener is empty.
      	builder.setView(layoutAbout)
      	       .setCancelable(false)
      	       .setTitle(context.getString(R.string.about_title))
      	       .setIcon(R.drawable.menu_about)
      	       .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() 
      	       {
      	           public void onClick(DialogInterface dialog, int id) 
      	           {
      	        	  
      	           }
      	       });
      	       
        return builder;
    }
    
    public static AlertDialog.Builder createFirstRunDialogBuilder(Context context)
    {
    	// Needs only getString, so any Context works here, unlike the about builder.
    	AlertDialog.Builder helpBuilder = new AlertDialog.Builder(context);
    	helpBuilder.setMessage(context.getString(R.string.first_run))
    	       .setCancelable(false)
    	       .setTitle(context.getString(R.string.first_run_title))
    	       .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() 
    	       {
    	           public void onClick(DialogInterface dialog, int id) 
    	           {
    	           }
    	       });
        
    	return helpBuilder;
    }
}
