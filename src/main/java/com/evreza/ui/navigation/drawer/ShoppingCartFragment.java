/*
 * Lists the print items stored in the local shopping-cart database and lets the user edit, delete
 * or re-texture each one, or go on to checkout. Each onStart purges overdue items, clears a
 * working folder, reloads the rows into m_DbItemArrayList, and then redraws the list, the title
 * lines and the host's cart-count badge. The list adapter, the title methods and the badge all
 * read that one list, so each change re-queries it before redrawing. Checkout first requires a
 * login, then shows a network reminder that the user can turn off, then opens MemberActivity. That
 * activity's result moves the drawer to order tracking. Dialogs are built lazily once and reused.
 */
package com.evreza.ui.navigation.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.flurry.android.FlurryAgent;
import com.evreza.debug.LogManager;
import com.evreza.image.BitmapMonitor;
import com.evreza.likoda.GlobalImageEditInfo;
import com.evreza.likoda.GlobalPrintOption;
import com.evreza.likoda.JumpRequest;
import com.evreza.likoda.MemberActivity;
import com.evreza.likoda.PhotoSizeSourceActivity;
import com.evreza.likoda.R;
import com.evreza.sql.shoppingcart.ShoppingCartCheckDeadline;
import com.evreza.sql.shoppingcart.ShoppingCartDbAdapter;
import com.evreza.sql.shoppingcart.ShoppingCartItem;
import com.evreza.utility.UserInfo;
import com.evreza.utility.UtilityFolderFunction;
import com.evreza.utility.UtilityValueConvert;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Fields are filled in lifecycle order: onAttach sets the host, onCreate the helpers and LOG,
 * onCreateView the views. Anything that touches views or LOG therefore needs onCreateView and
 * onCreate to have run first.
 */
public class ShoppingCartFragment extends Fragment 
{
	private TextView m_TopNumber_TextView = null;
	private TextView m_TopDate_TextView = null;
	private Button m_AddPrintItem_Button = null;
	private Button m_Checkout_Button = null;
	
	/**
	 * Replaced on every queryShoppingCartDB call. The delete dialog and updateTexture write
	 * through it and then close it, so a query must run before each of those writes.
	 */
	private ShoppingCartDbAdapter m_ShoppingCartDbAdapter = null;
	private ShoppingCartItemAdapter m_ShoppingCartItemAdapter = null;
	/**
	 * Recreated on every onStart and used only inside checkShoppingCartDeadline.
	 */
	private ShoppingCartCheckDeadline m_ShoppingCartCheckDeadline = null;
	/**
	 * Built once in onCreate, and its getItem supplies each fresh list of cart rows.
	 */
	private ShoppingCartItem m_ShoppingCartItem = null;
	
	/**
	 * Database row id of the item whose delete button was last pressed. It stays -1 until then,
	 * and the reused delete dialog reads it when OK is clicked, not when the dialog is built.
	 */
	private long mRowId = -1;
	
	/**
	 * Each map is one cart row keyed by column name ("_id", "type", "size", "texture",
	 * "createdDate" and so on). It is replaced wholesale on every query, and the adapter built in
	 * showItem holds the same list instance.
	 */
	private ArrayList<HashMap<String, Object>> m_DbItemArrayList = null;
	private ListView m_PrintItem_ListView = null;
	
	/** 存放最舊日期的排序 */
	private String m_OldestDate = null;
	
	/** Object */
	private NavigationDrawerActivity m_NavigationDrawerActivity = null;
	/**
	 * Shared edit-info holder. getGeneralPhotoThumbnail reinitialises and restores it for each row
	 * it binds, so its contents reflect whichever row was bound last.
	 */
	private GlobalImageEditInfo m_GlobalImageEditInfo  = null;
	private UtilityValueConvert m_UtilityValueConvert = null;
	private UtilityFolderFunction m_UtilityFolderFunction = null;
	private LogManager LOG = null;
	
	/** Dialog */
	private Dialog m_Dialog = null;
	/**
	 * The delete, texture and checkbox dialogs each keep their own Dialog but share m_Dialog_View
	 * and the title, message and button fields. Building one overwrites the references left by
	 * another.
	 */
	private Dialog m_Texture_Dialog = null;
	private Dialog m_Checkbox_Dialog = null;
	private View m_Dialog_View = null;
	private TextView m_DialogTitle_TextView = null;
	private TextView m_DialogMessage_TextView = null;
	private CheckBox m_CheckBox = null;
	private Button m_DialogNegative_Button = null;
	private Button m_DialogPositive_Button = null;
	
	/** ProgressBar */
	private ProgressBar m_ProgressBar = null;
	
	/** RelativeLayout */
	private RelativeLayout m_Top_RelativeLayout = null;
	private RelativeLayout m_MidItem_RelativeLayout = null;
	private RelativeLayout m_NoItem_RelativeLayout = null;
	
	/** User statement **/
	private View m_NeedLogin_View = null;
	/**
	 * Built once by createAlertDialog_needlogin and reused on every later checkout attempt made
	 * while logged out.
	 */
	private Dialog m_NeedLogin_Dialog = null;
	
	private Button m_Register_Button = null;
	private Button m_Login_Button = null;
	private Button m_Cancel_Button = null;
	
	//Override---------------------------------------------------------
	@Override
	public void onAttach(Activity activity) 
	{
		// Any host that is not a NavigationDrawerActivity makes this cast throw
		// ClassCastException. Every callback into the drawer relies on this reference.
		super.onAttach(activity);		
		m_NavigationDrawerActivity = (NavigationDrawerActivity)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);				
		// Must come before any LOG call, because LOG stays null until initLogManager runs.
		initLogManager();		
		LOG.d("onCreate()");
				
		m_GlobalImageEditInfo = new GlobalImageEditInfo(this.getActivity());
		m_UtilityValueConvert = new UtilityValueConvert(this.getActivity());
		m_UtilityFolderFunction = new UtilityFolderFunction(this.getActivity());
		m_ShoppingCartItem = new ShoppingCartItem(this.getActivity());
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {    	
    	LOG.d("onCreateView()");
    	
    	// No parent is passed, so the layout root's params are not resolved against the container.
    	// The view is returned for the fragment manager to attach.
    	View mView = inflater.inflate(R.layout.fragment_shopping_cart, null);
    	
    	initUIComponent(mView);
    	
        return mView;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		LOG.d("onActivityCreated()");
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		LOG.d("onStart()");
		
		//Check shopping cart deadline to delete
		checkShoppingCartDeadline();	
		
		//delete likoda folder
		deleteLikodaFolder();
		
		//Query database
		queryShoppingCartDB();
		
		//Have items or not
		showItem();
		
		//title from font-end
		setTitleNumber();
		// setTitleDate relies on m_OldestDate having been set by the query just above.
		setTitleDate();
		
		//Update to UI
		m_NavigationDrawerActivity.updateUIShoppintCartItemsCount(m_DbItemArrayList.size());
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		LOG.d("onResume()");
	}
	
	@Override
	public void onPause() 
	{	
		LOG.d("onPause()");
				
		super.onPause();
	}
	
	@Override
	public void onStop() 
	{
		LOG.d("onStop()");
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() 
	{
		LOG.d("onDestroy()");
		super.onDestroy();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {	
    	LOG.d("onActivityResult()");
    	   	
    	// Canceled or failed results skip both branches and go straight to super.
    	if (resultCode == Activity.RESULT_OK)
		{	    				    		
    		/** 1.PhotoSizeSourceActivity onActivityResult **/
    		if(requestCode == JumpRequest.SHOPPINGCART_SIZE_SOURCE_REQUEST)
    		{    	   		
	    		// A missing extra defaults to CANCEL_PRINT, which does nothing. Only CLICK_BACK
	    		// has an effect here: it makes the drawer host perform its back action.
	    		int Select_Check = data.getIntExtra("SELECT_PRINT_CHECK", JumpRequest.CANCEL_PRINT); 
				if(Select_Check == JumpRequest.CANCEL_PRINT || Select_Check == JumpRequest.ADD_TO_SHOPPING_CART)
				{
					//Do nothing
				}
				else if(Select_Check == JumpRequest.CLICK_BACK)
				{
					m_NavigationDrawerActivity.setOnBackPressed();
				}
				else
				{
					//Do nothing					
				}					
    		}

    		/** 2.MemberActivity onActivityResult **/		
    		if(requestCode == JumpRequest.SHOPPINGCART_PAY)
    		{
    			// A missing extra defaults to the store variant. Any value other than the two
    			// tested ones leaves the fragment as it is.
    			int nItem = data.getIntExtra("NAVIGATION_DRAWER_SELECTITEM", JumpRequest.ORDER_TRACKING_REQUEST_STORE);
    			if(nItem == JumpRequest.ORDER_TRACKING_REQUEST_STORE)
    			{	
    				//queryDb to ShoppingCart, Update number;
    				queryShoppingCartDB();
    				m_NavigationDrawerActivity.updateUIShoppintCartItemsCount(m_DbItemArrayList.size());
    				
    				m_NavigationDrawerActivity.setOrderType(JumpRequest.ORDER_TRACKING_REQUEST_STORE);
    				m_NavigationDrawerActivity.setSelectItem(NavigationDrawerActivity.POSITION_ORDER_TRACKING_FRAGMENT);	
    			}
    			else if(nItem == JumpRequest.ORDER_TRACKING_REQUEST_HOME)
    			{
    				//queryDb to ShoppingCart, Update number;
    				queryShoppingCartDB();
    				m_NavigationDrawerActivity.updateUIShoppintCartItemsCount(m_DbItemArrayList.size());
    				
    				m_NavigationDrawerActivity.setOrderType(JumpRequest.ORDER_TRACKING_REQUEST_HOME);
    				m_NavigationDrawerActivity.setSelectItem(NavigationDrawerActivity.POSITION_ORDER_TRACKING_FRAGMENT);
    			}
    		}
		}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }    
    
    //User declare method----------------------------------------------
	private void initLogManager()
	{
		// The debug level is read from a string resource. A non-numeric value there makes parseInt
		// throw, and onCreate then fails.
		int DEBUG_FRAGMENT = Integer.parseInt(getString(R.string.ShoppingCartFragment_DEBUG_LOG));
		String TAG = getClass().getSimpleName();
		LOG = new LogManager(DEBUG_FRAGMENT, "MyLog: " + TAG);
	}
	
	private void initUIComponent(View mView)
    {
		LOG.d("initUIComponent()");
		
		//ProgressBar
		m_ProgressBar = (ProgressBar)mView.findViewById(R.id.m_ProgressBar);
		
		//RelativeLayout
		m_Top_RelativeLayout = (RelativeLayout)mView.findViewById(R.id.m_Top_RelativeLayout);
		m_MidItem_RelativeLayout = (RelativeLayout)mView.findViewById(R.id.m_MidItem_RelativeLayout);
		m_NoItem_RelativeLayout = (RelativeLayout)mView.findViewById(R.id.m_NoItem_RelativeLayout);
		
		//Top View
        m_TopNumber_TextView = (TextView)mView.findViewById(R.id.m_TopNumber_TextView);
        m_TopDate_TextView = (TextView)mView.findViewById(R.id.m_TopDate_TextView);
        
		//Mid View
        m_PrintItem_ListView = (ListView)mView.findViewById(R.id.m_PrintItem_ListView);
        
		//Bottom View
        m_AddPrintItem_Button = (Button)mView.findViewById(R.id.m_AddPrintItem_Button);
        // Adding an item only switches the drawer to the home screen, as onAddPrintItemClick
        // shows.
        m_AddPrintItem_Button.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				onAddPrintItemClick();	
			}
		});
        
        m_Checkout_Button = (Button)mView.findViewById(R.id.m_Checkout_Button);
        m_Checkout_Button.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				onCheckoutClick();	
			}
		});
    }
	
	private void checkShoppingCartDeadline()
	{
		// A new checker is built on each call. The following three steps all take the same id
		// list, so rows, edit info and temp folders are removed for exactly the same items.
		m_ShoppingCartCheckDeadline = new ShoppingCartCheckDeadline(this.getActivity());
		
		//Step: query Overdue Items
		ArrayList<Long>OverdueArrayList = m_ShoppingCartCheckDeadline.queryOverdueItems();
		
		//Step: delete Overdue Items
		m_ShoppingCartCheckDeadline.deleteOverdueItems(OverdueArrayList);
		
		//Step: delete Overdue EditInfo
		m_ShoppingCartCheckDeadline.deleteOverdueEditInfo(OverdueArrayList);
		
		//Step: delete Overdue idTemp folder
		m_ShoppingCartCheckDeadline.deleteOverdueIdTempFolder(OverdueArrayList);	
	}
	
	private void deleteLikodaFolder()
	{
		// Called on every onStart, after the overdue cleanup.
		m_UtilityFolderFunction.deleteLikodaFolder();
	}
	
	private void queryShoppingCartDB()
	{
		LOG.d("queryShoppingCartDB()");
		
		//database
		m_ShoppingCartDbAdapter = new ShoppingCartDbAdapter(this.getActivity());
		m_DbItemArrayList = new ArrayList<HashMap<String,Object>>();
				
		m_OldestDate = null;
		
		// The new ArrayList created just above is discarded at once and replaced by getItem's
		// list.
		m_DbItemArrayList = m_ShoppingCartItem.getItem();
		
		int nSize = m_DbItemArrayList.size();
		
		// When the cart is empty m_OldestDate stays null, and setTitleDate then hides the date
		// line.
		if(nSize > 0)
		{
			//Set TitleDate, The oldest date.
			m_OldestDate = (String)m_DbItemArrayList.get(nSize-1).get("createdDate");
		}
	}
	
	private void showItem()
	{
		LOG.d("showItem()");
		
		// When rows exist a new adapter is bound over the current list, so the list shows fresh
		// data after every query.
		if(m_DbItemArrayList.size() > 0)
		{
			m_ShoppingCartItemAdapter = new ShoppingCartItemAdapter(this.getActivity(), m_DbItemArrayList);
			m_PrintItem_ListView.setAdapter(m_ShoppingCartItemAdapter);
			
			m_Checkout_Button.setEnabled(true);				
		}
		else
		{
			// When the cart is empty, the header and the list are hidden, the empty-cart layout is
			// shown and checkout is disabled.
			m_Top_RelativeLayout.setVisibility(View.GONE);
			m_MidItem_RelativeLayout.setVisibility(View.GONE);
			m_NoItem_RelativeLayout.setVisibility(View.VISIBLE);
			m_Checkout_Button.setEnabled(false);				
		}
	}
	
	private String changeOtherTexture(String fTexture)
	{
		// Takes the localized texture name shown on a row and returns the opposite one for the
		// toggle button. GLOSSY gives FOGGY and FOGGY gives GLOSSY; any other text falls back to
		// FOGGY.
		String fChangeTexture = getString(R.string.FOGGY);		
		if(fTexture.equals(getString(R.string.GLOSSY)))
		{
			fChangeTexture = getString(R.string.FOGGY);
		}
		else if(fTexture.equals(getString(R.string.FOGGY)))
		{
			fChangeTexture = getString(R.string.GLOSSY);
		}
		return fChangeTexture;
	}
	
	private void setTitleNumber()
	{
		LOG.d("setTitleNumber()");
		
		// The row count fills the number_of_print_item format, so three rows give that message
		// with 3.
		String fMessage = getResources().getString(R.string.number_of_print_item, m_DbItemArrayList.size());					
		m_TopNumber_TextView.setText(fMessage);
	}
	
	private void setTitleDate()
	{
		LOG.d("setTitleDate()");
		
		if(m_OldestDate != null)
		{
			final String fFormat = "yyyy/MM/dd";
			// Parses createdDate with the Date(String) constructor, so the stored text must be in
			// a form that constructor accepts or it throws IllegalArgumentException.
			Date d = new Date(m_OldestDate);
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			// The payment deadline shown is the oldest item's date plus 10 days. An item created
			// on the 25th of a 30-day month shows the 5th of the next month in yyyy/MM/dd form.
			cal.add(Calendar.DATE, 10);
			Date newDate = cal.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat(fFormat, Locale.getDefault());
			
			String fAddTime = sdf.format(newDate);
			String fMessage = getResources().getString(R.string.complete_payment_before_day, fAddTime);
			m_TopDate_TextView.setText(fMessage);
		}
		else
		{
			//item is null
			m_TopDate_TextView.setVisibility(View.INVISIBLE);
		}
	}
		
	private void onAddPrintItemClick()
	{
		LOG.d("onAddPrintItemClick()");
		
		//Do Checkshare item to "false"
		m_NavigationDrawerActivity.setCheckShare(false);
		m_NavigationDrawerActivity.setSelectItem(NavigationDrawerActivity.POSITION_HOME_FRAGMENT);
	}
	
	private void onCheckoutClick()
	{
		LOG.d("onCheckoutClick()");
		
		//Do Checkshare item to "false"
		m_NavigationDrawerActivity.setCheckShare(false);
		
        //Step: check "Have been login to go to network connect" or "Go to network connect statement."			
		if(UserInfo.HaveLogin(this.getActivity()) == false)
		{
			createAlertDialog_needlogin();
			
			//Show dialog: need login
			if(m_NeedLogin_Dialog != null)
			{
				m_NeedLogin_Dialog.show();
			}
		}
		else
		{	     		
			//Step: check user setting "Use Mobile Network to Upload"	
			checkNetworkAlertDialog();
		}
	}
		
	private void checkout()
	{
		LOG.d("checkout()");
		
		//Step: go to MemberActivity
		Intent i = new Intent(this.getActivity(), MemberActivity.class);		
		Bundle bundle = new Bundle();
		
		// Tells MemberActivity which load path to take. Its result comes back under
		// SHOPPINGCART_PAY and is handled in onActivityResult.
		bundle.putString("BUNDLE_M_FROM_WHERE", MemberActivity.MEMBER_ACTIVITY_LOAD_PATH.GO_TO_ONLINE_PRINT_TEMP_THUMBNAIL_UPLOAD.toString());
		
		i.putExtras(bundle);				
		startActivityForResult(i, JumpRequest.SHOPPINGCART_PAY);
	}
		
	/** createAlertDialog_candel: OK or Cancel */
	private void showCandelAlertDialog()
	{
		LOG.d("showCandelAlertDialog()");
		
		// Built only once. The OK handler reads mRowId when clicked, so the same dialog serves
		// every row's delete button.
		if(m_Dialog == null)
		{
			m_Dialog = new Dialog(this.getActivity());
			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Only the buttons close the dialog. A touch outside does not.
			m_Dialog.setCanceledOnTouchOutside(false);	
			m_Dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			
			m_Dialog_View = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_positive_negative, null);
			
			//title
			m_DialogTitle_TextView = (TextView)m_Dialog_View.findViewById(R.id.m_DialogTitle_TextView);
			m_DialogTitle_TextView.setText(getResources().getString(R.string.reminder));
			
			//message
			m_DialogMessage_TextView = (TextView)m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView);
			m_DialogMessage_TextView.setText(getResources().getString(R.string.check_cancel_message));
			
			//Negative
			m_DialogNegative_Button = (Button)m_Dialog_View.findViewById(R.id.m_DialogNegative_Button);
			m_DialogNegative_Button.setText(getResources().getString(R.string.CANCEL));
			m_DialogNegative_Button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					LOG.d("showCandelAlertDialog():NegativeButton");
					m_Dialog.dismiss();
				}
			});
			
			//Positive
			m_DialogPositive_Button = (Button)m_Dialog_View.findViewById(R.id.m_DialogPositive_Button);
			m_DialogPositive_Button.setText(getResources().getString(R.string.OK));
			m_DialogPositive_Button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					LOG.d("showCandelAlertDialog():PositiveButton");
					
					// step: progressBar on
					m_ProgressBar.setVisibility(View.VISIBLE);
					
					// step: remove sql database by _id
					m_ShoppingCartDbAdapter.deleteMyDb(mRowId);
					m_ShoppingCartDbAdapter.close();
					
					// step: global ImageEditInfo
					m_GlobalImageEditInfo.clearEditInfoForShoppingCart(mRowId);
					
					// step: global ClearGlobalVariables
					m_GlobalImageEditInfo.ClearGlobalVariableForShoppingCart(mRowId);
					
					// step: delete id_Temp folder
					m_UtilityFolderFunction.deleteIdTempFolder(mRowId);
					
					// step: query ShoppingCart Database
					queryShoppingCartDB();
						
					// step: show Item
					showItem();
					
					// step: title from font-end
					setTitleNumber();
					setTitleDate();
					
					// step: update to UI
					m_NavigationDrawerActivity.updateUIShoppintCartItemsCount(m_DbItemArrayList.size());

					// step: progressBar off
					m_ProgressBar.setVisibility(View.INVISIBLE);

					//dismiss dialog
					m_Dialog.dismiss();
				}
			});	
			
			m_Dialog.setContentView(m_Dialog_View);
		}
	}
	
	/** createAlertDialog_texture: OK or Cancel */
	private void showTexttureAlertDialog(HashMap<String, Object> map, String fTexture)
	{
		LOG.d("showTexttureAlertDialog()");
		
		// On first use the dialog is built with listeners that capture this call's map and
		// texture. Later calls take the else branch below.
		if(m_Texture_Dialog == null)
		{
			m_Texture_Dialog = new Dialog(this.getActivity());
			m_Texture_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Texture_Dialog.setCanceledOnTouchOutside(false);	
			m_Texture_Dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			
			m_Dialog_View = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_positive_negative, null);
			
			//title
			m_DialogTitle_TextView = (TextView)m_Dialog_View.findViewById(R.id.m_DialogTitle_TextView);
			m_DialogTitle_TextView.setText(getResources().getString(R.string.reminder));
			
			//message
			m_DialogMessage_TextView = (TextView)m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView);
			String fMessage = getResources().getString(R.string.check_textture, fTexture);			
			m_DialogMessage_TextView.setText(fMessage);
			
			//Negative
			m_DialogNegative_Button = (Button)m_Dialog_View.findViewById(R.id.m_DialogNegative_Button);
			m_DialogNegative_Button.setText(getResources().getString(R.string.CANCEL));
			m_DialogNegative_Button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					LOG.d("showTexttureAlertDialog():NegativeButton");
					m_Texture_Dialog.dismiss();
				}
			});
			
			//Positive
			m_DialogPositive_Button = (Button)m_Dialog_View.findViewById(R.id.m_DialogPositive_Button);
			m_DialogPositive_Button.setText(getResources().getString(R.string.OK));			
			m_DialogPositive_Button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					LOG.d("showTexttureAlertDialog():PositiveButton");
					
					// Applies the toggle to the map captured when the dialog was built.
					updateTextureAndView(map);
					
					//dismiss dialog
					m_Texture_Dialog.dismiss();	
				}
			});	
			
			m_Texture_Dialog.setContentView(m_Dialog_View);
		}
		else
		{
			// Because m_DialogMessage_TextView may now point into another dialog's view, the
			// message is found through m_Texture_Dialog itself. It is reset for the new texture
			// text.
			String fMessage = getResources().getString(R.string.check_textture, fTexture);			
			((TextView)m_Texture_Dialog.findViewById(R.id.m_DialogMessage_TextView)).setText(fMessage);
			
			//Positive
			m_Texture_Dialog.findViewById(R.id.m_DialogPositive_Button).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					LOG.d("showTexttureAlertDialog():PositiveButton");
					
					updateTextureAndView(map);
					
					//dismiss dialog
					m_Texture_Dialog.dismiss();	
				}
			});	
		}
	}
	
	/**
	 * After writing the new texture, the list is reloaded and a new adapter bound, so the row
	 * redraws with the changed value and toggle label.
	 */
	private void updateTextureAndView(HashMap<String, Object> map)
	{
		LOG.d("updateTextureAndView()");
		
		//Step: Update Texture
		updateTexture(map);
		
		//Step: query Shopping Cart DB, again
		queryShoppingCartDB();
		
		//Step: showItem, again		
		showItem();
	}
	
	private void updateTexture(HashMap<String, Object> map)
	{
		LOG.d("updateTexture()");
		
		//Step: get row id
		long _id = (Long)map.get("_id");
		
		//prepare value from DB
		String fType = (String) map.get("type");
		String fSize = (String) map.get("size");
		String fSource = (String) map.get("source");
		String fDisplayMode = (String) map.get("displayMode");
		String fTexture = (String) map.get("texture");
		int nBoard = (Integer) map.get("isWhiteBorder");
		int nNumber = (Integer) map.get("number");
		int nTotal = (Integer) map.get("total");
		
		// Flips the stored texture constant: FOGGY becomes GLOSSY, and any other stored value
		// becomes FOGGY. This is separate from changeOtherTexture, which works on displayed text.
		if(fTexture.equals(GlobalPrintOption.SURFACE_TEXTURE_FOGGY_STR))
		{
			fTexture = GlobalPrintOption.SURFACE_TEXTURE_GLOSSY_STR;
		}
		else
		{
			fTexture = GlobalPrintOption.SURFACE_TEXTURE_FOGGY_STR;
		}
		
		// Every other column is written back with the values read from the map, so only the
		// texture changes.
		m_ShoppingCartDbAdapter.updateMyDb(_id, fType, fSize, 
				fSource, fDisplayMode, fTexture, nBoard, nNumber, nTotal);	
		
		m_ShoppingCartDbAdapter.close();
	}
	
	//Network connected---------------------------------------------------------------------------------------------------
	private void checkNetworkAlertDialog()
	{
		LOG.d("checkNetworkAlertDialog()");

		/** Step: preference, if NotShow --> checkout() */
		SharedPreferences setCheckboxSharedPreferences = this.getActivity().getSharedPreferences("PREF_CHECK_NETWORK_DIALOG", Context.MODE_PRIVATE);
		// The default is true, so the reminder shows until the user ticks "not show" once. After
		// that checkout runs straight away.
		boolean mChecked = setCheckboxSharedPreferences.getBoolean("KEY_ISCHECK", true);
		
		if(mChecked == true)
		{
			//Step: show check dialog
			showCheckNetworkAlertDialog();
						
			//Show dialog: use checkbox, continue with order or not.
			if(m_Checkbox_Dialog != null)
			{
				m_Checkbox_Dialog.show();
			}
		}
		else
		{
			//Do checkout
			checkout();
		}		
	}
	
	private void setNotShowCheckNetworkDialog()
	{
		LOG.d("setNotShowCheckNetworkDialog()");
		SharedPreferences setCheckboxSharedPreferences = this.getActivity().getSharedPreferences("PREF_CHECK_NETWORK_DIALOG", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setCheckboxSharedPreferences.edit();
		// clear() wipes every key in this preferences file before writing the flag. commit()
		// writes synchronously and returns before checkout starts.
		editor.clear();
		editor.putBoolean("KEY_ISCHECK", false);
		editor.commit();
	}
	
	private void showCheckNetworkAlertDialog() 
	{
		LOG.d("showCheckNetworkAlertDialog()");
		
		// Built once. The checkbox state persists across shows, since nothing resets it.
		if(m_Checkbox_Dialog == null)
		{
			m_Checkbox_Dialog = new Dialog(this.getActivity());
			m_Checkbox_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Checkbox_Dialog.setCanceledOnTouchOutside(false);				
			m_Checkbox_Dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			
			m_Dialog_View = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_positive_checkbox, null);
			
			//title
			m_DialogTitle_TextView = (TextView)m_Dialog_View.findViewById(R.id.m_DialogTitle_TextView);
			m_DialogTitle_TextView.setText(getResources().getString(R.string.reminder));
			
			//message
			m_DialogMessage_TextView = (TextView)m_Dialog_View.findViewById(R.id.m_DialogMessage_TextView);
			m_DialogMessage_TextView.setText(getResources().getString(R.string.check_network));			
			
			//checkbox
			m_CheckBox = (CheckBox)m_Dialog_View.findViewById(R.id.m_CheckBox);
			m_CheckBox.setText(getResources().getString(R.string.not_show));
			
			//Positive
			m_DialogPositive_Button = (Button)m_Dialog_View.findViewById(R.id.m_DialogPositive_Button);
			m_DialogPositive_Button.setText(getResources().getString(R.string.OK));
			m_DialogPositive_Button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					LOG.d("showCandelAlertDialog():PositiveButton");
					
					//check checkbox is ischecked
					if(m_CheckBox.isChecked() == true)
					{
						//Step: set not show and write into preference.
						setNotShowCheckNetworkDialog();				
						
						//Step: go to MemberActivity
						checkout();
					}
					else
					{
						//Step: go to MemberActivity
						checkout();						
					}
					
					//dismiss dialog
					m_Checkbox_Dialog.dismiss();
				}
			});	
			
			m_Checkbox_Dialog.setContentView(m_Dialog_View);
		}
	}
	
	//user statement---------------------------------------------------------------------------------------------------- 
	private void createAlertDialog_needlogin()
	{
		LOG.d("createAlertDialog_needlogin()");
				
		if(m_NeedLogin_Dialog == null)
		{
			m_NeedLogin_Dialog = new Dialog(this.getActivity());
			m_NeedLogin_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Only the buttons close this dialog, and the login state is checked again on the next
			// checkout press.
			m_NeedLogin_Dialog.setCanceledOnTouchOutside(false);		
						
			m_NeedLogin_View = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_need_login, null);

			//Register
			m_Register_Button = (Button)m_NeedLogin_View.findViewById(R.id.m_Register_Button);
			
			m_Register_Button.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					// Records an analytics event for the register tap before MemberActivity opens
					// on its register page.
					FlurryAgent.onEvent("UI_PAGE_preview_TARGET_click_register");
					
					Intent i = new Intent(getActivity(), MemberActivity.class);
					i.putExtra("BUNDLE_M_FROM_WHERE", MemberActivity.MEMBER_ACTIVITY_LOAD_PATH.GO_TO_REGISTER_PAGE.toString());
					
					startActivityForResult(i, JumpRequest.OPEN_REGISTER_PAGE_REQUEST);
				
					//Dismiss dialog
					m_NeedLogin_Dialog.dismiss();
				}
			});
			
			//Login
			m_Login_Button = (Button)m_NeedLogin_View.findViewById(R.id.m_Login_Button);
			m_Login_Button.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{				
					Intent i = new Intent(getActivity(), MemberActivity.class);
					i.putExtra("BUNDLE_M_FROM_WHERE", MemberActivity.MEMBER_ACTIVITY_LOAD_PATH.GO_TO_LOGIN_PAGE.toString());
					
					startActivityForResult(i, JumpRequest.OPEN_LOGIN_PAGE_REQUEST);
				
					//Dismiss dialog
					m_NeedLogin_Dialog.dismiss();					
				}
			});
			
			//Cancel
			m_Cancel_Button = (Button)m_NeedLogin_View.findViewById(R.id.m_Cancel_Button);
			m_Cancel_Button.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					//Dismiss dialog
					m_NeedLogin_Dialog.dismiss();
				}
			});
			
			m_NeedLogin_Dialog.setContentView(m_NeedLogin_View);
		}
	}
	
	/**
	 * Adapter over the same list instance the fragment holds. Because every query binds a new
	 * adapter, this one is never asked to refresh its data.
	 */
	public class ShoppingCartItemAdapter extends BaseAdapter
	{		
		/** Instance variable */
		Context m_Context = null;
		private LayoutInflater m_LayoutInflater = null;
	    ArrayList<HashMap<String, Object>> m_ArrayList = null;
	    Bitmap m_bpDefaultPicture = null;
	    
	    /** Instance database variable */
	    String mThumbnailPath = null;
	   
	    public ShoppingCartItemAdapter(Context Context, ArrayList<HashMap<String, Object>> ArrayList) 
	    {
	        m_Context = Context;
	        m_LayoutInflater = LayoutInflater.from(m_Context);
	        m_ArrayList  = ArrayList;
	        
	        //default Bitmap
	        m_bpDefaultPicture = BitmapMonitor.decodeRawResource(getResources(), R.drawable.default_picture);
	    }
	        	    
	    @Override
	    public int getCount() 
	    {
	        return m_ArrayList.size();
	    }

	    @Override
	    public Object getItem(int position) 
	    {
	        return m_ArrayList.get(position);
	    }

	    @Override
	    public long getItemId(int position)
	    {
	        // Ids are positions, not database ids. The database id is shown in the row's text
	        // field instead.
	        return position;
	    }
	    
	    @Override
		public View getView(final int position, View convertView, ViewGroup parent) 
	    {		
	    	ViewHolder holdView;
	    	
 	        // Recycles row views. The ViewHolder saves findViewById calls, and every field is
 	        // reassigned below, so no stale data from a recycled row shows.
 	        if(convertView==null)
 	        {
 	        	convertView = m_LayoutInflater.inflate(R.layout.item_shopping_cart, null); 	        	        
 	        	
 	        	holdView = new ViewHolder();
 	        	holdView.m_ImageView = (ImageView)convertView.findViewById(R.id.m_ImageView);	        
 	        	holdView.m_RowId_TextView= (TextView)convertView.findViewById(R.id.m_RowId_TextView);
 	        	holdView.m_Type_TextView= (TextView)convertView.findViewById(R.id.m_Type_TextView);
 	        	holdView.m_Size_TextView= (TextView)convertView.findViewById(R.id.m_Size_TextView);
 	        	holdView.m_Source_TextView= (TextView)convertView.findViewById(R.id.m_Source_TextView);
 	        	holdView.m_Texture_TextView= (TextView)convertView.findViewById(R.id.m_Texture_TextView);
 	        	holdView.m_Number_TextView = (TextView)convertView.findViewById(R.id.m_UpdateNumber_TextView);
 	        	holdView.m_Total_TextView= (TextView)convertView.findViewById(R.id.m_Total_TextView);
 	        	holdView.m_CreatedDate_TextView = (TextView)convertView.findViewById(R.id.m_CreatedDate_TextView);
 	        	holdView.m_EditPrintData_Button= (Button)convertView.findViewById(R.id.m_EditPrintData_Button);
 	        	holdView.m_DeletePrintData_Button= (Button)convertView.findViewById(R.id.m_DeletePrintData_Button);
 	        	holdView.m_Texture_Button = (Button)convertView.findViewById(R.id.m_Texture_Button);
 	        	
 	        	convertView.setTag(holdView);
 	        }
 	        else
 	        {
 	        	holdView = (ViewHolder) convertView.getTag();
 	        }
 	        
 	        //HashMap
 	       	long rowId = (Long) m_ArrayList.get(position).get("_id");
			String fType = (String) m_ArrayList.get(position).get("type");
			String fSize = (String) m_ArrayList.get(position).get("size");		
			String fTexture = (String) m_ArrayList.get(position).get("texture");
			int nBoard = (Integer) m_ArrayList.get(position).get("isWhiteBorder");
			// displayMode is used only in choosing the thumbnail path, as getGeneralPhotoThumbnail
			// shows.
			String fDisplayMode = (String) m_ArrayList.get(position).get("displayMode"); //only for thumbnail
			
			boolean mRealIsWhiteBorder = m_UtilityValueConvert.ConvertIsWhiteBorderIntToGlobalValue(nBoard);
			String mShowType = m_UtilityValueConvert.ConvertTypeGlobalValueToString(fType);
			String mShowSize = m_UtilityValueConvert.ConvertSizeGlobalValueToString(fSize);
			String mShowTexture = m_UtilityValueConvert.ConvertTextureStringToResoureString(fTexture);
			 
 	        //assign to ViewHolder	        
 	        holdView.m_id = position;
	        holdView.m_ImageView.setImageBitmap(m_bpDefaultPicture);
			holdView.m_RowId_TextView.setText(String.valueOf(rowId));
 	        holdView.m_Type_TextView.setText(mShowType);		
			holdView.m_Size_TextView.setText(mShowSize);		
			holdView.m_Source_TextView.setText((String) m_ArrayList.get(position).get("source"));
 	        holdView.m_Texture_TextView.setText(mShowTexture);		
			holdView.m_Number_TextView.setText(String.valueOf((Integer) m_ArrayList.get(position).get("number")));
 	        holdView.m_Total_TextView.setText(String.valueOf((Integer) m_ArrayList.get(position).get("total")));
 	       	holdView.m_CreatedDate_TextView.setText((String) m_ArrayList.get(position).get("createdDate"));
 	       	
 	       	//Step: ButtonListener 			
	        holdView.m_EditPrintData_Button.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{
					LOG.d("EditPrintDataButton()");
							
					//Step: Get the HashMap info form ArrayList through the position of current view.
					HashMap<String, Object> map = m_ArrayList.get(position);
					
					//Step: Get row id
					long _id = (Long)map.get("_id");
					
					//prepare value from DB
					String fType = (String) map.get("type");
					String fSize = (String) map.get("size");
					String fSource = (String) map.get("source");
					String fDisplayMode = (String) map.get("displayMode");
					String fTexture = (String) map.get("texture");
					int nBoard = (Integer) map.get("isWhiteBorder");
					
					// Type picks the request code sent as PHOTO_TYPE. Texture and border are
					// converted from stored forms to the int and boolean the editor expects, and
					// SHOPPINGCART_IS_GET_BUNDLE marks the extras as carrying a saved item.
					int nRequestCode = m_UtilityValueConvert.ConvertTypeGlobalValueToJumpRequestCode(fType);
					int nTexture = m_UtilityValueConvert.ConvertTextureStringToGlobalValue(fTexture);
					boolean mRealIsWhiteBorder = m_UtilityValueConvert.ConvertIsWhiteBorderIntToGlobalValue(nBoard);
					
					//Step: jump to edit page
					Intent i = new Intent(getActivity(), PhotoSizeSourceActivity.class);
					i.putExtra("PHOTO_TYPE", nRequestCode);
					i.putExtra("SHOPPINGCART_IS_GET_BUNDLE", true);
					
					Bundle bundle = new Bundle();
					bundle.putLong("_id", _id);
					bundle.putString("type", fType);
					bundle.putString("size", fSize);
					bundle.putString("source", fSource);
					bundle.putString("displayMode", fDisplayMode);
					bundle.putInt("texture", nTexture);
					bundle.putBoolean("isWhiteBorder", mRealIsWhiteBorder);
					
					i.putExtras(bundle);								
					startActivityForResult(i, JumpRequest.SHOPPINGCART_SIZE_SOURCE_REQUEST);	
				}
			});
	        
	        holdView.m_DeletePrintData_Button.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{					
					LOG.d("CancelPrintButton()");
					
					//Step: Get the HashMap info form ArrayList through the position of current view.
					HashMap<String, Object> map = m_ArrayList.get(position);
					
					//Step: Get row id
					mRowId = (Long)map.get("_id");
					
					showCandelAlertDialog();
										
					// The check guards the show; showCandelAlertDialog builds the dialog on first
					// use.
					if(m_Dialog != null)
					{
						m_Dialog.show();
					}		
				}
			});
	        
			// The button offers the texture the row does not have. A glossy row's button reads
			// foggy, and this text is passed to the dialog message.
			String fChangeTexture = changeOtherTexture(mShowTexture);
	        holdView.m_Texture_Button.setText(fChangeTexture);
	        holdView.m_Texture_Button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					LOG.d("ChangeTextureButton()");
					
					//Step: Get the HashMap info form ArrayList through the position of current view.
					HashMap<String, Object> map = m_ArrayList.get(position);
					
					showTexttureAlertDialog(map, fChangeTexture);
										
					if(m_Texture_Dialog != null)
					{
						m_Texture_Dialog.show();
					}
				}
			});
			
	        //get the thumbnail path---------------------------------------------------------------------		        
			if(fType.equals(GlobalPrintOption.TYPE_ID_PHOTO))
			{
				mThumbnailPath = getIDPhotoThumbnail(holdView, rowId);
			}
			else
			{
				mThumbnailPath = getGeneralPhotoThumbnail(holdView, rowId, mRealIsWhiteBorder, fDisplayMode);
			}
			
			//Thumbnail-----------------------------------------------------------------------------------------------------
	        Glide.with(getActivity().getApplicationContext())
			.load(mThumbnailPath)
			.placeholder(R.drawable.default_picture)
			.error(R.drawable.default_picture)
			.override(96, 96)
			.centerCrop()				
			.diskCacheStrategy(DiskCacheStrategy.NONE)
			.skipMemoryCache(true)
			.into(holdView.m_ImageView); 
	        	        
	        return convertView;
		}
	        
	    public class ViewHolder 
	    {
	    	int m_id;
	    	ImageView m_ImageView;
	    	TextView m_RowId_TextView;
	    	TextView m_Type_TextView;
	    	TextView m_Size_TextView;
	    	TextView m_Source_TextView;
	    	TextView m_Texture_TextView;
	    	TextView m_Number_TextView;
	    	TextView m_Total_TextView;
	    	TextView m_CreatedDate_TextView;
	    	Button m_EditPrintData_Button;
	    	Button m_DeletePrintData_Button;
	    	Button m_Texture_Button;
	    }
		
		/** get the thumbnail path */
		private String getIDPhotoThumbnail(ViewHolder holdView, long rowId)
		{
			LOG.d("getIDPhotoThumbnail()");
			
			String strRootPath = getActivity().getExternalFilesDir(null).getAbsolutePath();
			// Builds the path from the row id. For row 7 this is the app's external files dir,
			// then /temp7/LIKODA_ID_THUMBNAIL.jpeg. getExternalFilesDir returns null when external
			// storage is unavailable, and the call then throws.
			String strPath = strRootPath + "/temp" + rowId;

			String strThumbnailName = "/LIKODA_ID_THUMBNAIL.jpeg";
			
			return strPath + strThumbnailName;
		}
		
		/** get the thumbnail path */
		private String getGeneralPhotoThumbnail(ViewHolder holdView, long rowId, boolean mRealIsWhiteBorder, String fDisplayMode)
		{
			LOG.d("getGeneralPhotoThumbnail()");
			
			String mPath = null;
			
			//check it is border or crop or not 
			m_GlobalImageEditInfo.initEditInfo();
			m_GlobalImageEditInfo.restoreForShoppingCart(rowId);
			 
			//if it is not border photo and not crop
			if(m_GlobalImageEditInfo.getIsEdited(0) == false 
			&& mRealIsWhiteBorder == false
			&& !fDisplayMode.equals(GlobalPrintOption.DISPLAY_MODE_ORIGIN))
			{
				//show origin picture directly
				mPath = m_GlobalImageEditInfo.getImagePath().get(0);
			}
			else
			{
				String strRootPath = getActivity().getExternalFilesDir(null).getAbsolutePath();
				String strPath = strRootPath + "/temp" + rowId;
				String strThumbnailName = "/LIKODA_GENERAL_THUMBNAIL.jpeg";
	
				// For row 7 this gives the external files dir, then
				// /temp7/LIKODA_GENERAL_THUMBNAIL.jpeg.
				mPath = strPath + strThumbnailName; 
			}
			return mPath;
		}
	}
}
