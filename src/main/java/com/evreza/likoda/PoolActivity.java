/*
 * Shows the photos chosen for printing as thumbnails and sends them one by one to a printer over a
 * TCP socket on the printer's Wi-Fi network. Pressing print turns Wi-Fi on, WifiAutoConnect scans
 * for printers, and a picker activity returns the chosen network. The next onResume reloads the
 * thumbnails through PreLoadImages, which then asks for a four-digit code. StartCommand runs on
 * its own thread as a step machine over the socket and reports each outcome as a message to
 * PrintHandler, which runs on the UI thread. A verified code starts a second StartCommand that
 * sends every photo from the front of the shared list in GlobalVariable, while StopUIFunction and
 * RepairUIFunction block and restore the screen around each phase.
 */
package com.evreza.likoda;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.flurry.android.FlurryAgent;
import com.evreza.debug.LogManager;
import com.evreza.image.BitmapMonitor;
import com.evreza.io.net.wifi.JobInfo;
import com.evreza.io.net.wifi.SettingStep;
import com.evreza.io.net.wifi.WifiConnect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rows in m_ArrayListItem follow the same order as the paths in m_MyGlobal, so every removal
 * by index must hit both lists. onActivityResult and the REQUEST_SEND_ONE_PHOTO handler case keep
 * them in step.
 */
public class PoolActivity extends Activity
{
	/**
	 * The debug level comes from a string resource, so a resource value that is not an integer
	 * makes Integer.parseInt throw inside onCreate. The tag joins DEBUG_TAG with the runtime class
	 * name.
	 */
	private void initLogManager() {
		int iDebugLevel = Integer.parseInt(getString(R.string.PoolActivity_DEBUG_LOG));
		String strDebugTag = getClass().getSimpleName();
		LOG=new LogManager(iDebugLevel, DEBUG_TAG+": "+strDebugTag);
	}

	private static final String DEBUG_TAG = "MyLog";
	/*** Declare LogManager ***/
	LogManager LOG=null;
	/**
	 * Message codes for PrintHandler. Values 0 to 2 report a finished code check, a finished send
	 * of all photos and one sent photo. Values from 101 upward report failures, and the two error
	 * codes the handler shows carry their text in the bundle.
	 */
	public final static int REQUEST_VERIFY_CODE = 0;
	public final static int REQUEST_SEND_PHOTO = 1;	
	public final static int REQUEST_SEND_ONE_PHOTO = 2;
	public final static int REQUEST_TIMEOUT_ERROR = 101;
	public final static int REQUEST_VERIFY_CODE_ERROR = 102;
	public final static int REQUEST_VERIFY_CODE_FAIL = 103;
	public final static int REQUEST_SEND_PHOTO_ERROR = 104;
	public final static int REQUEST_COMPLETE_DUETO_PRINTER_ERROR = 105;
	/**
	 * The find key carries the scanned SSID list to SelectPrinterActivity, and the select key
	 * carries the chosen SSID back.
	 */
	public static final String PRINTER_FIND_SSID = "PRINTER_FIND_SSID";
	public static final String PRINTER_SELECT_SSID = "PRINTER_SELECT_SSID";
	
	/**
	 * True while StopUIFunction has blocked the UI; image taps are ignored until RepairUIFunction
	 * clears it.
	 */
	boolean 	m_bSelectPrinterState=false;
	/**
	 * Four-character code typed by the user. check_Verify_Code sends each character as one byte,
	 * so "1234" goes out as 0x31 0x32 0x33 0x34. Only dialog input of exactly four characters
	 * replaces this value.
	 */
	String 		m_strVrfdCode = "0000";
	
	StartCommand m_StartCommand=null;
	PrintHandler m_PrintHandler=null;

	/**
	 * One map per selected photo, holding the thumbnail under "ItemImage". The adapter reads these
	 * maps, and each map's index matches the index of its path in m_MyGlobal.
	 */
	ArrayList<HashMap<String, Object>> m_ArrayListItem = null;
	PictureSimpleAdapter m_PictureSimpleAdapter = null;
	ListView m_PictureListView = null;	
	PreLoadImages m_PreLoadImage = null;
	ProgressBar         m_ProgressBar = null;
	ImageButton 	    m_BackButton=null;
	ImageButton         m_StartPrintButton=null;
	
	WifiConnect m_WifiConnect = null;
	WifiAutoConnect     m_WifiAutoConnect = null;	
	
	Bitmap				m_bpDefaultPicture = null;
	GlobalVariable      m_MyGlobal = null;
	int 				m_iScreenWidth = 0;
	int 				m_iScreenHeight = 0;
	/**
	 * Thumbnail side in pixels, one sixth of the screen width; a 1080-pixel-wide screen gives 180.
	 */
	int 				m_iItemSize = 0;
	/**
	 * 切換頁面處理要不要清除資源
	 */
	boolean boSendData = false;
	/**
	 * Both dialogs share m_Dialog_View and the title, message and button fields. Whichever builder
	 * ran last owns those fields, while each dialog keeps its own view as content.
	 */
	private Dialog  m_InputAlert_Dialog = null;
	private Dialog  m_Dialog = null;
	private View    m_Dialog_View = null;
	private TextView   m_DialogTitle_TextView = null;
	private TextView   m_DialogMessage_TextView = null;
	private EditText 	m_DialogInput_EditText=null;
	private Button     m_DialogNegative_Button = null;
	private Button     m_DialogPositive_Button = null;

	public static final String PRINTER_NAME_RESULT = "PRINTER_NAME";
	public static final String PRINTER_IP_RESULT = "PRINTER_IP";
	public static final String PRINTER_PORT_RESULT = "PRINTER_PORT";

	private String m_fileContent = "";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pool);	
		initLogManager();
		LOG.d("onCreate");

		// Its contents are restored in onResume and saved in onPause and after deletions, so paths
		// and counts are read only after a resume.
		m_MyGlobal = new GlobalVariable(this);	    
		DisplayMetrics dm = new DisplayMetrics();       	
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		m_iScreenWidth = dm.widthPixels;
		m_iScreenHeight = dm.heightPixels;
		m_iItemSize = m_iScreenWidth / 6;
		m_ProgressBar = (ProgressBar)findViewById(R.id.m_ProgressBar);
		m_BackButton = (ImageButton)findViewById(R.id.m_Back_Button);
		m_BackButton.setOnClickListener(new OnClickListener() {		
			public void onClick(View v) {
				onBackButtonClicked(v);
			}
		});
		m_StartPrintButton = (ImageButton)findViewById(R.id.m_StartPrintButton);
		m_StartPrintButton.setOnClickListener(new OnClickListener() {		
			public void onClick(View v) {
				onStartPrintButtonClicked(v);
			}
		});

		m_PictureListView = (ListView)findViewById(R.id.m_PictureListView);
		m_PictureListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				onPictureListViewItemClicked(parent, view, position, id);
			}
		});

		m_PictureListView.setCacheColorHint(Color.TRANSPARENT);
		m_ArrayListItem=new ArrayList<HashMap<String,Object>>();

		// Placeholder shown in every row until its thumbnail loads; onDestroy recycles it.
		m_bpDefaultPicture = BitmapMonitor.decodeRawResource(getResources(), R.drawable.default_picture);

		// from and to bind only the "ItemImage" key to the picture view, and MyViewBinder sets
		// that bitmap and its size itself.
		if(m_PictureSimpleAdapter==null)
		{	      					

			String[] from = { "ItemImage"};
			int [] to= { R.id.m_PictureImageView};	          
			m_PictureSimpleAdapter=new PictureSimpleAdapter(this, m_ArrayListItem, R.layout.item_pool, from, to);
			m_PictureSimpleAdapter.setViewBinder(new MyViewBinder());
		}
		// The handler is created on the UI thread, so messages posted from the StartCommand thread
		// are handled there and may touch views.
		m_PrintHandler=new PrintHandler();
	}


	@Override
	protected void onStart()
	{
		LOG.i("PoolActivity", "onStart()");		
		super.onStart();
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onResume()
	{
		LOG.d("PoolActivity", "onResume()");			
		// Every resume rebuilds the rows. The list is cleared and refilled with one placeholder
		// per selected photo, then ReLoadThumbnail swaps in real thumbnails in the background. A
		// return from the printer picker also passes through here, and that is how the code prompt
		// is reached.
		m_MyGlobal.RestoreGlobalVariable();

		m_ProgressBar.setVisibility(View.VISIBLE);
		m_ProgressBar.setIndeterminate(true);		
		m_ArrayListItem.clear();
		for(int i=0;i<m_MyGlobal.getSelectPhotoNum();i++)
		{
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put( "ItemImage", m_bpDefaultPicture);
			m_ArrayListItem.add(item); 
		}
		ReLoadThumbnail();

		// From Android 6, fine location must be granted before Wi-Fi scan results are returned to
		// the app, so it is requested whenever it is missing.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
			{
				String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION };
				this.requestPermissions(permissions, 2);
			}
		}
		super.onResume();
	}


	@Override
	protected void onPause()
	{
		LOG.d("PoolActivity", "onPause()");	
		// Leaving the screen stops a send in progress and unblocks the UI. A finished send
		// leaves the UI as it is, so the printer picker keeps it blocked.
		if(m_StartCommand!=null && m_StartCommand.m_bRun)
		{
			m_StartCommand.cancel();	
			RepairUIFunction();
		}
		// Saving after a possible cancel keeps any photo removals the worker made before it
		// stopped.
		m_MyGlobal.SaveGlobalVariable();
		super.onPause();
	}

	@Override

	protected void onStop()
	{
		LOG.d("PoolActivity", "onStop");
		FlurryAgent.onEndSession(this);
		super.onStop();		
	}

	@Override
	protected void onDestroy() 
	{
		LOG.d("onDestroy_PoolActivity","onDestroy_PoolActivity");
		// The shared placeholder is recycled here, so no row may draw it after this point.
		if ((m_bpDefaultPicture != null) && (!m_bpDefaultPicture.isRecycled()))
		{
			m_bpDefaultPicture.recycle();
			m_bpDefaultPicture = null;
		}

		m_PreLoadImage.cancel(true);
		
		if(m_WifiAutoConnect!=null)
		{
			m_WifiAutoConnect.cancel(true);
			m_WifiAutoConnect = null;
		}
		super.onDestroy();
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Android delivers this before onResume on return, so a flag set here is seen by the
		// PreLoadImages task that onResume starts.
		switch(requestCode)
		{
		case JumpRequest.VIEW_IMAGE_JUMP_REQUEST:
			// Result 14 from ImageActivity with a "Select" index removes that photo from both the
			// stored selection and the rows, then saves. With three photos and Select = 1, the
			// second photo goes and the third becomes index 1.
			if((resultCode == 14) && (data != null)) 
			{
				Bundle extras = data.getExtras();
				int iSelectIndex = extras.getInt("Select");				
				m_MyGlobal.remove(iSelectIndex);
				m_ArrayListItem.remove(iSelectIndex);
				m_PictureSimpleAdapter.notifyDataSetChanged();
				m_MyGlobal.SaveGlobalVariable();

			}
			break;
		case JumpRequest.SELECT_PRINTER_JUMP_REQUEST:
			// Result 16 with an SSID sets boSendData. That keeps Wi-Fi on in the RepairUIFunction
			// call below and makes the next thumbnail load open the code dialog. Any other result,
			// such as backing out of the picker, only restores the UI and turns Wi-Fi off.
			if(resultCode == 16 && data != null)
			{
				Bundle bundle = data.getExtras();
				if (bundle != null)
				{
					String strSSID = bundle.getString(PRINTER_SELECT_SSID);
					if (strSSID != null)
					{
						Log.e("Get SSID", strSSID);
						boSendData = true;
					}
							

				}
			}
			
			RepairUIFunction();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A running scan and a running socket thread are stopped before the screen is left.
	 */
	public void onBackButtonClicked(View v)
	{
		LOG.d("PoolActivity", "onBackButtonClicked");
		if(m_WifiAutoConnect!=null)
		{
			m_WifiAutoConnect.cancel(true);
			m_WifiAutoConnect = null;
		}
		if(m_StartCommand!=null)
			m_StartCommand.cancel();

		onBackPressed();
	}

	@Override
	public void onBackPressed()
	{
		LOG.d("PoolActivity", "onBackPressed");
		super.onBackPressed();
	}

	private void onStartPrintButtonClicked(View v)
	{
		// Nothing is sent without at least one selected path; otherwise an alert asks the user to
		// select photos and try again.
		if(m_MyGlobal.m_imagePath.size()>0)
		{
			WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			
			// From Android 10, apps cannot switch Wi-Fi on themselves. The system panel is shown
			// instead, and the method returns, so the user has to press print again.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (!wifiManager.isWifiEnabled()))
			{
				Intent panel = new Intent(Settings.Panel.ACTION_WIFI);

				startActivityForResult(panel, JumpRequest.ENABLE_WIFI_REQUEST);
				return;
			}

			// When OpenWifi reports false, nothing else happens and the UI stays usable.
			m_WifiConnect = new WifiConnect(this, wifiManager);

			if(m_WifiConnect.OpenWifi())
			{
				StopUIFunction();
				// The UI stays blocked from here until the scan fails or the picker returns to
				// onActivityResult.
				m_WifiAutoConnect =new WifiAutoConnect();
				m_WifiAutoConnect.execute();			
			}
		}
		else
		{
			String strTitle = getString(R.string.NO_IMAGE);
			String strMessage = getString(R.string.SELECT_TRY_AGAIN);
			showAlertDialog(strMessage, strTitle);
			if(m_Dialog != null)
			{
				m_Dialog.show();
			}
		}

	}

	/**
	 * Keeps the copy count of the tagged row at or above 0. A press at 0 does nothing; at 3 the
	 * count becomes 2 and the row text reads "Copies: 2".
	 */
	private void onMinusButtonClicked(View v)
	{
		int iItemIndex = (Integer)v.getTag();		
		int iCurCopyNum = m_MyGlobal.m_copies.get(iItemIndex);
		if(iCurCopyNum > 0)
		{
			iCurCopyNum--;
			m_MyGlobal.m_copies.set(iItemIndex, iCurCopyNum);
			HashMap<String, Object> item =  m_ArrayListItem.get(iItemIndex);
			item.put("ItemName", "Copies: " + String.valueOf(iCurCopyNum));
			m_ArrayListItem.set(iItemIndex, item);
			m_PictureSimpleAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A press at 9 does nothing, so the count never passes 9.
	 */
	private void onPlusButtonClicked(View v)
	{
		int iItemIndex = (Integer)v.getTag();		
		int iCurCopyNum = m_MyGlobal.m_copies.get(iItemIndex);
		if(iCurCopyNum < 9)
		{
			iCurCopyNum++;
			m_MyGlobal.m_copies.set(iItemIndex, iCurCopyNum);
			HashMap<String, Object> item =  m_ArrayListItem.get(iItemIndex);
			item.put("ItemName", "Copies: " + String.valueOf(iCurCopyNum));
			m_ArrayListItem.set(iItemIndex, item);
			m_PictureSimpleAdapter.notifyDataSetChanged();
		}
	}

	private void onPictureListViewItemClicked(AdapterView<?> parent, View view,
			int position, long id)
	{

		onPictureImageViewClicked(position);
	}

	private void onPictureImageViewClicked(View v)
	{
		int iItemIndex = (Integer)v.getTag();
		onPictureImageViewClicked(iItemIndex);
	}
	
	/**
	 * Opens the full-size view only while no printer search or send is running. ImageActivity can
	 * answer with result 14 to delete the photo.
	 */
	private void onPictureImageViewClicked(int iItemIndex)
	{
		if (m_bSelectPrinterState == true)
			return;

		if (m_StartCommand != null)
		{
			if (m_StartCommand.m_bRun)
				return;
		}
		Intent intent=new Intent(getApplicationContext(), ImageActivity.class);
		intent.putExtra("filePath", m_MyGlobal.m_imagePath.get(iItemIndex));
		intent.putExtra("fileIndex", iItemIndex);
		intent.putExtra("forOnlyView", 1);
		startActivityForResult(intent, JumpRequest.VIEW_IMAGE_JUMP_REQUEST);
		return;
	}
	
	/**
	 * The dialog and its listeners are built on the first call only, so later calls reuse the
	 * first title and message.
	 */
	void StartVerifyCode()
	{
		LOG.d("StartVerifyCode()");
		String strTitle = getString(R.string.WELCOM);

		String strMessage = getString(R.string.INPUT_CODE);
		showInputAlertDialog(strMessage ,strTitle);
		if(m_InputAlert_Dialog != null)
		{
			m_InputAlert_Dialog.show();
		}
	}
	private void showInputAlertDialog(String strMessage , String strTitle)
	{
		LOG.d("showInputAlertDialog()");
		if(m_InputAlert_Dialog == null)
		{
			m_InputAlert_Dialog = new Dialog(this);
			m_InputAlert_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_InputAlert_Dialog.setCanceledOnTouchOutside(false);
			m_InputAlert_Dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			m_Dialog_View = getLayoutInflater().inflate(R.layout.dialog_positive_negative_input, null);//keyin
			m_DialogTitle_TextView = (TextView)m_Dialog_View.findViewById(R.id.m_DialogTitle_TextView);
				m_DialogTitle_TextView.setText(strTitle);

			m_DialogMessage_TextView = (TextView)m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView);
			m_DialogMessage_TextView.setText(strMessage);

			m_DialogInput_EditText = (EditText)m_Dialog_View.findViewById(R.id.m_DialogInput_EditText);
			// Digits only, on one line, at most four characters, matching the four bytes
			// check_Verify_Code takes from the code.
			m_DialogInput_EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			m_DialogInput_EditText.setSingleLine();
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0]=new InputFilter.LengthFilter(4);
			m_DialogInput_EditText.setFilters(filterArray);

				m_DialogNegative_Button = (Button)m_Dialog_View.findViewById(R.id.m_DialogNegative_Button);
				m_DialogNegative_Button.setText(getResources().getString(R.string.CANCEL));
				m_DialogNegative_Button.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Cancel unblocks the UI. boSendData is already false whenever this dialog
						// is shown, so RepairUIFunction also turns Wi-Fi off.
						RepairUIFunction();

						m_InputAlert_Dialog.dismiss();
					}
				});

				m_DialogPositive_Button = (Button)m_Dialog_View.findViewById(R.id.m_DialogPositive_Button);
				m_DialogPositive_Button.setText(getResources().getString(R.string.CONFIRM));//確認鍵
				m_DialogPositive_Button.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String w_strInput = m_DialogInput_EditText.getText().toString().trim();
						boolean w_bDismissDialog = false;
						// Only exactly four characters are accepted. Anything shorter leaves the
						// dialog open and the UI blocked; cancel restores it.
						if (!(w_strInput.equals("")) && !(w_strInput.length()!= 4))
						{
							if (w_strInput.length() == 4) 
							{
								// The UI is blocked again before the worker starts. The code is
								// stored first because check_Verify_Code reads it on the worker
								// thread.
								StopUIFunction();

							    m_strVrfdCode = w_strInput;
							    m_StartCommand = new StartCommand(getContentResolver(), REQUEST_VERIFY_CODE);
							    m_StartCommand.start();
							}
							w_bDismissDialog = true;
						}
						if ( w_bDismissDialog == true )
						m_InputAlert_Dialog.dismiss();
					}
				});
			m_InputAlert_Dialog.setContentView(m_Dialog_View);
		}
	}

	/**
	 * Runs after a verified code: it opens a fresh connection and, in one thread, checks the code
	 * again and then sends every photo.
	 */
	void SendPhoto()
	{
		m_StartCommand = new StartCommand(getContentResolver(), REQUEST_SEND_PHOTO);
		m_StartCommand.start();
	}

	/**
	 * Cancels an unfinished load first, then detaches the adapter so the list does not draw the
	 * row maps while the new task writes thumbnails into them. onPostExecute attaches the adapter
	 * again.
	 */
	void ReLoadThumbnail()
	{		
		try
		{
			if(m_PreLoadImage!=null)
			{
				if(m_PreLoadImage.getStatus()!= AsyncTask.Status.FINISHED)
					m_PreLoadImage.cancel(true);					
			}
			m_PictureListView.setAdapter(null);

			LOG.i("PoolActivity", "ReLoadThumbnail");
			m_PreLoadImage=new PreLoadImages();	
			if(m_PreLoadImage!=null)
			{
				m_PreLoadImage.execute();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	private void showAlertDialog(String strMessage)
    {
	    showAlertDialog(strMessage, null); 
    }
    /**
     * A dialog still on screen is kept as it is, so a second alert raised while one shows does not
     * replace its text.
     */
    private void showAlertDialog(final String strMessage, String strTitle)
    {
		LOG.d("showAlertDialog()");
		// Rebuild an idle dialog so it shows the current message and title
		if (m_Dialog != null && !m_Dialog.isShowing())
		{
			m_Dialog = null;
		}
		if(m_Dialog == null)
		{
			m_Dialog = new Dialog(this);
			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Dialog.setCanceledOnTouchOutside(false);
			m_Dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			m_Dialog_View = getLayoutInflater().inflate(R.layout.dialog_positive, null);
			m_DialogTitle_TextView = (TextView)m_Dialog_View.findViewById(R.id.m_DialogTitle_TextView);
			if(strTitle == null)
				m_DialogTitle_TextView.setVisibility(View.INVISIBLE);
			else
			    m_DialogTitle_TextView.setText(strTitle);
			
			m_DialogMessage_TextView = (TextView)m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView);
			m_DialogMessage_TextView.setText(strMessage);
			
			m_DialogPositive_Button = (Button)m_Dialog_View.findViewById(R.id.m_DialogPositive_Button);
			m_DialogPositive_Button.setText(getResources().getString(R.string.CONFIRM));
			m_DialogPositive_Button.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					m_Dialog.dismiss();		
					// Confirming the success message closes this screen with RESULT_OK; any other
					// message only closes the dialog.
					if(strMessage.equals(getString(R.string.send_success)))
					{
						Intent intent = new Intent();	
						setResult(RESULT_OK, intent);
						finish();							
					}						
				}
			});
			m_Dialog.setContentView(m_Dialog_View);
		}
    }

	/**
	 * Runs the printer scan off the UI thread. A result above zero counts as found and opens the
	 * picker with the scanned SSIDs; zero or less shows a warning and unblocks the UI.
	 */
	public class WifiAutoConnect extends AsyncTask<Void, Integer, Integer>
	{
		@Override
		public void onProgressUpdate(Integer... values)
		{
		}

		@Override
		protected void onPostExecute(Integer result)// result 為doInBackground回傳結果
		{
			if (result > 0)
			{
				/// Printer found
				m_ProgressBar.setVisibility(View.GONE);

				// The UI stays blocked while the picker is open, and onActivityResult restores it
				// whatever the user picks.
				Intent intent = new Intent(getApplicationContext(), SelectPrinterActivity.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList(PRINTER_FIND_SSID, m_WifiConnect.getWifiSSIDList());
				intent.putExtras(bundle);
				startActivityForResult(intent, JumpRequest.SELECT_PRINTER_JUMP_REQUEST);				
			}
			else
			{
				String strTitle = getString(R.string.WARNNING);
				String strMessage = getString(R.string.CAN_NOT_FIND_PRINTER);
				showAlertDialog(strMessage, strTitle);
				if (m_Dialog != null)
				{
					m_Dialog.show();
				}
				RepairUIFunction();
			}
		}

		@Override
		protected Integer doInBackground(Void... params)// 必須重寫，它會在這個線程中運行。doInBackground()方法可以通過publishProgress()方法來更新任務的進度
		{
			return m_WifiConnect.GetHitiWifi();

		}


	}
	/**
	 * Loads the real thumbnails in the background, then reattaches the adapter. If a printer was
	 * just picked, it also blocks the UI and asks for the code.
	 */
	public class PreLoadImages extends AsyncTask<Void, Integer, String>
	{
		@Override
		public void onProgressUpdate(Integer... values)
		{
		}

		@Override
		protected void onPostExecute(String result)// result 為doInBackground回傳結果
		{

			m_ProgressBar.setVisibility(View.GONE);
			m_PictureListView.setAdapter(m_PictureSimpleAdapter);
			m_PictureSimpleAdapter.notifyDataSetChanged();

			// The flag is cleared before the prompt so a later resume does not ask again.
			if (boSendData)
			{
				boSendData = false;
				StopUIFunction();
				StartVerifyCode();
			}					
		}

		@Override
		protected String doInBackground(Void... params)// 必須重寫，它會在這個線程中運行。doInBackground()方法可以通過publishProgress()方法來更新任務的進度
		{			
			Bitmap thumbnail =null;
			int ImageCount=0;
			ImageCount = m_MyGlobal.getSelectPhotoNum();
			// If the id list and the selection count disagree, every row keeps its placeholder and
			// nothing is loaded.
			if ( m_MyGlobal.m_imageIds.size() != ImageCount)
			{
				return null;
			}
			for(int i=0;i<ImageCount;i++)
			{	
				thumbnail = null;

				try
				{
					// Blocking Glide load of a 96 by 96 centre-cropped bitmap that skips both
					// caches. get() waits for the result, which is allowed here only because this
					// runs on the background thread.
					thumbnail = Glide.with(getApplicationContext())
							.load(m_MyGlobal.m_imagePath.get(i))
							.asBitmap()
							.centerCrop()
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.skipMemoryCache(true)
							.into(96, 96)
							.get();						
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// A failed load falls back to a freshly decoded placeholder, so every row ends up
				// with a bitmap.
				if(thumbnail == null)
				{				
					LOG.d("thumbnail = null");
					thumbnail = BitmapMonitor.decodeRawResource(getResources(), R.drawable.default_picture);
				}		
				
				m_ArrayListItem.get(i).put( "ItemImage", thumbnail);
				LOG.i("m_imageIds size", String.valueOf(i));
			}						

			return null;
		}
	}
	/**
	 * Talks to the printer over one socket on its own thread. run() calls the step handler for
	 * m_iRequest every 500 ms, and each handler does one step and sets m_iCommunicationStep to the
	 * next. A request write and its response read therefore happen on separate passes. Both
	 * request types begin with the code check, because initSocket sets that as the first step.
	 */
	class StartCommand extends Thread
	{
		private static final int MAX_SEND_CHUNK_SIZE = 4194304;
		private static final int CMD_MAJOR_VERSION = 0;
		private static final int CMD_MINOR_VERSION = 9;
		int m_iRequest = -1;
		Socket m_Socket = null;
		InputStream m_InputStream = null;
		OutputStream m_OutputStream = null;
		/**
		 * Volatile because the UI thread clears it through cancel while run() polls it; every
		 * final step also clears it to leave the loop.
		 */
		volatile boolean m_bRun = false;
		/**
		 * Response buffer. Every response read here is 9 bytes, and bytes 6 and 7 both zero mean
		 * success.
		 */
		byte[] m_lpReadData = null;
		byte[] m_imageData = null;
		String m_ErrorString = null;
		SettingStep m_iCommunicationStep = SettingStep.Step_Complete;
		/**
		 * Bytes of the current response still to read, and where in m_lpReadData the next read
		 * lands. Each request step sets them to 9 and 0.
		 */
		int m_iNeedRead = 0;
		int m_offsetRead = 0;
		/**
		 * Position in m_imageData of the next chunk to send.
		 */
		long m_offsetWrite = 0;
		/**
		 * Job counter within this thread: the first photo gets job id 1 and the second gets 2. A
		 * new StartCommand starts again from 1.
		 */
		int m_iIndex = 0;
		JobInfo m_OneJob = null;


		public StartCommand(ContentResolver cr, int nRequestCode)
		{
			this.m_lpReadData = new byte[256];
			
			this.m_OneJob = new JobInfo();
			
			m_iRequest = nRequestCode;
		}
		
		@Override
		public void run()
		{


			// If the connection fails, the step becomes Step_Error, and the error check in the
			// step handler turns that into an error message on the first loop pass.
			m_bRun = true; 
			/// Init the socket
			boolean w_bInitSocket = initSocket();			
			if(w_bInitSocket == false)
			{
				m_iCommunicationStep = SettingStep.Step_Error;
				LOG.e("initSocket() : m_iCommunicationStep: "+m_iCommunicationStep);
			}			
			// For a code check alone: pass 1 writes the request, pass 2 reads the 9-byte answer
			// and sets Step_Complete, and pass 3 posts REQUEST_VERIFY_CODE and clears m_bRun, so
			// it takes at least 1.5 s. A short read keeps the same step for another pass.
			while (m_bRun)
			{
				try
				{
					LOG.e("run() : m_iRequest: "+m_iRequest);
					if (m_iRequest == REQUEST_VERIFY_CODE)
					{
						verifyCode();
					}
					if (m_iRequest == REQUEST_SEND_PHOTO)
					{
						sendPhoto();
					}
					sleep(500);
				}
				catch(Exception e)
				{
					// Any exception, including an interrupt during sleep, ends the loop without a
					// message to the handler.
					e.printStackTrace();
					m_bRun = false;
				}
			}
			// Cleanup runs once the loop ends, whether by success, error or cancel.
			closeSocket();
			removeAllResource();
			endPrograssRun();	  
		}
		/// Intial 
		public boolean initSocket()//WIFI connect
		{
			LOG.i("STEP", "StartSend");
			boolean w_bRet = false;

			InetSocketAddress  sockaddr = null;
			try 
	        {
	            // The printer is reached at 192.168.100.1:8888 unless the likoda.printer.host and
	            // likoda.printer.port settings point elsewhere. A connect that takes longer than
	            // 30 s fails as a timeout.
	            InetAddress host = InetAddress.getByName(System.getProperty("likoda.printer.host", "192.168.100.1"));
	            sockaddr = new InetSocketAddress(host, Integer.getInteger("likoda.printer.port", 8888));
	    		m_Socket = new Socket();
	    		m_Socket.connect(sockaddr, 30 * 1000); // timeout 30s 
	            m_InputStream = m_Socket.getInputStream();
	    		m_OutputStream = m_Socket.getOutputStream();
	            /// To do verify code
	    	    m_iCommunicationStep = SettingStep.Step_CheckVerifyCodeRequest;
	    		w_bRet = true;
	        }
	        catch (Exception e) 
	        {
	        	// A half-opened socket or stream is released before failure is reported.
	        	e.printStackTrace();
	            // most likely indicates a SocketTimeoutException / can't connect
	        	closeSocket();
	        	w_bRet = false;
	        }

			return w_bRet;
		}
		/**
		 * Closes output, input and socket in that order, each in its own try, so one failed close
		 * does not skip the rest. The fields are nulled so writeRequest and readResponse skip
		 * their I/O afterwards.
		 */
		public void closeSocket()
		{
			if(m_OutputStream!= null)
			{
				try {
					m_OutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_OutputStream = null;
			}
			if(m_InputStream != null)
			{
				try {
					m_InputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_InputStream = null;
			}
			if(m_Socket != null)
			{
				try {
					m_Socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_Socket = null;
			}
		}
		
		
		/**
		 * Reads the whole stream into memory in 1024-byte pieces. Any IOException makes the result
		 * null, which the caller treats as an unreadable file.
		 */
		public byte[] readBytesFromImg(InputStream imgIs)
		{						
		    boolean isSuccess = true;
		    ByteArrayOutputStream outPut=new ByteArrayOutputStream();
		    byte[] b=new byte[1024];
		    int len=0;
		    try {  
		        while((len=imgIs.read(b))!=-1){  
		            outPut.write(b, 0, len);  
		        }    
		    }catch(IOException e){  
		        isSuccess = false;
		        e.printStackTrace();  
		    }  
		    if(isSuccess)
		    {
		    	return outPut.toByteArray();
		    }
		    else
		    {
		    	return null;
		    }
		}
		
		private void verifyCode()
		{
			if (m_bRun == false)
				return;
			
			LOG.e("verifyCode() : m_iCommunicationStep: "+m_iCommunicationStep);
			// Only the four code-check steps are handled here; an initial Step_Error falls through
			// to default and is reported below.
			switch (m_iCommunicationStep)
			{
			case Step_Complete:
				verifyCode_Step_Complete();
				break;
			case Step_CompleteDueToCheckFail:
				verifyCode_Step_CompleteDueToCheckFail();
				break;
			case Step_CheckVerifyCodeRequest:
				verifyCode_Step_CheckVerifyCodeRequest();
				break;
			case Step_CheckVerifyCodeResponse:
				verifyCode_Step_CheckVerifyCodeResponse();
				break;								
			default:
				break;

			}

			// m_bRun guards the report so a cancelled run posts no error.
			if (m_iCommunicationStep == SettingStep.Step_Error && m_bRun)
			{
				String strConnectTryAgain = getString(R.string.CONNECT_TRY_AGAIN);
				String strInitialError = (m_ErrorString != null)
						? m_ErrorString : strConnectTryAgain;
						
				int iMessage = REQUEST_VERIFY_CODE_ERROR;
 
					SendMessage(iMessage, strInitialError);

				m_bRun = false;
			}
		}

		private void verifyCode_Step_Complete()
		{
			SendMessage(REQUEST_VERIFY_CODE, null);
			m_bRun = false;
		}

		private void verifyCode_Step_CompleteDueToCheckFail()
		{
			SendMessage(REQUEST_VERIFY_CODE_FAIL, null);
			m_bRun = false;
		}

		/**
		 * Writes the 11-byte code request. If the output stream is already gone, the step is left
		 * unchanged.
		 */
		private void verifyCode_Step_CheckVerifyCodeRequest()
		{
			if (m_OutputStream != null)
			{
				if (check_Verify_Code() == true)
				{
					m_iNeedRead = 9 ;//share
					m_offsetRead = 0;
					m_iCommunicationStep = SettingStep.Step_CheckVerifyCodeResponse;
					LOG.i("Step_CheckVerifyCodeRequest", "Step_CheckVerifyCodeRequest");
				}
				else
				{
					m_iCommunicationStep = SettingStep.Step_Error;
				}
			}
		}
		private void verifyCode_Step_CheckVerifyCodeResponse()
		{
			// Stays on this step until all 9 bytes have arrived. A refusal by the printer moves to
			// Step_CompleteDueToCheckFail instead.
			if (checkIsVerifyCodeResponseLegal() == false)
				return;

			m_iCommunicationStep = SettingStep.Step_Complete;
			LOG.i("Step_CheckVerifyCodeResponse", "Step_CheckVerifyCodeResponse");
		}
		/**
		 * Sequence for each photo: code check, read the file, create job, start job, data start,
		 * data chunks, data end. Each request is followed by its 9-byte response.
		 */
		private void sendPhoto()
		{
		    
			if (m_bRun == false)
				return;
			
			LOG.e("sendPhoto() : m_iCommunicationStep: "+m_iCommunicationStep);
			switch (m_iCommunicationStep)
			{
			case Step_Complete:
				sendPhoto_Step_Complete();
				break;
			case Step_CompleteDueToCheckFail:
				sendPhoto_Step_CompleteDueToCheckFail();
				break;
			case Step_CheckVerifyCodeRequest:
				sendPhoto_Step_CheckVerifyCodeRequest();
				break;
			case Step_CheckVerifyCodeResponse:
				sendPhoto_Step_CheckVerifyCodeResponse();
				break;				
			case Step_PrepareCreateJobRequest:	
				sendPhoto_Step_PrepareCreateJobRequest();
				break;				
			case Step_CreateJobRequest:	
				sendPhoto_Step_CreateJobRequest();
				break;					
			case Step_CreateJobResponse:	
				sendPhoto_Step_CreateJobResponse();
				break;					
			case Step_StartJobRequest:
				sendPhoto_Step_StartJobRequest();
				break;					
			case Step_StartJobResponse:
				sendPhoto_Step_StartJobResponse();
				break;					
			case Step_SendDataStartRequest:
				sendPhoto_Step_SendDataStartRequest();
				break;					
			case Step_SendDataStartResponse:
				sendPhoto_Step_SendDataStartResponse();
				break;					
			case Step_SendDataRequest:
				sendPhoto_Step_SendDataRequest();
				break;					
			case Step_SendDataResponse:
				sendPhoto_Step_SendDataResponse();
				break;					
			case Step_SendDataEndRequest:
				sendPhoto_Step_SendDataEndRequest();
				break;					
			case Step_SendDataEndResponse:	
				sendPhoto_Step_SendDataEndResponse();
				break;					
							
			default:
				break;

			}

			if (m_iCommunicationStep == SettingStep.Step_Error && m_bRun)
			{
				String strSendfail = getString(R.string.SEND_FAIL);
				String strInitialError = (m_ErrorString != null)
						? m_ErrorString : strSendfail;
				int iMessage = REQUEST_SEND_PHOTO_ERROR;
				SendMessage(iMessage, strInitialError);
				m_bRun = false;
			}
		}

		private void sendPhoto_Step_Complete()
		{
			SendMessage(REQUEST_SEND_PHOTO, null);
			m_bRun = false;
		}

		private void sendPhoto_Step_CompleteDueToCheckFail()
		{
			// A refused code during a send also reopens the code prompt through
			// REQUEST_VERIFY_CODE_FAIL.
			SendMessage(REQUEST_VERIFY_CODE_FAIL, null);
			m_bRun = false;
		}

		private void sendPhoto_Step_CheckVerifyCodeRequest()
		{
			if (m_OutputStream != null)
			{
				if (check_Verify_Code() == true)
				{
					m_iNeedRead = 9; //share
					m_offsetRead = 0;
					m_iCommunicationStep = SettingStep.Step_CheckVerifyCodeResponse;
					LOG.i("Step_CheckVerifyCodeRequest", "Step_CheckVerifyCodeRequest");
				}
				else
				{
					m_iCommunicationStep = SettingStep.Step_Error;
				}
			}
		}
		private void sendPhoto_Step_CheckVerifyCodeResponse()
		{
			if (checkIsVerifyCodeResponseLegal() == false)
				return;

			// After the code check, a send goes on to read the file instead of finishing.
			m_iCommunicationStep = SettingStep.Step_PrepareCreateJobRequest;
			LOG.i("Step_CheckVerifyCodeResponse", "Step_CheckVerifyCodeResponse");
			
		}		
		private void sendPhoto_Step_PrepareCreateJobRequest()
		{
			if(m_imageData != null)			
			{
				m_imageData = null;
			}
			// The first path is always taken because each sent photo is removed from the front of
			// the list.
			String path = m_MyGlobal.m_imagePath.get(0);
			try {
				// If the file cannot be opened or read, m_imageData stays null and the send fails.
				m_imageData = readBytesFromImg(getApplicationContext().getContentResolver().openInputStream(Uri.fromFile(new File(path))));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if(m_imageData != null)
			{		
				m_iIndex++;//set job_index
				m_OneJob.shJobId = (short)m_iIndex;
				// The format code comes from a case-insensitive substring match on the path, with
				// 1 as the default. "IMG_01.PNG" gives 3 and "a.jpg" keeps 1. "x.png.jpg" also
				// gives 3, because the png test runs first.
				m_OneJob.bFrmt = 1;
				if(path.toLowerCase(Locale.getDefault()).contains(".png"))
				{
					m_OneJob.bFrmt = 3;
				}
				else if(path.toLowerCase(Locale.getDefault()).contains(".bmp"))
				{
					m_OneJob.bFrmt = 4;
				}
				else if(path.toLowerCase(Locale.getDefault()).contains(".tif"))
				{
					m_OneJob.bFrmt = 5;
				}
				// Each job asks for one copy. lSize starts as the full file length and counts down
				// as chunks go out.
				m_OneJob.shCopies = 1;
				m_OneJob.lSize = m_imageData.length;
				m_OneJob.bQlty = 1;
				m_OneJob.bType = 1;
				m_OneJob.bMSize = 1;
				m_OneJob.bTxtr = 0;
				/// Sent value
				m_offsetWrite = 0;

				m_iCommunicationStep = SettingStep.Step_CreateJobRequest;
			}
			else	
			{
				/// The file could not be read
				m_iCommunicationStep = SettingStep.Step_Error;
			}
		}
		private void sendPhoto_Step_CreateJobRequest()
		{
			if (create_Job() == true)
			{
				m_iNeedRead = 9 ;//share
				m_offsetRead = 0;
				m_iCommunicationStep = SettingStep.Step_CreateJobResponse;
			}
			else
			{
				m_iCommunicationStep = SettingStep.Step_Error;
			}
					 
		}
		private void sendPhoto_Step_CreateJobResponse()
		{
			if (checkIsSendPhotoResponseLegal() == false)
				return;
			
			m_iCommunicationStep = SettingStep.Step_StartJobRequest;
		}
		
		private void sendPhoto_Step_StartJobRequest()
		{
			if (start_Job() == true)
			{	
				/// 因為 start job response 和 send data start response 一樣大，所以也可以直接共用				
				m_iNeedRead = 9;//share
				m_offsetRead = 0;
				m_iCommunicationStep = SettingStep.Step_StartJobResponse;
			}
			else
			{
				m_iCommunicationStep = SettingStep.Step_Error;
			}
		}	
		private void sendPhoto_Step_StartJobResponse()
		{
			if (checkIsSendPhotoResponseLegal() == false)
				return;
			
			m_iCommunicationStep = SettingStep.Step_SendDataStartRequest;
		}
		
		private void sendPhoto_Step_SendDataStartRequest()
		{
			if (send_Data_Start() == true)
			{	
				/// 因為 start job response 和 send data start response 一樣大，所以也可以直接共用				
				m_iNeedRead = 9 ;//share
				m_offsetRead = 0;
				m_iCommunicationStep = SettingStep.Step_SendDataStartResponse;
			}
			else
			{
				m_iCommunicationStep = SettingStep.Step_Error;
			}
		}	
		private void sendPhoto_Step_SendDataStartResponse()
		{
			if (checkIsSendPhotoResponseLegal() == false)
				return;
			
			m_iCommunicationStep = SettingStep.Step_SendDataRequest;
		}
		
		private void sendPhoto_Step_SendDataRequest()
		{
			long lSend = 0;
			// An empty file has lSize 0 and ends in Step_Error.
			if (m_OneJob.lSize > 0)
			{			    
				// The file goes out in pieces of at most MAX_SEND_CHUNK_SIZE bytes. For example, a
				// 10,000,000-byte file is sent as 4,194,304, then 4,194,304, then 1,611,392.
				long lFrSize = MAX_SEND_CHUNK_SIZE;
			    if(m_OneJob.lSize <= MAX_SEND_CHUNK_SIZE)
			    	lFrSize = m_OneJob.lSize;
			    
			    // sendData returns the chunk length on success and 0 on a failed write, and the
			    // counters move by that amount. With 5,000,000 bytes, the first pass leaves
			    // 805,696 and the second leaves 0.
			    lSend = sendData(lFrSize);			   
			    m_offsetWrite+=lSend;//Save sended file size
			    m_OneJob.lSize-=lSend;
			  				    
			    m_iNeedRead = 9 ;//share
				m_offsetRead = 0;
				m_iCommunicationStep = SettingStep.Step_SendDataResponse;
			}
			else	
			{
				m_iCommunicationStep = SettingStep.Step_Error;
			}
		}	

		private void sendPhoto_Step_SendDataResponse()
		{
			if (checkIsSendPhotoResponseLegal() == false)
				return;
			
			// Loops back for the next chunk while bytes remain; at 0 the end-of-data request
			// follows.
			if (m_OneJob.lSize > 0)
			{			    
			    m_iCommunicationStep = SettingStep.Step_SendDataRequest;
			}
			else
			{
				
				m_iCommunicationStep = SettingStep.Step_SendDataEndRequest;
			}
		}	
		
		private void sendPhoto_Step_SendDataEndRequest()
		{
			if (send_Data_End() == true)
			{	
				m_iNeedRead = 9 ;//just one cmd
				m_offsetRead = 0;
				m_iCommunicationStep = SettingStep.Step_SendDataEndResponse;
			}
			else
			{
				m_iCommunicationStep = SettingStep.Step_Error;
			}
		}			
		
		private void sendPhoto_Step_SendDataEndResponse()
		{
			if (checkIsSendPhotoResponseLegal() == false)
				return;
			
			/// Set the current file is send
			m_MyGlobal.remove(0);
			// The list row drops index 0 on the UI thread, where the handler also refreshes the
			// adapter, so the list never sees its data change unannounced.

			int msg = REQUEST_SEND_ONE_PHOTO;	
			// Posted after the removal so the handler drops the matching row 0 on the UI thread.
			SendMessage(msg, null);
			
			
			// With photos left, the per-photo counters are cleared and the next photo starts with
			// a code check on the same socket, getting job id m_iIndex + 1.
			if(m_MyGlobal.m_imagePath.size()>0)
			{
				if(m_imageData != null)
				{
					m_imageData = null;
				}
				m_offsetWrite=0;
				m_offsetRead = 0;
				m_iNeedRead = 0;
				m_iCommunicationStep = SettingStep.Step_CheckVerifyCodeRequest;
			}
			else
			{
				///Finish send
				m_iCommunicationStep = SettingStep.Step_Complete;
			}
		}			

		/// Check if the feedback is legal
		private boolean checkIsVerifyCodeResponseLegal()
		{
			/// Do we need more data of the command
			if(m_iNeedRead <= 0)
			{
				// Entering a response step with nothing left to read counts as an error.
				m_iCommunicationStep = SettingStep.Step_Error;
				return false;
			}
			/// Do we read data
			boolean w_bRet = readResponse();
			// A read failure or a closed connection is an error. A short read returns false with
			// the step unchanged, so the next pass reads the rest.
			if(w_bRet == false)
			{
				m_iCommunicationStep = SettingStep.Step_Error;
				return false;
			}
			if(m_iNeedRead != 0)
			{
				///still need data
				return false;
			}
			/// We get full data command
			if((m_lpReadData[6] == 0x00) &&
			   (m_lpReadData[7] == 0x00))
				return true;
			// A complete answer with a non-zero status means the printer refused the code, which
			// reopens the code prompt rather than showing an error.
			m_iCommunicationStep = SettingStep.Step_CompleteDueToCheckFail;
			
			return false;
		}
		/// Check if the feedback is legal
		private boolean checkIsSendPhotoResponseLegal()
		{
			/// Do we need more data of the command
			if(m_iNeedRead <= 0)
			{
				m_iCommunicationStep = SettingStep.Step_Error;
				return false;
			}
			/// Do we read data
			boolean w_bRet = readResponse();
			if(w_bRet == false)
			{
				m_iCommunicationStep = SettingStep.Step_Error;
				return false;
			}
			if(m_iNeedRead != 0)
			{
				///still need data
				return false;
			}
			/// We get full data command
			if((m_lpReadData[6] == 0x00) &&
			   (m_lpReadData[7] == 0x00))
				return true;
			// Unlike the code check, a non-zero status from any send step is a plain error.
			m_iCommunicationStep = SettingStep.Step_Error;
			
			return false;
		}

		/// End the progress
		public void endPrograssRun()
		{
			m_bRun = false;
		}
		/// Remove all the resource
		public void removeAllResource()
		{
			// Releases the buffers and the job once run() is done. SendPhoto and the code dialog
			// each create a new StartCommand for the next request.
			if(m_imageData != null)			
			{
				m_imageData = null;
			}
			m_offsetWrite = 0;
			if(m_OneJob != null)
			{
				m_OneJob = null;
			}
			if(m_lpReadData != null)
			{
				m_lpReadData = null;
			}
			m_offsetRead = 0;
			m_iNeedRead = 0;
		}
		    
	/// Write the Request command
	public int writeRequest(byte[] data, int needWrite, int offset)
	{
		// The second argument goes to OutputStream.write as the start index and the third as the
		// byte count, so writeRequest(buf, 0, 11) writes bytes 0 to 10. It returns that count
		// after a flush, or 0 if the stream is missing or the write throws; callers compare it
		// with the count they asked for.
		if(m_OutputStream != null)
		{
			try
			{
				m_OutputStream.write(data, needWrite, offset);
				m_OutputStream.flush();
				return offset;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return 0;
	}
	/// Read the response 
	public boolean readResponse()
	{
		int w_iRead = 0;
		boolean w_bRet = true;
		if(m_InputStream != null)
		{
			try
			{
				// Asks for at most the bytes still missing and places them after those already
				// read. For example, 5 bytes now and 4 on the next pass fill offsets 0 to 8.
				w_iRead = m_InputStream.read(m_lpReadData, m_offsetRead, m_iNeedRead);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				w_bRet = false;
			}
			// A read of 0 bytes leaves both counters as they were, so the same response step
			// simply runs again on the next loop pass; -1 means the printer closed the connection.
			if(w_iRead < 0)
				w_bRet = false;
			if(w_iRead > 0)
			{
				m_iNeedRead -= w_iRead;
				m_offsetRead += w_iRead;
			}
		}
		return w_bRet;
	}
	/**
	 * Request layout: a four-byte ASCII header, the major and minor command versions, the four
	 * code characters, then a closing 0xFF, 11 bytes in all.
	 */
	public boolean check_Verify_Code()
	{
		LOG.i("STEP", "Check_Verify_Code");		
		byte[] w_buffer = new byte[11];
		/// We send a request
		w_buffer[0] = 'H';
		w_buffer[1] = 'i';
		w_buffer[2] = 'T';
		w_buffer[3] = 'i';
		w_buffer[4] = CMD_MAJOR_VERSION;
		w_buffer[5] = CMD_MINOR_VERSION;

		// the four digits of the verify code
		w_buffer[6] = (byte)m_strVrfdCode.charAt(0);
		w_buffer[7] = (byte)m_strVrfdCode.charAt(1);
		w_buffer[8] = (byte)m_strVrfdCode.charAt(2);
		w_buffer[9] = (byte)m_strVrfdCode.charAt(3);

		w_buffer[10] = (byte)0xFF;

		int w_iWrite = 0;
		w_iWrite = writeRequest(w_buffer, 0, 11);

		if(w_iWrite == 11)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Builds a 54-byte job request in a 256-byte buffer. Job id and copies each go big-endian in
	 * two bytes, and the file length goes big-endian in bytes 29 to 32. Format, quality, type,
	 * media size and texture take one byte each, and 0xFF closes the message at byte 53. For a
	 * 1,500,000-byte file, bytes 29 to 32 are 0x00 0x16 0xE3 0x60.
	 */
	public boolean create_Job()
	{
		byte[] buffer = new byte[256];
		buffer[0]  = 'H';
		buffer[1]  = 'i';		
		buffer[2]  = 'T';
		buffer[3]  = 'i';
		buffer[4]  = CMD_MAJOR_VERSION;
		buffer[5]  = CMD_MINOR_VERSION;
		buffer[6]  = 0x02;//Printer job language
		buffer[7]  = 0x01;//Create job
		buffer[8]  = 0x02;
		buffer[9]  = 0x02;
		buffer[10] = 0x01;
		buffer[11] = 0x02;
		
		buffer[12] = (byte) (m_OneJob.shJobId>>8);
		buffer[13] = (byte) (m_OneJob.shJobId & 0xFF);
		buffer[14] = 0x01;
		buffer[15] = 0x01;
		buffer[16] = 0x0a;
		buffer[17] = 0x01;
		buffer[18] = m_OneJob.bFrmt;
		buffer[19] = 0x02;
		buffer[20] = 0x02;
		buffer[21] = 0x02;
		buffer[22] = 0x02;
		buffer[23] = (byte) (m_OneJob.shCopies>>8);
		buffer[24] = (byte) (m_OneJob.shCopies & 0xFF);
		buffer[25] = 0x03;
		buffer[26] = 0x02;
		buffer[27] = 0x03;		
		buffer[28] = 0x04;		
		buffer[29] = (byte)(m_OneJob.lSize >> 24);
		buffer[30] = (byte)(m_OneJob.lSize >> 16);
		buffer[31] = (byte)(m_OneJob.lSize >> 8);
		buffer[32] = (byte)m_OneJob.lSize;

		buffer[33] = 0x01;
		buffer[34] = 0x01;		
		buffer[35] = 0x07;
		buffer[36] = 0x01;
		buffer[37] = m_OneJob.bQlty;
		
		buffer[38] = 0x01;//unknow
		buffer[39] = 0x01;
		buffer[40] = 0x08;
		buffer[41] = 0x01;			
		buffer[42] = m_OneJob.bType;
		
		buffer[43] = 0x01;//unknow
		buffer[44] = 0x01;		
		buffer[45] = 0x09;	//尺寸
		buffer[46] = 0x01;			
		buffer[47] = m_OneJob.bMSize;
		
		buffer[48] = 0x09;//media type			
		buffer[49] = 0x01;			
		buffer[50] = 0x0e;
		buffer[51] = 0x01;
		buffer[52] = m_OneJob.bTxtr;//紙張類型、影像材質				
		buffer[53] = (byte)0xFF;
		int w_iWrite = 0;
		w_iWrite = writeRequest(buffer, 0, 54);//Send Finish
		if(w_iWrite == 54)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * 15-byte request that names the job created before by its big-endian id in bytes 12 and 13;
	 * job id 1 gives 0x00 0x01.
	 */
	public boolean start_Job()
	{	    
		byte[] w_buffer = new byte[15];
		w_buffer[0] = 'H';
		w_buffer[1] = 'i';
		w_buffer[2] = 'T';
		w_buffer[3] = 'i';
		w_buffer[4] = CMD_MAJOR_VERSION;
		w_buffer[5] = CMD_MINOR_VERSION;
		w_buffer[6] = 0x02;
		w_buffer[7] = 0x02;   //start job
		w_buffer[8] = 0x02;
		w_buffer[9] = 0x02;
		w_buffer[10] = 0x01;
		w_buffer[11] = 0x02;

		w_buffer[12] = (byte)(m_OneJob.shJobId >> 8);
		w_buffer[13] = (byte)m_OneJob.shJobId;

		w_buffer[14] = (byte)0xFF;
		int w_iWrite = 0;
		w_iWrite = writeRequest(w_buffer, 0, 15);
		if(w_iWrite == 15)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * 34-byte request. Bytes 29 to 32 carry the full file length, since no chunk has been sent
	 * when this step runs.
	 */
	public boolean send_Data_Start()
	{
		byte[] buffer = new byte[64];
		buffer[0]  = 'H';
		buffer[1]  = 'i';		
		buffer[2]  = 'T';
		buffer[3]  = 'i';
		buffer[4]  = CMD_MAJOR_VERSION;
		buffer[5]  = CMD_MINOR_VERSION;
		buffer[6]  = 0x04;//send_data
		buffer[7]  = 0x01;//job_start
		buffer[8]  = 0x01;
		
		buffer[9]  = 0x04;
		buffer[10] = 0x01;
		buffer[11] = 0x01;
		buffer[12] = 0x0a;
		buffer[13] = 0x02;
		buffer[14] = 0x04;	
		buffer[15] = 0x08;//8 FLAG
		buffer[16] = 0x00;//unknow		
		buffer[17] = 0x00;//unknow		
		buffer[18] = 0x00;//unknow		
		buffer[19] = 0x00;//unknow			
		buffer[20] = 0x00;
		buffer[21] = 0x00;
		buffer[22] = 0x00;			
		buffer[23] = 0x00;//unknow			
		buffer[24] = 0x01;			
		buffer[25] = 0x03;
		buffer[26] = 0x04;	
		buffer[27] = 0x02;
		buffer[28] = 0x04;	
		buffer[29] = (byte)(m_OneJob.lSize>>24);
		buffer[30] = (byte)(m_OneJob.lSize>>16);
		buffer[31] = (byte)(m_OneJob.lSize>>8);
		buffer[32] = (byte)m_OneJob.lSize;
		buffer[33] = (byte)0xFF;
		int w_iWrite = 0;
		w_iWrite = writeRequest(buffer, 0, 34);
		if(w_iWrite == 34)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Writes a 13-byte header whose last four bytes give the chunk length big-endian, then the
	 * chunk itself starting at m_offsetWrite. For a 4,194,304-byte chunk those bytes are 0x00 0x40
	 * 0x00 0x00. If the header write fails, nothing else is sent and 0 is returned.
	 */
	public long sendData(long send_size)
	{	    
		byte [] bytes = new byte[16];
		int offset = 0;
		long lSize = send_size;
		bytes[offset++]  = 'H';
		bytes[offset++]  = 'i';		
		bytes[offset++]  = 'T';
		bytes[offset++]  = 'i';
		bytes[offset++]  = CMD_MAJOR_VERSION;
		bytes[offset++]  = CMD_MINOR_VERSION;
		bytes[offset++]  = 0x04;//send_data
		bytes[offset++]  = 0x03;
		bytes[offset++] = (byte)0xFF;	
		// size of the following data chunk
		bytes[offset++] = (byte)(lSize >> 24);
		bytes[offset++] = (byte)(lSize >> 16);
		bytes[offset++] = (byte)(lSize >> 8);
		bytes[offset++] = (byte)lSize;

		int w_iWrite = 0;
		w_iWrite = writeRequest(bytes, 0, offset);
		
		if(w_iWrite == 13)
		{
			return writeRequest(m_imageData, (int)m_offsetWrite, (int)lSize);
		}
		else
			return 0;	
	}	
	
	/**
	 * 9-byte end-of-data request for the current job.
	 */
	public boolean send_Data_End()
	{
		byte[] buffer = new byte[16];
		buffer[0]  = 'H';
		buffer[1]  = 'i';		
		buffer[2]  = 'T';
		buffer[3]  = 'i';
		buffer[4]  = CMD_MAJOR_VERSION;
		buffer[5]  = CMD_MINOR_VERSION;
		buffer[6]  = 0x04;//send_data
		buffer[7]  = 0x02;//job_end
		buffer[8]  = (byte)0xFF;
	
		int w_iWrite = 0;
		w_iWrite = writeRequest(buffer, 0, 9 );
		if(w_iWrite == 9)
		{
			return true;
		}
		else
			return false;
	}   
	/**
	 * Closing the socket from the UI thread also unblocks a pending read in run(); with m_bRun
	 * false, the failed read then ends the loop without an error message.
	 */
	public void cancel()
	{
		this.m_bRun = false;
		closeSocket();
	}
	}
	/**
	 * Reuses recycled rows and tags the two image views before SimpleAdapter binds the data. The
	 * check mark gets a String tag, and the picture gets its row position, which the click handler
	 * turns back into an index.
	 */
	class PictureSimpleAdapter extends SimpleAdapter
	{
		ImageView m_PictureImageView = null;
		ImageView m_PictureCheckImageView = null;
		
		public PictureSimpleAdapter(Context context,
		        List<? extends Map<String, ?>> data, int resource, String[] from,
		        int[] to) 
		{
			super(context, data, resource, from, to);
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{		
			View v = convertView;
			if (v == null)
				v = View.inflate(PoolActivity.this,R.layout.item_pool,null);						
			
			m_PictureCheckImageView = (ImageView)v.findViewById(R.id.m_PictureCheckImageView);			
			m_PictureCheckImageView.setVisibility(View.VISIBLE);
			m_PictureCheckImageView.setTag("CheckImageView");	
				
			m_PictureImageView = (ImageView)v.findViewById(R.id.m_PictureImageView);
			// The position tag is set on every call because a recycled row may have shown another
			// position.
			m_PictureImageView.setTag(position);
			m_PictureImageView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PoolActivity.this.onPictureImageViewClicked(v);
				}
			});
			
			return super.getView(position, v, parent);
		}
		
	}

	/**
	 * Bitmaps are set directly. An image view without a String tag is resized to m_iItemSize on
	 * both sides, so the picture scales with the screen while the tagged check mark keeps its
	 * layout size. ImageButtons are reported as handled so SimpleAdapter leaves them alone;
	 * everything else falls back to default binding.
	 */
	class MyViewBinder implements SimpleAdapter.ViewBinder 
	{
		/**
		 * setViewValue : 放資料進去介面
		 */
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation)
		{
			if(view instanceof ImageView & data instanceof Bitmap)
			{
				ImageView iv = (ImageView) view;
				
				iv.setImageBitmap((Bitmap) data);
				if((iv.getTag() instanceof String) == false)
				{
				    iv.getLayoutParams().height = m_iItemSize;
				    iv.getLayoutParams().width = m_iItemSize;
				}

				return true;
			}
			///for other value
			else
			{
				if (view instanceof ImageButton)
				{
					return true;
				}
				return false;
			}
		}
	}
	/**
	 * Called from the StartCommand thread, and the Handler delivers the message on the UI thread.
	 * Text, when given, travels in the bundle under PrintHandler.MSG.
	 */
	public void SendMessage(int iMessageType ,String strContent)
	{
		
		Message msg = Message.obtain();
		msg.what = iMessageType;
		if(strContent != null)
		{
			Bundle bl = new Bundle();
			bl.putString(PrintHandler.MSG, strContent);
			msg.setData(bl);
		}
		m_PrintHandler.sendMessage(msg);
		
	}
	@SuppressLint("HandlerLeak")
	class PrintHandler extends Handler    
	{
		final static String MSG = "MSG";
	
		@Override
		public void handleMessage(Message msg)
		{
			// REQUEST_VERIFY_CODE starts the photo send, so a passed code check is followed by a
			// second connection. A refused code reopens the prompt while the UI stays blocked.
			switch (msg.what)
			{
				case REQUEST_VERIFY_CODE:
					SendPhoto();
					break;					
				case REQUEST_SEND_PHOTO://sent photo complete				
					FlurryAgent.onEvent("UI_PAGE_kiosk_TARGET_print_complete");//完整
					RepairUIFunction();
					// Confirming this alert finishes the activity with RESULT_OK, because
					// showAlertDialog matches this exact message.
					showAlertDialog(getString(R.string.send_success),getString(R.string.reminder));//列印成功的字樣
					if (m_Dialog != null)
					{
						m_Dialog.show();
					}
				  break;
				// The worker has already dropped the photo; its row goes here, with the redraw.
				case REQUEST_SEND_ONE_PHOTO:
					m_ArrayListItem.remove(0);
					m_PictureSimpleAdapter.notifyDataSetChanged();
					break;
				  
				case REQUEST_VERIFY_CODE_ERROR:
				case REQUEST_SEND_PHOTO_ERROR:  												
				  RepairUIFunction();
				  
				  Bundle bundle = msg.getData();				
				  String strTitle = getString(R.string.ERROR);
			      String strMessage = (bundle != null) ? bundle.getString(MSG) : null;			      
			      showAlertDialog(strMessage ,strTitle);			     
				  if(m_Dialog != null)
				  {
					  m_Dialog.show();
				  }				  
				  break;
				case REQUEST_VERIFY_CODE_FAIL:
					StartVerifyCode();
				break;
					
			}
		}
	}
	/**
	 * Undoes StopUIFunction. Wi-Fi is turned off only when no printer has just been picked, so the
	 * connection survives the return from the picker.
	 */
	void RepairUIFunction()
    {
		m_ProgressBar.setVisibility(View.GONE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		m_StartPrintButton.setEnabled(true);

		m_bSelectPrinterState = false;
		if (m_WifiConnect != null)
		{
			if (boSendData == false)
			{
				m_WifiConnect.CloseWifi();
			}
		}
    }
    /**
     * Shows the spinner, keeps the screen on during the scan or send, disables the print button
     * and makes image taps do nothing.
     */
    void StopUIFunction()
    {
    	m_ProgressBar.setVisibility(View.VISIBLE);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	m_StartPrintButton.setEnabled(false);

		m_bSelectPrinterState = true;
    }
	
	/**
	 * Opens the system Wi-Fi settings with OPEN_WIFI_JUMP_REQUEST as the request code.
	 */
	void OpenWifi()
	{		
		Intent intent =new Intent(Settings.ACTION_WIFI_SETTINGS); 
        startActivityForResult(intent , JumpRequest.OPEN_WIFI_JUMP_REQUEST);
	}
	/**
	 * True only when the WIFI_ON system setting reads "1".
	 */
	public boolean WifiState()
	{
		boolean bRet = false;
		String string = Settings.System.getString(getContentResolver(), Settings.System.WIFI_ON);
		bRet = string .equals("1");
		return bRet;
	}
}
