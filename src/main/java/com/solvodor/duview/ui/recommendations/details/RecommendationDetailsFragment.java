/*
 * Shows a pie chart of the stored recommendation profile's categories next to a two-column legend
 * list, and lets the user close the screen or open the selection screen to edit the profile.
 * onCreateView inflates the layout, sets up the chart, builds its data from the ProfileData held
 * in MvpObjectStorage under "REC_PROFILE_OBJECT_ID", then builds the legend and the profile label.
 * createPieData and LegendAdapter both keep the first five categories with a positive count, so
 * slice index, color index and legend row line up. The percent formatter writes each slice's
 * percentage into its category as the display name, and chart selection sets selectedIndex, which
 * the legend uses to bold one row.
 */
package com.solvodor.duview.ui.recommendations.details;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.FontCache;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.ItemList;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.recommendations.state.ProfileData;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;
import com.solvodor.duview.utils.AppUtils;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RecommendationDetailsFragment  extends MvpFragment implements OnChartValueSelectedListener {

    private PieChart pieChart;
    /**
     * Shared by the chart's value text and every legend label.
     */
    private Typeface typeface = FontCache.getTypeface("fonts/DuCoHeadlineArabic_Lt.ttf", getContext());
    private LegendAdapter legendAdapter;
    private TextView selectionText;
    /**
     * Caps both the slices and the legend rows; five matches the five entries in SLICE_COLORS.
     */
    private int maxEntries = 5;
    public final static int[] SLICE_COLORS = new int[]{
            ColorTemplate.rgb("#CC3399"),
            ColorTemplate.rgb("#1F7496"),
            ColorTemplate.rgb("#CCCCCC"),
            ColorTemplate.rgb("#006293"),
            ColorTemplate.rgb("#0098CC"),
    };
    /**
     * Legend row of the selected slice, or -1 when nothing is selected; compared against the row
     * position in bindLegendHolder.
     */
    private int selectedIndex = -1;
    /**
     * Empty until onCreateView reads the string resource; used as the data set label.
     */
    private String profileTitle = "";
    private TextView typeText;
    private TextView arabicText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflateContent(R.layout.fragment_recommendation_details, container, inflater);
        // Sets up the host activity's toolbar for this screen.
        onUiPrepared();
        profileTitle = getResources().getString(R.string.your_rec_profile);
        pieChart = (PieChart) getViewHelper().findView(R.id.pieChart1);
        typeText = (TextView) getViewHelper().findView(R.id.rec_type);
        arabicText = (TextView) getViewHelper().findView(R.id.rec_arabic);
        selectionText = (TextView) getViewHelper().findView(R.id.rec_selection);
        getViewHelper().setOnClickListeners(v -> {
            switch(v.getId()){
                case R.id.close_dialog:
                    dismiss();
                    break;
                case R.id.edit_btn:
                    openSelection();
                    break;
            }
        }, new int[]{R.id.close_dialog, R.id.edit_btn});


        pieChart.setHoleColor(ContextCompat.getColor(getContext(), R.color.background));
        Description description = new Description();
        description.setText("");
        pieChart.setUsePercentValues(true);
        pieChart.setEntryLabelColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        pieChart.setDescription(description);
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);
        pieChart.setOnChartValueSelectedListener(this);
        pieChart.setHoleRadius(30);
        pieChart.setTransparentCircleRadius(0);
        pieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        // The chart's built-in legend is hidden because the RecyclerView legend replaces it.
        pieChart.getLegend().setEnabled(false);
        // The formatter calls back into legendAdapter only when the chart draws its values, and by
        // then setupLegend below has assigned it.
        pieChart.setData(createPieData());
        setupLegend();
        updateProfileLabel();
        return view;
    }

    @Override
    public void onUiPrepared() {
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null &&  !activity.getLifecycleHelper().isBusy()) {
            activity.showBackButton(true);
            activity.setToolbarMode(0);
            activity.resetToolbar();
            activity.setToolbarTitle(MyStuffFragment2.RECOMMENDED_TITLE);
            activity.setCloseButtonVisible(true);
            activity.setSearchVisible(false);
        }
    }

    /**
     * Each call builds a new adapter that re-reads the profile, which is how onResult picks up an
     * edited profile.
     */
    public void setupLegend(){
        RecyclerView recyclerView = (RecyclerView) getViewHelper().findView(R.id.recommended_legend);
        recyclerView.setNestedScrollingEnabled(false);// No scrolling recycler view
        // Two legend entries per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        legendAdapter = new LegendAdapter(pieChart);
        recyclerView.setAdapter(legendAdapter);
    }

    private void openSelection(){
        // The selection screen opens only with a network connection; otherwise a message is shown
        // and nothing else changes.
        if(AppUtils.isNetworkAvailable()){
            ((MainActivity) getActivity()).openFragment(RecommendationSelectionFragment.class, "RecommendationSelectionFragment", null, null);
        }else{
            getNavigator().showMessage(getString(R.string.internet_no_connection));
        }
    }

    private void updateProfileLabel(){
        ProfileData profile = (ProfileData) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary("REC_PROFILE_OBJECT_ID").getValue();
        ProfileData.Settings2 settings = profile.getSettings();

        String profileText = "";
        // Example: movies on, episodes off, arabic on gives "Movies in english and arabic". When
        // movies is off the type is "TV Shows" whatever the episodes flag says.
        if(settings.isMovies() && settings.isEpisodes())profileText = "Movies and TV Shows";
        else  profileText = settings.isMovies() ? "Movies" : "TV Shows";
        profileText += " in english ";
        profileText = settings.isArabic() ? profileText + "and arabic" : profileText;

        typeText.setText(profileText);
    }


    @Override
    public void onResult(String resultFlag, Bundle data) {
        // The flag matches the tag passed to openFragment in openSelection. The label, chart and
        // legend are rebuilt in that order from the updated profile.
        if(resultFlag.equals("RecommendationSelectionFragment")){
            updateProfileLabel();
            pieChart.setData(createPieData());
            // Makes the chart recompute from the new data before invalidate redraws it.
            pieChart.notifyDataSetChanged();
            pieChart.invalidate();
            setupLegend();
        }
    }

    @Override
    public void onResult(Task task, boolean successful) {
        super.onResult(task, successful);
    }

    protected PieData createPieData(){
        ProfileData profile = (ProfileData) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary("REC_PROFILE_OBJECT_ID").getValue();
        List<ProfileData.Category> entries = profile.getEntries();
        ArrayList<PieEntry> values = new ArrayList<PieEntry>();
        int key = 0;

        // key counts only the categories that are kept, so their positions run 0 to 4 in slice
        // order. Example: counts [3, 0, 5] give position 0 to the first category and 1 to the
        // third; the zero-count one is skipped and keeps its old position.
        for(int i = 0; i < entries.size(); i++){
            if(values.size() < maxEntries) {
                try{
                    ProfileData.Category cat = entries.get(i);
                    if(cat.getCount() > 0){
                        cat.setPosition(key++);
                        // No slice label text; the only text on a slice comes from the percent
                        // formatter.
                        PieEntry p = new PieEntry(cat.getCount(),"");
                        p.setData(cat);
                        values.add(p);
                    }
                }catch(Exception ex){
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
                }
            }
        }
        PieDataSet pieDataSet = new PieDataSet(values, profileTitle);
        pieDataSet.setColors(SLICE_COLORS);
        pieDataSet.setSliceSpace(2f);
        pieDataSet.setValueTextColor(R.color.colorPrimaryDark);

        // Each time a slice's value is formatted, its category takes the percentage string as its
        // display name and the legend is refreshed, so legend rows read like "42.6%".
        pieDataSet.setValueFormatter(new PercentValueFormatter(new PercentValueFormatter.FormatListener(){
            @Override
            void onPercentFormatted(float p, String label, Entry entry) {
                ProfileData.Category cat = (ProfileData.Category) entry.getData();
                cat.setDisplayName(label);
                legendAdapter.notifyDataSetChanged();
            }
        }));
        // Larger value text on tablets.
        pieDataSet.setValueTextSize(MainApp.isTablet() ? 20f : 12f);
        PieData pie = new PieData(pieDataSet);
        pie.setValueTypeface(typeface);
        pie.setValueTextColor(ContextCompat.getColor(getContext(),R.color.white));

        return pie;
    }

    @Override
    public void onValueSelected(Entry value, Highlight highlight) {
        ProfileData.Category mdata = (ProfileData.Category) value.getData();
        int oindex = selectedIndex;
        selectedIndex = mdata.getPosition();
        legendAdapter.notifyItemChanged(oindex);
        legendAdapter.notifyItemChanged(selectedIndex);
    }

    @Override
    public void onNothingSelected() {
        int oindex = selectedIndex;
        selectedIndex = -1;
        legendAdapter.notifyItemChanged(oindex);
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        MainActivity activity = (MainActivity) getActivity();
        // Re-applies the toolbar setup whenever this page becomes visible and the activity is not
        // busy.
        if(isVisible && activity != null &&  !activity.getLifecycleHelper().isBusy())onUiPrepared();
    }

    /**
     * Formats values as percentages and passes each formatted string to the listener
     */
    private static class PercentValueFormatter extends PercentFormatter{
        WeakReference<FormatListener> listenerRef;
        /**
         * The listener is an anonymous object referenced only here, so this strong field keeps the
         * weak reference from being cleared.
         */
        private final FormatListener listener;

        public PercentValueFormatter(FormatListener listener){
            // At most one decimal place: 42.57 becomes "42.6" and 33.0 becomes "33".
            mFormat = new DecimalFormat("#.#");
            this.listener = listener;
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            String formatted = mFormat.format(value) + "%";
            // The listener is called before the size check, so even slices whose text is hidden
            // still give their category a display name.
            if(listenerRef != null && listenerRef.get() != null) listenerRef.get().onPercentFormatted(value, formatted, entry);

            // Slices of 6 percent or less get no text on the chart, e.g. 5.5 draws nothing, but
            // the legend still shows "5.5%".
            if(value <= 6)return "";
            return formatted;
        }

        static abstract class FormatListener{
            abstract void onPercentFormatted(float p, String label, Entry entry);
        }
    }

    /**
     * Holds one legend row: a color square and a label in the shared typeface.
     */
    class LegendViewHolder extends RecyclerView.ViewHolder{
        ImageView squareView;
        TextView labelView;

        public LegendViewHolder(View itemView) {
            super(itemView);
            squareView = (ImageView) itemView.findViewById(R.id.legend_square);
            labelView = (TextView) itemView.findViewById(R.id.legend_text);
            labelView.setTypeface(typeface);
        }

        public TextView getLabelView(){
            return labelView;
        }

        public ImageView getSquareView(){
            return squareView;
        }
    }

    /**This creates our legend*/
    class LegendAdapter extends RecyclerView.Adapter {
        PieChart chart;
        List<ProfileData.Category> items = new ItemList<>(ProfileData.Category.class);
        public LegendAdapter(PieChart chart){
            ProfileData profile = (ProfileData) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary("REC_PROFILE_OBJECT_ID").getValue();
            // Applies the same filter as createPieData, the first five positive counts in order,
            // so items.get(i) is the category of slice i.
            for(int i = 0; i < profile.getEntries().size(); i++){
                if(items.size() < maxEntries) {
                    try{
                        PieEntry p = new PieEntry(profile.getEntries().get(i).getCount(),"");//This is only used for nullifying empty values
                        p.setData(i);
                        if(p.getValue() > 0)items.add(profile.getEntries().get(i));
                    }catch(Exception ex){com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);}
                }
            }

            this.chart = chart;
        }

        @Override
        public int getItemCount() {
            // Never reports more than maxEntries rows.
            if(items.size() <= maxEntries)return  items.size();
            else return maxEntries;
        }

        @Override
        public LegendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated without a parent, so it is not attached here; the RecyclerView
            // attaches it.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recommended_details_legend_element, null);
            return new LegendViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindLegendHolder((LegendViewHolder) holder, position);
        }

        public void bindLegendHolder(LegendViewHolder holder, int position){
            holder.getLabelView().setText(items.get(position).getDisplayName());
            // Takes the color of the slice at the same index from the chart's current data set, so
            // the square matches its slice.
            int color = chart.getData().getDataSet().getColor(position);
            // ADD blends the slice color into the square's background drawable.
            holder.getSquareView().getBackground().setColorFilter(color, PorterDuff.Mode.ADD);
            // The row for the selected slice is bold; every other row is reset to normal, since
            // holders are reused between rows.
            if(position == selectedIndex){
                holder.getLabelView().setTypeface(typeface, Typeface.BOLD);
            }else {
                holder.getLabelView().setTypeface(typeface, Typeface.NORMAL);//Swaps to normal type face
            }
        }
    }
}
