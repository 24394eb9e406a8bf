/*
 * Collects the views of an inflated layout into a lookup by resource id and offers id-based
 * helpers for text, images, visibility, check state, adapters and listeners. Construction walks
 * the whole view tree once. It loads three typefaces into static fields shared by every holder,
 * swaps the typeface of each text view according to its current style, and registers each view
 * that has an id, tagging it with this holder. After that, each helper looks the id up and does
 * nothing when the view is missing or of the wrong type.
 */
package com.solvodor.duview.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solvodor.duview.utils.Log;

import java.util.Collection;
import java.util.List;

/**
 * This class is a ViewHolder used to keep track of view childs
 * that will be manipulated by another class controlling the behavior
 * of the views. 
 * 
 * ViewHolder allows for more readable code and a single point of truth 
 * when working with views. Using this class also allows for a generic structure
 * for setting up listeners and fonts on widgets through a batch process.
 * 
 */
public class MvpViewHolder {
    private static final String TAG = "MvpViewHolder";
    //New ViewHolder container
    private SparseArray<View> viewList;
    /**
     * The root passed to the constructor, returned by getView().
     */
    private View viewParent;
    private Resources resources;
    private Context context;
    //Font variables
    public static Typeface typefaceNormal = null;
    public static Typeface typefaceBold = null;
    public static Typeface typefaceLight = null;

    /**
     * A null view leaves the holder empty: context and resources stay null, so helpers that read
     * string resources cannot be used on it.
     */
    public MvpViewHolder(View view) {
    	viewList = new SparseArray<View>();
    
	    if (view != null) {
	    	setAppContext(view.getContext());
	    	init(view);
	    	grabAllViewsWithId(view);
	    }
    }
    /**
     * Same set-up as the one-argument constructor but without the null check, so the view must be
     * non-null.
     */
    public MvpViewHolder(View view, List<Integer> listViewIDs) {
    	viewList = new SparseArray<View>();
    
    	setAppContext(view.getContext());
    	init(view);
    	grabAllViewsWithId(view);
    }
    
    /**
     * Must run before init, which reads fonts from this context's assets.
     */
    public void setAppContext(Context context) {
    	this.context = context;
        resources = context.getResources();    	    	
    }
    
    public void init(View view){
    	viewParent = view;
        // Each face is loaded only while its static field is still null, so the assets are read
        // once per process. The bold and light faces fall back to the normal face if they come
        // back null.
        if (typefaceNormal == null){
            typefaceNormal = Typeface.createFromAsset(context.getAssets(),  "fonts/DuCoHeadlineArabic_Lt.ttf");
            if (typefaceNormal == null){
                Exception e = new Exception("can not find fonts/DuCoHeadlineArabic_Lt.ttf");
                e.printStackTrace();
            }
        }
        
        if (typefaceBold == null){        
            typefaceBold = Typeface.createFromAsset(context.getAssets(),  "fonts/DuCoHeadlineArabic_Rg.ttf");
            if (typefaceBold == null){
                Exception e = new Exception("can not find fonts/DuCoHeadlineArabic_Bd.ttf");
                e.printStackTrace();
                typefaceBold = typefaceNormal;
            }
        }
        
        if (typefaceLight == null){        
            typefaceLight = Typeface.createFromAsset(context.getAssets(),  "fonts/DuCoHeadlineArabic_Lt.ttf");
            if (typefaceLight == null){
                Exception e = new Exception("can not find fonts/DuCoHeadlineArabic_Lt.ttf");
                e.printStackTrace();
                typefaceLight = typefaceNormal;
            }
        }        
    }
	
	/**
	 * Walks the tree depth first. A view is stored only after its children are walked, so when two
	 * views share an id the last one reached wins; for a parent and child with the same id, the
	 * parent is kept.
	 */
	public void grabAllViewsWithId(View view) {
        if (view instanceof TextView) {
            setFont((TextView)view);
        }
        // An EditText is also a TextView, so it is restyled twice; this overload runs second, and
        // its result is the one that stays.
        if (view instanceof EditText) {
            setFont((EditText)view);
        }
        if (view instanceof TextInputLayout) {
            setFont((TextInputLayout)view);
        }
        // A TextInputLayout is itself a ViewGroup, so its children are walked here as well.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for(int i = 0; i < viewGroup.getChildCount(); i++) {
                View viewChild = viewGroup.getChildAt(i);
                grabAllViewsWithId(viewChild);
            }
        }
        int resId = view.getId();
        if (resId != View.NO_ID){
            // The tag lets code that holds only a child view reach this holder through getTag().
            view.setTag(this);
            viewList.put(resId, view);
        }
    }
    
    /**
     * Static variant that only gathers ids into listResIds, parent before children, and restyles
     * text views; it neither tags views nor stores them in a holder. For a root and one child that
     * both have ids, the root's id comes first. Duplicate ids are added as often as they occur.
     */
    public static void grabAllViewsWithId(View view, List<Integer> listResIds) {
        int resId = view.getId();
        if (resId != View.NO_ID){
            listResIds.add(Integer.valueOf(resId));
        }
        ViewGroup viewGroup = null;
        // The cast throws ClassCastException for a leaf view; it is caught, viewGroup stays null,
        // and the loop below is skipped.
        try{
        	viewGroup = (ViewGroup)view;
        }catch(Exception e){
        	Log.d(TAG, "::grabAllViewsWithId exception caught, baseView is not a viewGroup");
        }
        
        if (view instanceof TextView) {
            setFont((TextView)view);
        }
        if (view instanceof EditText) {
            setFont((EditText)view);
        }
        if (viewGroup != null) {
            for(int i = 0; i < viewGroup.getChildCount(); i++) {
                View viewChild = viewGroup.getChildAt(i);
                grabAllViewsWithId(viewChild, listResIds);
            }
        }
    }
    
    /**
     * Maps the view's current style to a loaded face. BOLD and BOLD_ITALIC get the bold face,
     * ITALIC gets the light face, and NORMAL or anything else gets the normal face. A view with no
     * typeface counts as NORMAL.
     */
    public static void setFont(TextView view) {
        if (view instanceof TextView) {
            int style = Typeface.NORMAL;
            Typeface typeFaceExisting = view.getTypeface();
            if (typeFaceExisting != null) style = typeFaceExisting.getStyle();
            
            switch(style) {
              case Typeface.BOLD:
                  view.setTypeface(typefaceBold);
                  break;
              case Typeface.ITALIC:
                  view.setTypeface(typefaceLight);
                  break;
              case Typeface.BOLD_ITALIC:
                  view.setTypeface(typefaceBold);
                  break;
              // default sits before NORMAL and falls through to it, so unknown styles get the
              // normal face.
              default:
              case Typeface.NORMAL:                  
                   view.setTypeface(typefaceNormal);
                   
            }
        }
    }
    
    public static void setFont(EditText view) {
        if (view instanceof EditText) {
            //Check original styling
            int style = Typeface.NORMAL;
            Typeface typeFaceExisting = view.getTypeface();
            if (typeFaceExisting != null) style = typeFaceExisting.getStyle();
            
            //Pick the typeface matching the style
            switch(style) {
              case Typeface.BOLD:
                  view.setTypeface(typefaceBold);
                  break;
              case Typeface.BOLD_ITALIC:
                  view.setTypeface(typefaceBold);
                  break;
              // ITALIC falls through default to NORMAL, so italic fields get the normal face
              // rather than the light one used for plain TextViews.
              case Typeface.ITALIC:
              default:
              case Typeface.NORMAL:                  
                   view.setTypeface(typefaceNormal);
                   break;
            }
        }
    }
    
    public static void setFont(TextInputLayout view) {
        if (view instanceof TextInputLayout) {
            //Check original styling
            int style = Typeface.NORMAL;
            Typeface typeFaceExisting = view.getTypeface();
            if (typeFaceExisting != null) style = typeFaceExisting.getStyle();
            
            //Pick the typeface matching the style
            switch(style) {
              case Typeface.BOLD:
                  view.setTypeface(typefaceBold);
                  break;
              case Typeface.BOLD_ITALIC:
                  view.setTypeface(typefaceBold);
                  break;
              // Same mapping as the EditText overload: ITALIC and unknown styles get the normal
              // face.
              case Typeface.ITALIC:
              default:
              case Typeface.NORMAL:                  
                   view.setTypeface(typefaceNormal);
                   break;
            }
        }
    }
	
    /**
     * Ids that are not registered in this holder are skipped and logged. The listener replaces any
     * click listener already on the view.
     */
    public void setClickListener(View.OnClickListener listener, int... params){
        if (params != null) {
	        for(Integer param:params){
	            View v1 = viewList.get(param);
	            if (v1 != null){
	            	Log.d(TAG, "::setClickListener setting click listener");
	                v1.setOnClickListener(listener);
	            }else{
	            	Log.d(TAG, "::setClickListener cannot set click listener, view is null");
	            }
	        }
        }
    }
    
    /**
     * Only EditText views take the watcher. Watchers are added rather than replaced, so calling
     * this twice for one id makes the watcher fire twice per change.
     */
    public void addTextChangedListener(TextWatcher listener, int... params){
        if (params != null) {
	        for(Integer param:params){
	            View v = viewList.get(param);
	            if (v != null && v instanceof EditText){
		            EditText editText = (EditText) v;
		            editText.addTextChangedListener(listener);
	            }
	        }
        }
    }
    
    /**
     * Each Integer is unboxed to int, and ids not found in the holder are skipped without a log.
     */
    public void setClickListener(View.OnClickListener listener, Collection<Integer> listControlResId){
        if (listControlResId != null) {
	        for(int resId:listControlResId){
	        	View view = viewList.get(resId);
	        	if (view != null){
	        		view.setOnClickListener(listener);
	        	}
	        }
        }
    }
    
    public void setTouchListener(View.OnTouchListener listener, int... params){
        if (params != null) {
	        for(Integer param:params){
	            View v1 = viewList.get(param);
	            if (v1 != null){
	                v1.setOnTouchListener(listener);
	            }
	        }
        }
    }
    
    // Set Touch listener for a Collection of View
    public void setTouchListener(View.OnTouchListener listener, Collection<Integer> listControlResId){
        if (listControlResId != null) {
	        for(int resId:listControlResId){
	    	    View view = viewList.get(resId);
	        	if (view != null){
	                view.setOnTouchListener(listener);
	            }
	        }
        }
    }

    // Set Touch listener for a List of View
    public void setTouchListener(View.OnTouchListener listener, List<Integer> listControlResId){
        if (listControlResId != null) {
	        for(int resId:listControlResId){
	        	View view = viewList.get(resId);
	        	if (view != null){
	        		view.setOnTouchListener(listener);
	            }
	        }
        }
    }

    
    /**
     * Ids that are missing or not a RatingBar are skipped.
     */
    public void setOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener listener, int... params){
        if (params != null) {
	        for(Integer param:params){
	            View v = viewList.get(param);
	            if (v != null && v instanceof RatingBar)
	            {
		            RatingBar ratingBar = (RatingBar) v;
		            ratingBar.setOnRatingBarChangeListener(listener);
	            }
	        }
        }
    }
    
    
    /**
     * Get view of the view holder
     */
    public View getView() {
    	return viewParent;
    }

    /** get view of a child component of the view holder
     * 
     * @param viewResId 
     * @return the view or null if none with corresponding id found
     */
    public View getView(int viewResId) {
    	// Returns null when no view with this id was found under the root.
    	return viewList.get(viewResId);
    }
    
    /**
     * Returns null when the id is unknown or its view is not an ImageView; getViewAsListView does
     * the same for ListView.
     */
    public ImageView getViewAsImage(int resId) {	    
 	    ImageView imgView = null;
 	    View view = viewList.get(resId);
 	    if (view instanceof ImageView) {
 		    imgView = (ImageView) view; 		    
 	    }
 	    return imgView;
    }
    
    public ListView getViewAsListView(int resId) {	    
 	    ListView listView = null;
 	    View view = viewList.get(resId);
 	    if (view instanceof ListView) {
 		    listView = (ListView) view; 		    
 	    }
 	    return listView;
    }
    
    /*
     * Sets visibility of the view including on of its components
     */
    public void setVisibility(int viewResId, int visibility) {
	    View view = getView(viewResId);
	    if (view != null) {
	    	view.setVisibility(visibility);
	    }
    }
    /*
     * Sets enabled of the view including on of its components
     */
    public void setEnabled(int viewResId, boolean enabled) {
	    View view = getView(viewResId);
	    if (view != null) {
	    	view.setEnabled(enabled);
	    }
    }
    
    /**
     * Get TextView text
     * @param viewResId
     * @return null if ViewText not found or unable to obtain the string
     */
    public String getText(int viewResId) {
    	// Returns null when the id is unknown or the view shows no text. An EditText, being a
    	// TextView, takes the first branch.
    	String text = null;
    	View view = getView(viewResId);
    	if (view != null) {
    		if (view instanceof TextView) { 
    			TextView textView = (TextView)view;
       			text = textView.getText().toString();
	    	}else if (view instanceof EditText) { 
    			EditText editText = (EditText)view;
       			text = editText.getText().toString();
	    	}
    	}
    	return text;
    }

    /**
     * Get checked state of a compoundButton
     * @param viewResId
     * @return 1 if checked, 0 is not checked, -1 if unable to get the checked state 
     */
    public int getCheckState(int viewResId) {
    	// -1 marks an id that is missing or not a CompoundButton, so callers can tell it apart
    	// from an unchecked box.
    	int state = -1;
    	View view = getView(viewResId);
    	if (view != null && view instanceof CompoundButton) { 
  			CompoundButton checkBox = (CompoundButton)view;
  			state = (checkBox.isChecked() ? 1 : 0);
    	}
    	return state;
    }
    /**
     * Set checked state to a compoundButton
     * @param viewResId
     * @param state true to check, false to uncheck
     */
    public void setCheckState(int viewResId, boolean state) {
    	View view = getView(viewResId);
    	if (view != null && view instanceof CompoundButton) { 
  			CompoundButton checkBox = (CompoundButton)view;
  			checkBox.setChecked(state);
    	}
    }
    
    /**
     * Empty or null text makes the view INVISIBLE, which keeps its layout space. Use
     * setTextWithVisiblityIfEmpty with View.GONE to collapse it instead.
     */
    public void setText(int viewResId, String text) {
    	setTextWithVisiblityIfEmpty(viewResId, text, View.INVISIBLE);
    }
    
    /**
     * Fills a string resource used as a format template: a template "%1$d items" with the value 3
     * gives "3 items". Needs the resources from a non-null root view.
     */
    public void setTextFromStringTemplate(int viewResId, int stringResId, Object... values) {
    	String textString = String.format(resources.getString(stringResId),values);
    	setText(viewResId, textString);
    }

    /**
     * Null and empty text both fall back to the given string resource, which then goes through
     * setText's own empty rule.
     */
    public void setTextWithResIdIfEmpty(int viewResId, String text, int textResIdIfEmpty) {
        if (text == null) {
            setText(viewResId, textResIdIfEmpty);
        }else if (text.length() == 0){
            setText(viewResId, textResIdIfEmpty);
        }else{
            setText(viewResId, text);
        }
    }

    /**
     * Views that are missing or not TextViews are ignored. Non-empty text makes the view VISIBLE.
     * Empty text is written and the view gets viewVisibilityIfEmpty. Null text leaves the old text
     * in place and only changes visibility.
     */
    public void setTextWithVisiblityIfEmpty(int viewResId, String text, int viewVisibilityIfEmpty) {
	    View view = getView(viewResId);
	    if (view != null && view instanceof TextView) {
	    	TextView viewText = (TextView) view;
	    	if (text != null) {
	    		if (view instanceof EditText) {
			    	EditText viewEdit = (EditText) view;
			    	viewEdit.setText(text);	    	            	    			    	    		    
	    		}else{
			    	viewText.setText(text);
	    		}
		    	if (text.length() > 0) {
		    		viewText.setVisibility(View.VISIBLE);
		    	}else{
		    		viewText.setVisibility(viewVisibilityIfEmpty);
		    	}
	    	}else{
    			viewText.setVisibility(viewVisibilityIfEmpty);
	    	}
	    }
    }
    
    /**
     * Reads the resource string; an unknown id throws Resources.NotFoundException.
     */
    public void setText(int viewResId, int textResId) {
    	String text = resources.getString(textResId);
    	setText(viewResId, text);    
    }
    
    public void setTextFormatDuration(int viewResId, String seconds) {
    }
    
    /**
     * Sets an image resource only on an ImageView; other views and unknown ids are ignored.
     */
    public void setImage(int viewResId, int imgViewResId) {
	    View view = getView(viewResId);
	    if (view != null && view instanceof ImageView) {
	    	ImageView viewImg = (ImageView) view;	    	
	    	viewImg.setImageResource(imgViewResId);  	            	    			    	    		    	
	    }
    }
    
    public void setImage(int viewResId, Drawable drawable) {
	    View view = getView(viewResId);
	    if (view != null && view instanceof ImageView) {
	    	ImageView viewImg = (ImageView) view;
	    	viewImg.setImageDrawable(drawable);
	    }
    }
    
    /**
     * Works on any view type, unlike setImage.
     */
    public void setBackground(int viewResId, int backgroundResId) {
    	View view = getView(viewResId);
    	if (view != null) {
    		view.setBackgroundResource(backgroundResId);
    	}
    }
    	
    /**
     * A null adapter, or a view that is not an AbsListView, leaves the view unchanged.
     */
    public void setAdapter(int viewResId, BaseAdapter adapter) {
    	if (adapter != null) {
		    View view = getView(viewResId);
		    if (view != null) {	    	
		    	if (view instanceof ListView) { 
		    		ListView listView = (ListView)view;
	    			listView.setAdapter(adapter);
		    	}else if (view instanceof AbsListView) { 
		    		AbsListView absList = (AbsListView)view;
		    		absList.setAdapter(adapter);
		    	}
		    }	    
    	}
    }

    /**
     * The child is added only when the id names a ViewGroup in this holder.
     */
    public void addView(int viewResId, View viewChild) {
	    View viewParent = getView(viewResId);
	    if (viewParent != null && viewParent instanceof ViewGroup) {
	    	ViewGroup viewGroupParent = (ViewGroup) viewParent;
	    	viewGroupParent.addView(viewChild);
	    }
    }
    
    public void requestFocus(int viewResId) {
	    View view = getView(viewResId);
	    if (view != null) {
	    	view.requestFocus();
	    }
    }
    
    public Resources getResources() {
    	return resources;
    }
    
    public Context getContext() {
    	return context;
    }

    /**
     * Returns the given ids as an array, so one id set can be built once and passed to several of
     * the varargs listener methods.
     */
    public int[] buildResourcesList(int... params) {
    	return params;
    }
}
