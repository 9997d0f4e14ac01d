/*
 * Shows a grid of dashboard cards. onCreate lets the base class set the layout and toolbar, then
 * finds the RecyclerView and gives it a grid layout and the adapter the subclass creates.
 * Subclasses answer the abstract questions about columns, spans, decoration and behaviour, though
 * onCreate reads only the column count and the adapter.
 */
package com.mivorio.dev230101.app308797;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A dashboard: a grid of cards in R.layout.material_dashboard_vertical_main, one per item of the
 * adapter from createAdapter().
 */
public abstract class DashboardActivity extends MivorioActivity {

    protected abstract ItemAdapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: the base onCreate calls setContentView(), so R.id.recycler can only be
        // found after it returns.
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, getLayoutColumns()));
        recyclerView.setAdapter(createAdapter());
    }
}
