/*
 * Shows a list of Address objects passed in by the caller and returns the one the user taps as the
 * activity result. The list arrives in the "AddressList" parcelable extra. A tap finishes with
 * RESULT_OK and the chosen Address under "Address", while the header's back button finishes with
 * RESULT_CANCELED.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.adapter.AddressListAdapter;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.util.ArrayList;

public class AddressListActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener{

	private final int REQUEST_ADDRESS = 2112;
	FrameLayout toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_list);
		setUpToolBar();
		initView();

	}

	private void setUpToolBar() {
		//ヘッダーの設定
		toolbar = (FrameLayout)findViewById(R.id.tool_bar);
		// The header layout is attached to the tool_bar frame before that frame is handed to
		// HeaderManager together with a fixed title.
		View mToolBarView = View.inflate(this, R.layout.include_header, null);
    	toolbar.addView(mToolBarView);

    	HeaderManager mHeader = new HeaderManager(this, toolbar,
    			"住所一覧", null);

		Button  btnLeft;

    	// 表示設定
		btnLeft = (Button) mHeader.getBtnLeft();
		btnLeft.setText(getString(R.string.com_back));

		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View androidView) {
				// A cancelled result lets the caller tell backing out apart from a pick, which
				// always carries data.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}

		});
	}

	private void initView()
	{
		// The extra is used as it is; the adapter receives it with no null or empty check here.
		ArrayList<Address> addressList = getIntent().getParcelableArrayListExtra("AddressList");
		ListView lv = (ListView)findViewById(R.id.addressList);
		AddressListAdapter adp = new AddressListAdapter(this, R.id.addressList, addressList);
		lv.setAdapter(adp);
		lv.setOnItemClickListener(this);
	}

	/* (非 Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored unless the list's adapter is the AddressListAdapter set in initView;
		// the position indexes straight into its items.
		if(parent.getAdapter() instanceof AddressListAdapter) {
			AddressListAdapter adp = (AddressListAdapter)parent.getAdapter();
			Address address = adp.getItem(position);
			
			Intent data = new Intent();
			data.putExtra("Address", address);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		toolbar = null;

	}
}
