/*
 * Lists the available main-screen designs in a grid and scrolls to the current one. onCreate sets
 * the grid geometry, names each entry of designItems by its position, and adds the entries to the
 * list the adapter wraps. It then selects the index from getCurrentDesignIndex, which
 * getSelectedIndex exposes. Clicks go to a DesignClickListener built with this activity.
 */
package com.welvera.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.welvera.adapters.DesignAdapter;
import com.welvera.beans.DesignItem;
import com.welvera.util.AppUtils;
import com.torvazo.ads.AdUtils;
import com.iodroidapps.btaf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity shows the different designs available for the main activity of
 * this application.
 */
public class DesignActivity extends BaseActivity {
	GridView designGrid;
	private List<DesignItem> designs;
	DesignAdapter adapter;
	int selectedIndex;
	private LinearLayout adContainer;

	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AdUtils.loadBanner(this, adContainer, "ca-app-pub-0000000000000000/0000000000");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.design);

		designGrid = (GridView) findViewById(R.id.gridView);
		adContainer = (LinearLayout) findViewById(R.id.linearLayoutAd);

		// Sizes are given in dp and converted to whole pixels: 100 dp columns with 10 dp gaps.
		// AUTO_FIT fits as many columns as the width allows.
		designGrid.setColumnWidth(Math.round(AppUtils.dpToPx(this, 100)));
		designGrid.setHorizontalSpacing(Math.round(AppUtils.dpToPx(this, 10)));
		designGrid.setVerticalSpacing(Math.round(AppUtils.dpToPx(this, 10)));
		designGrid.setNumColumns(GridView.AUTO_FIT);
		designGrid.setGravity(Gravity.CENTER);
		designGrid.setFastScrollEnabled(true);
		designGrid.setSelector(R.color.transparent);

		designs = new ArrayList<DesignItem>();
		adapter = new DesignAdapter(this, designs);
		designGrid.setAdapter(adapter);
		designGrid.setOnItemClickListener(new DesignClickListener(this));
		int index = 0;
		for (DesignItem item : designItems) {
			// Names are numbered from 1, because the pre-increment runs before the name is built:
			// the first item gets the design label plus 1, the second plus 2.
			item.setName(getString(R.string.design) + " " + (++index));
			designs.add(item);
		}
		selectedIndex = getCurrentDesignIndex();
		designGrid.setSelection(selectedIndex);
		adapter.notifyDataSetChanged();
		AdUtils.loadBanner(this, adContainer, "ca-app-pub-0000000000000000/0000000000");
	}
}
