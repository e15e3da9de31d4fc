/*
 * Binds a list of label and icon resource-id pairs to account menu rows themed through
 * ThemeStyleManager. It also tracks which view holder currently shows each label, so callers can
 * find a row by its label id. RecyclerView recycles holders, so that map is rewritten on every
 * bind.
 */
package com.lanravo.fragment.MyAccountFragment;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.util.themeStyleManager.ThemeStyleManager;

import java.util.List;

/**
 * The My Account menu: one row per item, first the label's string id and second the icon's
 * drawable id. Each row is a LinearLayout whose only child, while collapsed, is its
 * account_item_background_container.
 */
public class AccountMenuRecyclerAdapter extends RecyclerView.Adapter<AccountMenuRecyclerAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    /**
     * Not final, because swapCampaignsData replaces the whole list.
     */
    private List<Pair<Integer, Integer>> mItems;
    /** The holder bound to each label id. */
    private final SparseArray<ViewHolder> mHolders = new SparseArray<>();

    public AccountMenuRecyclerAdapter(Context context, List<Pair<Integer, Integer>> items) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    /** Replaces the menu items. */
    public void swapCampaignsData(List<Pair<Integer, Integer>> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /** The holder currently showing the row labelled stringResId, or null when none does. */
    public RecyclerView.ViewHolder getHolderForItem(int stringResId) {
        return mHolders.get(stringResId);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.account_menu_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Pair<Integer, Integer> item = mItems.get(position);
        // A recycled holder is first removed from the label it showed before. For example, a
        // holder that moves from label A to label B leaves only a B entry, so getHolderForItem(A)
        // no longer returns it.
        int index = mHolders.indexOfValue(holder);
        if (index >= 0) {
            mHolders.removeAt(index);
        }
        // Label ids are expected to be unique; a repeated label id would overwrite the entry of
        // the first holder that showed it.
        mHolders.put(item.first, holder);
        holder.mTitle.setText(item.first);
        holder.mTitle.setTextColor(ThemeStyleManager.getTextColorPrimary());
        holder.mIcon.setImageResource(item.second);
        holder.mBackground.setBackground(ThemeStyleManager.getBtnGradientTwo());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Looks up the row's three child views once per inflated row, so binding does not search the
     * view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final View mBackground;
        final ImageView mIcon;
        final TextView mTitle;

        ViewHolder(View itemView) {
            super(itemView);
            mBackground = itemView.findViewById(R.id.account_item_background_container);
            mIcon = itemView.findViewById(R.id.account_item_icon);
            mTitle = itemView.findViewById(R.id.account_item_title);
        }
    }
}
