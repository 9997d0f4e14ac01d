package com.mivorio.dev230101.app308797;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev230101.app308797.databinding.DashboardItemBinding;

/**
 * One card per entry of R.array.activity_000_titles, titled from it; the item id is the position.
 * The context is the dashboard activity, which binds the cards through its DashboardCallbacks.
 * aspectRatio (e.g. "3:1") is not applied: the card image has a fixed height in dashboard_item.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
    private final ItemClickListener listener;
    private final ItemBindingUtils itemBindingUtils;
    private final String[] titles;

    public ItemAdapter(Context context, ItemClickListener listener, String aspectRatio) {
        this.listener = listener;
        itemBindingUtils = ((DashboardCallbacks) context).getItemBindingUtils();
        titles = context.getResources().getStringArray(R.array.activity_000_titles);
        setHasStableIds(true);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        final ItemHolder holder = new ItemHolder(binding);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        itemBindingUtils.bind(holder.binding, titles[position]);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
