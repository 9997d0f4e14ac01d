/*
 * Sets up a root dashboard screen in which each list item opens the activity named at the same
 * index of the activity_000_classes string array. Most overrides hand fixed values to
 * DashboardActivity: layout spans, decoration, analytics labels and feature switches. A click
 * arrives through the ItemHolder overload, which forwards the position, id and binding to the
 * four-argument onItemClick. When transitionsEnabled is set, that method first names the item's
 * card, image and title views by item id and picks shared-element names from the target activity's
 * theme. Either way it then opens the class through Navigator and clears the back-press counters
 * in PreferenceState.
 */
package com.mivorio.dev230101.app308797;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev230101.app308797.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements DashboardCallbacks, ItemClickListener {

	/**
	 * Because this is true, isRootDashboard always returns true, so isParentReachable is always
	 * false.
	 */
	private static final boolean rootFlag = true;

	private boolean adsShown = true;
	private boolean toolbarShown = true;

	/**
	 * Static, so one instance is created lazily by getItemBindingUtils and then shared by every
	 * Dashboard_000 instance.
	 */
	private static ItemBindingUtilsImpl itemBindingUtils;

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP closes any activities stacked above an existing Dashboard_000 in the
	 * task and brings that instance forward instead of stacking a new one.
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, Dashboard_000.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	private static MivorioActivity.ActivityHelper activityHelper;

	static {
		activityHelper = new MivorioActivity.ActivityHelper();
	}

	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	@Override
	protected ItemAdapter createAdapter() {
		// Passes this activity twice along with the string "3:1"; the adapter reports item clicks
		// back through the ItemHolder overload of onItemClick.
		return new ItemAdapter(this, this, "3:1");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Dashboard_000_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected int getBackgroundImageDrawableId() { return 0; }

	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	}

	public DashboardItemBinding getBinding(ViewDataBinding object) {
		return (DashboardItemBinding) object;
	}

	@Override
	public String[] getClassNamesArray(Context context) {
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected float getDecorationSize() {
		return 4.0f;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	public Class<DashboardItemBinding> getItemBindingClass() {
		return DashboardItemBinding.class;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// Created on the first call only; later calls, from any instance, return the same object.
		if (itemBindingUtils == null) {
			itemBindingUtils = new ItemBindingUtilsImpl();
		}
		return itemBindingUtils;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0.0f;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180.0f;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() { return true; }

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Reads the same array that getClassNamesArray and onItemClick use.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getShowAdsOnDashboard() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isHiddenActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The && short-circuits: with rootFlag true, hasTheme is never called and the result is
		// false.
		return !isRootDashboard() && activityHelper.hasTheme(this, "material");
	}

	@Override
	protected boolean isRootDashboard() {
		return rootFlag;
	}

	@Override
	protected boolean isShareActionEnabled() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, which has to have set up the toolbar that this title goes on.
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	/**
	 * The position is an index into activity_000_classes, so the adapter's item order has to match
	 * that array's order.
	 */
	public void onItemClick(View view, int position, long itemId, ViewDataBinding binding) {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		// No position (-1, while the list updates) and positions past the end of the class list do
		// nothing: no activity opens and back-press state is kept.
		if (position >= 0 && position < classNames.length) {
			String className = classNames[position];
			if (transitionsEnabled) {
				boolean hasCollapsingToolbarLayout = false;
				boolean hasAppBarImageView = true;
				// Reads the app_bar_layout attribute from the target activity's theme to learn
				// what kind of app bar the next screen shows.
				int appBarLayoutResId = ThemeUtils.resolveResourceId(ThemeUtils.getActivityTheme(this, className), R.attr.app_bar_layout);
				// Any layout not listed keeps the defaults, which are a non-collapsing bar with an
				// image. For example, collapsing_app_bar_with_image gives collapsing = true and
				// image = true.
				switch (appBarLayoutResId) {
					case R.layout.collapsing_app_bar_no_image: {
						hasCollapsingToolbarLayout = true;
						hasAppBarImageView = false;
						break;
					}
					case R.layout.collapsing_app_bar_with_image: {
						hasCollapsingToolbarLayout = true;
						break;
					}
					case R.layout.standard_app_bar_no_image: {
						hasAppBarImageView = false;
						break;
					}
				}
				DashboardItemBinding dashboardItemBinding = (DashboardItemBinding) binding;
				CardView cardView = dashboardItemBinding.itemRoot;
				if (cardView != null) {
					// Names are suffixed with the item id so that each row's views get distinct
					// transition names, for example "item_root_42" for id 42.
					ViewCompat.setTransitionName(cardView, "item_root_" + itemId);
				}
				ImageView imageView = dashboardItemBinding.itemImage;
				if (imageView != null) {
					ViewCompat.setTransitionName(imageView, "item_image_" + itemId);
				}
				View statusBar = findViewById(android.R.id.statusBarBackground);
				View navBar = findViewById(android.R.id.navigationBarBackground);
				// Shared-element pairs for the activity transition
				List<Pair<View, String>> participants = new ArrayList<>(8);
				if (imageView != null) {
					// A plain ColorDrawable, or a target without an app bar image, pairs the image
					// with "app_bar_layout". Otherwise it pairs with "activity_image": a bitmap
					// thumbnail opening collapsing_app_bar_with_image gets "activity_image".
					participants.add(Pair.create(imageView, (imageView.getDrawable() instanceof ColorDrawable || !hasAppBarImageView) ? "app_bar_layout" : "activity_image"));
				}
				TextView textView = dashboardItemBinding.itemTitle;
				if (textView != null) {
					ViewCompat.setTransitionName(textView, "item_title_" + itemId);
					// The title pairs with "collapsing_toolbar" only when the target's layout is
					// one of the two collapsing app bars.
					participants.add(Pair.create(textView, hasCollapsingToolbarLayout ? "collapsing_toolbar" : "toolbar"));
				}
				participants.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
				participants.add(Pair.create(navBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
				participants.add(Pair.create(toolbar, "toolbar"));
				Pair<View, String>[] array = new Pair[participants.size()];
				participants.toArray(array);
				Navigator.openActivity(this, classNames[position]);
			}
			else {
				Navigator.openActivity(this, classNames[position]);
			}
			// Reset only after an activity has been opened; clicks that leave the guarded range
			// leave the counters as they are.
			PreferenceState.backPressed = false;
			PreferenceState.backPressCount = 0;
		}
	}

	@Override
	public void onItemClick(View view, ItemHolder itemHolder) {
		onItemClick(view, itemHolder.getAdapterPosition(), itemHolder.getItemId(), itemHolder.binding);
	}

	@Override
	protected void setContentView() {
		// Overrides the base hook so the dashboard inflates the vertical material layout.
		setContentView(R.layout.material_dashboard_vertical_main);
	}
}
