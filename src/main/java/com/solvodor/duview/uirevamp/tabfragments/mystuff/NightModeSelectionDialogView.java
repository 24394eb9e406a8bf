/*
 * A title-less dialog lists the night mode choices on, off and auto in a RecyclerView and reports
 * the picked one to a NightModeListener. The dialog is the CellListener of its MvpRecyclerAdapter.
 * onItemChanged renders each row from the current AuthData, and onItemClick checks the tapped row
 * against that same data before calling the listener and dismissing. Cell-id touch and click
 * events are handed to CellEventDispatcher. The window is a transparent square, 330 dp on each
 * side.
 */
package com.solvodor.duview.uirevamp.tabfragments.mystuff;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.solvodor.duview.R;
import com.solvodor.duview.app.FontCache;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.JsonValueHolder;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.adapter.MvpRecyclerAdapter;

public class NightModeSelectionDialogView extends Dialog implements CellListener {

    /**
     * These are the callbacks for the three rows. One is called only when the tapped choice
     * differs from the current setting.
     */
    public static abstract class NightModeListener {
        public abstract void onSelectOn();
        public abstract void onSelectOff();
        public abstract void onSelectAuto();
    }

    private NightModeListener listener;

    @BindView(R.id.item_title)
    TextView itemTitle;
    @BindView(R.id.item_message)
    TextView itemMessage;
    @BindView(R.id.items_pagedlist)
    RecyclerView listView;

    public NightModeSelectionDialogView(Context context, NightModeListener listener) {
        super(context);
        this.listener = listener;
    }
    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(this.getContext(), R.layout.night_mode_selection_dialog, null);
        unbinder = ButterKnife.bind(this, view);

        // The list and the fonts are set up right after binding, since both use the bound fields.
        setupList();
        setupTypeface();

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The width is converted with the application context's display metrics. At a density of
        // 3.0 it gives 990 px, which is used below for both width and height.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 330, MainApp.getAppContext().getResources().getDisplayMetrics());

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        this.setContentView(view);

        // The width is passed for both dimensions, so the dialog is square.
        getWindow().setLayout(width, width);
    }

    private void setupList(){
        listView.setLayoutManager(new LinearLayoutManager(this.getContext()));

        final int sizeList[] = new int[] {R.id.filter_layout};
        // The dialog itself is the adapter's listener, so the row layout, row rendering and clicks
        // come back to the methods below.
        MvpRecyclerAdapter adapter = new MvpRecyclerAdapter(JsonValueHolder.class, this);
        adapter.setSizes(sizeList);
        listView.setAdapter(adapter);
        adapter.setPosition(3);
    }

    private void setupTypeface(){
        Typeface tf = FontCache.getTypeface("fonts/DuCoHeadlineArabic_Lt.ttf", this.getContext());
        itemTitle.setTypeface(tf);
        itemMessage.setTypeface(tf);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unbinder.unbind();
    }

    @Override
    public int itemViewType(CellAdapter adapter, int row) {
        return R.layout.night_mode_row;
    }

    @Override
    public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) {
        // The saved setting is read fresh on every click.
        AuthData authData = AuthData.loadCurrent();
        boolean nightBool = authData.getNightMode();
        boolean autoNight = authData.getAutoNightMode();
        // A branch calls the listener and dismisses only when the tapped row is not already the
        // active choice, so tapping the current choice leaves the dialog open. Example: with night
        // on and auto off, row 0 does nothing and row 1 calls onSelectOff. With auto on, rows 0
        // and 1 both act and row 2 does nothing.
        switch (holder.getPosition()){
            case 0:
                if(nightBool == false || autoNight == true){
                    listener.onSelectOn();
                    dismiss();
                }
                break;

            case 1:
                if(nightBool == true || autoNight == true) {
                    listener.onSelectOff();
                    dismiss();
                }
                break;

            case 2:
                if(autoNight == false) {
                    listener.onSelectAuto();
                    dismiss();
                }
                break;
        }
    }

    @Override
    public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent motionEvent) {
        // Plain touches are not consumed.
        return false;
    }

    @Override
    public boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent motionEvent, int cell_id) {
        // Touch events for a particular cell id go to CellEventDispatcher, with this dialog as the
        // listener.
        return CellEventDispatcher.dispatchTouchId(this, adapter, view, holder, motionEvent, cell_id);
    }

    @Override
    public void onItemClickId(CellAdapter adapter, View itemView, MvpViewHolder holder, int cell_id) {
        CellEventDispatcher.dispatchClickId(this, adapter, itemView, holder, cell_id);
    }

    /**
     * Renders row 0 as On, row 1 as Off and row 2 as Auto, and marks the active choice with
     * magenta text and a visible icon. In auto mode nightBool is never read and stays false, so
     * only Auto is marked. Example: with auto off and night on, row 0 is magenta with its icon
     * shown, while rows 1 and 2 take the primary color with their icons hidden.
     */
    @Override
    public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int row) {
        int status = 0; // non-zero when night mode is automatic
        boolean nightBool = false;
        boolean autoNight = false;

        AuthData authData = AuthData.loadCurrent();
        autoNight = authData.getAutoNightMode();
        if(autoNight == true){
            status = 2;
        } else {
            nightBool = authData.getNightMode();
        }

        TextView title = (TextView) holder.getView(R.id.filter_text);
        ImageView selectedIcon = (ImageView) holder.getView(R.id.filter_image);
        String text = "";
        ColorStateList cslWhiteMagenta = android.support.v7.content.res.AppCompatResources.getColorStateList(this.getContext(), R.color.primary_vs_magenta);
        // On every bind the icon drawable is wrapped and tinted with the primary_vs_magenta state
        // list, before the row's visibility is chosen.
        Drawable mDrawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(selectedIcon.getDrawable());
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(mDrawable, cslWhiteMagenta);
        selectedIcon.setImageDrawable(mDrawable);

        switch (row){
            case 0:
                text =  this.getContext().getResources().getString(R.string.on_uppercase);
                title.setTextColor(ContextCompat.getColor(getContext(), nightBool?R.color.magenta:R.color.primary_vs_background));
                selectedIcon.setVisibility(nightBool?View.VISIBLE:View.INVISIBLE);
                break;

            case 1:
                text =  this.getContext().getResources().getString(R.string.off_uppercase);
                title.setTextColor(ContextCompat.getColor(getContext(), (nightBool || status != 0)?R.color.primary_vs_background:R.color.magenta));
                // Row 1 changes its icon's visibility only when auto is off. In auto mode it keeps
                // whatever visibility the view already had.
                if(status == 0) {
                    selectedIcon.setVisibility(nightBool ? View.INVISIBLE : View.VISIBLE);
                }
                break;

            case 2:
                text =  this.getContext().getResources().getString(R.string.auto);
                title.setTextColor(ContextCompat.getColor(getContext(), status==0?R.color.primary_vs_background:R.color.magenta));
                selectedIcon.setVisibility(status==0?View.INVISIBLE:View.VISIBLE);
                break;
        }
        title.setText(text);
    }

    @Override
    public void onItemSelected(CellAdapter adapter, int row) {

    }
}
