/*
 * A fragment that shows a RecyclerView list of numbered item labels and answers the tab queries of
 * MvpFragment with fixed values: two tabs with set icons, a start index of 0, no ViewPager and no
 * action on tab change. The item count comes from the fragment arguments, and ItemAdapter with
 * ItemViewHolder binds each label to a row.
 */
package com.solvodor.duview.uirevamp.tabfragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class PartThreeFragment extends MvpFragment
{
    public static PartThreeFragment newInstance()
    {
        // No arguments are set here, so the list stays empty unless the caller adds them.
        return new PartThreeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        if (loggingEnabled)
        {
            DebugLog.logDebugValue("MvpFragment", this, "onCreateView");
        }
        // The layout's root must be a RecyclerView for this cast to succeed.
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.fragment_recycle_view, container, false);
        setupRecyclerView(view);
        return view;
    }

    private void setupRecyclerView(RecyclerView recyclerView)
    {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new ItemAdapter(createItems()));
    }

    private List<String> createItems()
    {
        List<String> items = new ArrayList<>();
        Bundle b = getArguments();
        if (b != null) {
            // A missing key reads as 0; e.g. a count of 3 gives Item 0, Item 1 and Item 2.
            int count = b.getInt("PartThreeFragment$ItemsCount");
            for (int i = 0; i<count; i++) {
                items.add("Item " + i);
            }
        }
        return items;

    }

    @Override
    public int getTabCount()
    {
        return 2;
    }

    @Override
    public int getTabIcon(int tabIndex)
    {
        // Indices other than 0 and 1 return 0, which is not a valid resource id.
        switch(tabIndex)
        {
            case 0:
                return R.drawable.menu_icon_watchtv;
            case 1:
                return R.drawable.panframe_360;
            default:
                return 0;
        }
    }

    /**
     * Tab changes are ignored.
     */
    @Override
    public void setActiveTab(int activeIndex)
    {

    }

    @Override
    public int getSelectedIndex()
    {
        return 0;
    }

    @Override
    public ViewPager getWindowInsets()
    {
        // Returns no ViewPager; where TabLayoutPagerBinder reads this value, a null makes the
        // binder register itself for tab selections.
        return null;
    }

    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<String> items;

        public ItemAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return ItemViewHolder.create(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String item = items.get(position);
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.bindText(item);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;

        public ItemViewHolder(View itemView, TextView textView) {
            super(itemView);
            this.textView = textView;
        }

        /**
         * The TextView is looked up once per holder, so binding a recycled row only sets its text.
         */
        public static ItemViewHolder create(View view) {
            TextView textView = (TextView) view.findViewById(R.id.itemTextView);
            return new ItemViewHolder(view, textView);
        }

        public void bindText(CharSequence content) {
            textView.setText(content);
        }
    }
}
