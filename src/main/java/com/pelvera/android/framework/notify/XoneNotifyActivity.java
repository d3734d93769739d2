/*
 * Shows a dimmed, title-less chooser of the collections named in the "notifycollections"
 * string-list extra. onCreate resolves each name against the logged-in user's collection tree
 * through loadNotifyItems and findNotifyItem. It finishes if no names arrive or none resolve;
 * otherwise it sizes the list container and binds an IconLabelAdapter. Tapping a row opens that
 * collection, cancels the notification through Utils and closes the chooser; the cancel button
 * just closes it.
 */
package com.pelvera.android.framework.notify;

import app.data.IconLabelAdapter;

import app.model.CollectionProperties;
import app.model.CollectionPanel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.ResIds;
import com.pelvera.android.framework.ResLayouts;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class XoneNotifyActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Resolved collection properties, appended in input-name order. onItemClick indexes this list
	 * by the tapped row position.
	 */
	public List notifyItems;

	/**
	 * The list is created lazily and only appended to. When there is no app data the method
	 * returns with the list still empty, which makes onCreate finish.
	 */
	public final void loadNotifyItems(List items) {
		if (notifyItems == null) {
			notifyItems = new ArrayList();
		}

		xoneApp application = xoneApp.getInstance();
		IXoneApp appData = xoneApp.getAppData();

		if (appData == null)
			return;

		for (int i = 0; i < items.size(); i++) {
			// The root is rebuilt for each name from the current user's login configuration.
			CollectionPanel rootCollections = application.selectLoginConfig(appData.getUser());
			CollectionProperties item = findNotifyItem(rootCollections, (String) items.get(i));
			if (item != null) {
				notifyItems.add(item);
			}
		}
	}

	/**
	 * Depth-first search that checks each child's name before descending into it, and returns the
	 * first match in child order. For example, if root children are [A, B], A has a child X named
	 * "n" and B is also named "n", X is returned because A's subtree is searched before B. Null
	 * children are skipped, and null is returned when nothing matches.
	 */
	public final CollectionProperties findNotifyItem(CollectionPanel rootCollection, String fqName) {
		if (rootCollection == null) {
			return null;
		}

		List collections = rootCollection.getChildren();

		if (collections == null) {
			return null;
		}

		for (int i = 0; i < collections.size(); i++) {
			CollectionPanel collection = (CollectionPanel) collections.get(i);

			if (collection == null) {
				continue;
			}

			if (StringUtils.safeEquals(fqName, collection.getProperties().getName())) {
				return collection.getProperties();
			}

			CollectionProperties retVal = findNotifyItem(collection, fqName);

			if (retVal != null) {
				return retVal;
			}
		}

		return null;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, and that happens in
		// setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		try {
			setContentView(ResLayouts.notifyLayout);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			// With FLAG_DIM_BEHIND, the content behind the chooser is darkened by half.
			this.getWindow().getAttributes().dimAmount = 0.5f;
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			Intent intent = getIntent();
			List notifyNames = intent.getStringArrayListExtra("notifycollections");

			// With no names there is nothing to list, so the activity closes at once.
			if (notifyNames == null) {
				finish();

				return;
			}

			if (notifyNames.isEmpty()) {
				finish();

				return;
			}

			loadNotifyItems(notifyNames);

			// Names were given, but this also catches the case where none of them resolved to a
			// collection.
			if (notifyItems == null) {
				finish();

				return;
			}

			if (notifyItems.isEmpty()) {
				finish();

				return;
			}

			final Button cancelButton = (Button) findViewById(ResIds.cancelButton);

			if (cancelButton != null) {
				cancelButton.setOnClickListener(this);
			}

			final FrameLayout listWrapper = (FrameLayout) findViewById(ResIds.listWrapper);

			if (listWrapper != null) {
				ViewGroup.LayoutParams params = listWrapper.getLayoutParams();

				// Each row is 72dp tall, so two items give a 144dp container, and five items are
				// capped at 216dp.
				int itemsNum = notifyItems.size();

				// Show at most three rows
				params.height = (int) (itemsNum > 3 ? Utils.dpToPx(this, 72.0f) * 3 : Utils
						.dpToPx(this, 72.0f) * itemsNum);
				listWrapper.setLayoutParams(params);
			}

			final ListView listView = (ListView) findViewById(ResIds.notifyList);

			if (listView != null) {
				listView.setAdapter(new IconLabelAdapter(this, notifyNames, notifyItems));
				listView.setOnItemClickListener(this);
			}
		} catch (Exception e) {
			// Any failure during setup is only printed, and the activity stays open in whatever
			// state it reached.
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The row position is used directly as an index into notifyItems.
		CollectionProperties item = (CollectionProperties) notifyItems.get(position);

		if (item == null)
			return;

		int collectionType = item.getMode();
		int collectionAttr = item.getMask();
		String collectionName = item.getName();

		Intent intent = new Intent(Intent.ACTION_MAIN);

		// Mode 0 opens the collection as a list; any other mode opens the edit view and asks it
		// for a new object.
		if (collectionType == 0) {
			intent.setClass(this, MainListCollectionActivity.class);
		} else {
			intent.setClass(this, EditViewHyper.class);
			intent.putExtra("newobject", true);
		}

		intent.putExtra("collname", collectionName);
		intent.putExtra("mode", collectionType);
		intent.putExtra("mask", collectionAttr);
		// The chooser finishes right after the launch, so the target activity is started in a new
		// task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Utils.cancelNotification(this);
		this.startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View view) {
		// Only the cancel button is handled; other clicks are ignored.
		if (view.getId() == ResIds.cancelButton) {
			finish();
		}
	}
}
