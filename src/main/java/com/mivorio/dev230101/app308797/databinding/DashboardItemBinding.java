/*
 * Holds the root card, image and title views of an inflated dashboard_item row, so callers reach
 * them as fields. inflate creates the view, attaches it if asked and wraps it. All of the
 * ViewDataBinding hooks do nothing, because there are no variables or observed fields.
 */
package com.mivorio.dev230101.app308797.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev230101.app308797.R;

/**
 * Binding of R.layout.dashboard_item, written by hand: the layout has no variables, so there is
 * nothing to bind beyond the three views. Built directly, not through DataBindingUtil.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final CardView itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    public DashboardItemBinding(View root) {
        // Passes no binding component and zero observed local fields, which matches the empty
        // overrides below.
        super(null, root, 0);
        // The cast requires the layout's root element to be a CardView; any other root throws
        // ClassCastException.
        itemRoot = (CardView) root;
        itemImage = root.findViewById(R.id.item_image);
        itemTitle = root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Inflates unattached and adds the view afterwards, so the binding always wraps the row
        // itself rather than the parent. With attachToRoot set, root must be non-null.
        View view = inflater.inflate(R.layout.dashboard_item, root, false);
        if (attachToRoot) {
            root.addView(view);
        }
        return new DashboardItemBinding(view);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }
}
