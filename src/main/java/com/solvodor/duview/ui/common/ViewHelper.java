package com.solvodor.duview.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.FontCache;
import com.solvodor.duview.model.MvpObject2;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import com.solvodor.duview.utils.DebugLog;

import java.util.Collection;
import java.util.List;

/**
 * Wraps a view tree: indexes every view that has an id for lookup by id, and gives text views the
 * shared app typefaces.
 */
public class ViewHelper extends com.solvodor.duview.common.MvpViewHolder {

	/**
	 * stores the view heirarchy
	 */
	private View rootView;
	/**
	 * The context this instance was created in
	 */
	private Context context;
	/**
	 * The resources for convenience
	 */
	private Resources resources;

	// list of known fonts
	public static Typeface defaultTypeface = null;
	/**
	 * Bold and italic fall back to the default typeface when their font cannot be loaded.
	 */
	public static Typeface boldTypeface = null;
	public static Typeface italicTypeface = null;
	public static String placeholderText = null;
	public static String placeholderLabel = null;

	/**
	 * Filled only by applyFontsRecursively. A later view with the same id replaces an earlier one,
	 * and unknown ids return null.
	 */
	private SparseArray<View> viewsById = new SparseArray<View>();

	public SparseArray<View> getViewsById(){
		return this.viewsById;
	}

	/**
	 * With a null parent, context, resources and root stay null, so setTextFromResource cannot be
	 * used.
	 */
	public ViewHelper(View parent) {
		super(parent);
		if (parent != null) {
			this.setContext(parent.getContext());
			this.setRootView(parent);
			applyFontsRecursively(parent);
		}
	}
	/**
	 * The parent must be non-null here; there is no null guard.
	 */
	public ViewHelper(View parent, List<Integer> ids) {
			super(parent, ids);
			this.setContext(parent.getContext());
			this.setRootView(parent);
				applyFontsRecursively(parent);
	}

	public void setContext(Context context) {
		this.context = context;
		resources = context.getResources();
	}

	/**
	 * Needs the context set first, since the fonts load through getContext(). The typefaces are
	 * static and load only while null, so the first helper fixes them for all. Default loads first
	 * so the fallbacks can reuse it.
	 */
	public void setRootView(View parent) {
		this.rootView = parent;
				
		// cache the fonts on first call here
		if (defaultTypeface == null) {
			defaultTypeface = FontCache.getTypeface("fonts/DuCoHeadlineArabic_Lt.ttf", getContext());
		}
		if (boldTypeface == null) {
			italicTypeface = FontCache.getTypeface("fonts/DuCoHeadlineArabic_Lt.ttf", getContext());
			if (italicTypeface == null)// fallback if not found
			{
				italicTypeface = defaultTypeface;
			}
		}
		if (boldTypeface == null) {
			boldTypeface = FontCache.getTypeface("fonts/DuCoHeadlineArabic_Rg.ttf", getContext());
			if (boldTypeface == null)// fallback if not found
			{
				boldTypeface = defaultTypeface;
			}
		}
	}

	/**
	 * Recursively go through the view tree, apply the fonts and add the views with an id to the local reference list
	 * 
	 * @param parent
	 *            - the parent we will apply the font to all its children
	 */
	public void applyFontsRecursively(View parent) {
		// An EditText is also a TextView, so both overloads run. The second one sees the face the
		// first set and skips it, because it compares by identity.
		if (parent instanceof TextView) {
			applyTypeface((TextView) parent);
		}
		if (parent instanceof EditText) {
			applyTypeface((EditText) parent);
		}
        if (parent instanceof TextInputLayout) {
            applyTypeface((TextInputLayout) parent);
        }

		// Children are registered before their parent, so with duplicate ids the parent's entry
		// wins.
		if (parent instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) parent;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				applyFontsRecursively(child);
			}
		}

        // Each registered view gets this helper as its tag, replacing any earlier tag. Errors are
        // logged so one view cannot stop the walk.
        try {
            int id = parent.getId();
            if (id != View.NO_ID){
                parent.setTag(this);
                viewsById.put(id, parent);
            }
        }catch(Exception e){
            ThrowableExtension.printStackTrace(e);
        }
	}

	/**
	 * Recursively go through the view tree, collect the ids of the views and apply the fonts
	 * 
	 * @param parent
	 *            the parent view to traverse. normally the rootview.
	 * @param viewIds
	 *            the list the found ids are added to
	 */
	public static void collectViewIds(View parent, List<Integer> viewIds) {

        if(parent.getId() == R.id.item_title){
            DebugLog.logDebug("test", "::setFont my item");
        }
		// Ids are collected parent-first, duplicates included. Nothing goes into viewsById, and
		// TextInputLayout is not styled here.
		int id = parent.getId();
		if (id != View.NO_ID) {
			viewIds.add(id);
		}
		
		// A failed cast leaves vg null, so only ViewGroups are descended.
		ViewGroup vg = null;
		try{
		   vg = (ViewGroup)parent;
		}catch (Exception e){}

		if (parent instanceof TextView) {
			applyTypeface((TextView) parent);
		}
		if (parent instanceof EditText) {
			applyTypeface((EditText) parent);
		}
		if (vg != null) {
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				collectViewIds(child, viewIds);
			}
		}
	}

	/**
	 * Apply the proper font to the textview
	 * 
	 * @param v
	 *            - the textview to apply to
	 */
	public static void applyTypeface(TextView v) {
		if (v.getId() == R.id.item_title){
			DebugLog.logDebug("test", "::setFont my item");
		}
		if (v.getId() == R.id.kids_item){
			DebugLog.logDebug("test", "::setFont my item");
		}
		
		
		if (v instanceof TextView) { 
			// A null typeface counts as NORMAL.
			int typefaceValue = Typeface.NORMAL;
			Typeface tf = v.getTypeface();
			if (tf != null) {
				typefaceValue = tf.getStyle();
			}
			// Views already using one of the shared faces are left alone, so a second pass changes
			// nothing.
			if(tf!=boldTypeface && tf!=italicTypeface && tf!=defaultTypeface) {
				switch (typefaceValue) {
				case Typeface.ITALIC:
					v.setTypeface(italicTypeface);
					break;
				case Typeface.BOLD:
					v.setTypeface(boldTypeface);
					break;
				// There is no bold-italic face, so bold-italic maps to bold.
				case Typeface.BOLD_ITALIC:
					v.setTypeface(boldTypeface);
					break;
				default:
					v.setTypeface(defaultTypeface);
					break;
				}
			}
		}
	}

	/**
	 * Apply appropriate typeface. override for edit text since they dont support italic
	 * 
	 * @param v
	 *            - the edittext field
	 */
	public static void applyTypeface(EditText v) {
		if (v.getId() == R.id.item_title){
			DebugLog.logDebug("test", "::setFont my item");
		}
		
		if (v instanceof EditText) {
			int typefaceValue = Typeface.NORMAL;
			Typeface ftf = v.getTypeface();
			if (ftf != null) {
				typefaceValue = ftf.getStyle();
			}
			if(ftf!=boldTypeface && ftf!=italicTypeface && ftf!=defaultTypeface) {
				// Italic is not handled here, so italic text gets the default face.
				switch (typefaceValue) {
				 case Typeface.BOLD:
				 v.setTypeface(boldTypeface);
				 break;
				 case Typeface.BOLD_ITALIC:
				 v.setTypeface(boldTypeface);
				 break;
				default:
					v.setTypeface(defaultTypeface);
					break;
				}
			}
		}
	}

    /**
     * Apply appropriate typeface to a text input layout, without an italic variant
     *
     * @param v
     *            - the text input layout
     */
    public static void applyTypeface(TextInputLayout v) {
        if (v instanceof TextInputLayout) {
            int typefaceValue = Typeface.NORMAL;
            Typeface ftf = v.getTypeface();
            if (ftf != null) {
                typefaceValue = ftf.getStyle();
            }
            if(ftf!=boldTypeface && ftf!=italicTypeface && ftf!=defaultTypeface) {
                switch (typefaceValue) {
                    case Typeface.BOLD:
                        v.setTypeface(boldTypeface);
                        break;
                    case Typeface.BOLD_ITALIC:
                        v.setTypeface(boldTypeface);
                        break;
                    default:
                        v.setTypeface(defaultTypeface);
                        break;
                }
            }
        }
    }

	/**
	 * Sets the click listener on the registered views with the given ids
	 * 
	 * @param onClickCallback
	 * @param viewIds
	 */
	public void setOnClickListeners(final View.OnClickListener onClickCallback, int... viewIds) {
		// Ids that are not registered are skipped silently.
		if (viewIds == null)
			return;
		for (int resId : viewIds) {
			View v = viewsById.get(resId);
			if (v != null)
				v.setOnClickListener(onClickCallback);

		}
	}

	/**
	 * setOnClickListeners for Collection type
	 *
	 * @param onClickCallback
	 * @param viewIds
	 */
	public void setOnClickListeners(final View.OnClickListener onClickCallback, Collection<Integer> viewIds) {
		if (viewIds == null)
			return;
		for (int resId : viewIds) {
			View v = viewsById.get(resId);
			if (v != null)
				v.setOnClickListener(onClickCallback);

		}
	}


	/**
	 * Sets the touch listener on the registered views with the given ids
	 * 
	 * @param onTouchListener
	 * @param viewIds
	 */
	public void setOnTouchListeners(final View.OnTouchListener onTouchListener, Collection<Integer> viewIds) {
		if (viewIds == null)
			return;
		for (int resId : viewIds) {
			View v = viewsById.get(resId);
			if (v != null)
				v.setOnTouchListener(onTouchListener);

		}
	}

	
	/**
	 * @return the rootView
	 */
	public View getRootView() {
		return rootView;
	}

	/**
	 * Unchecked cast: if T is wrong, the ClassCastException appears at the caller's assignment.
	 */
	public final <T extends View> T findView(int viewId) {
		return  (T)viewsById.get(viewId);
	}
	
	
	public void setVisibility(int resId, int visibility) {
		View v = findView(resId);
		if (v != null)
			v.setVisibility(visibility);// INVISIBLE GONE VISIABLE
	}

	/**
	 * Returns null when the id is unknown or the view is not a TextView. An EditText takes the
	 * first branch.
	 */
	public String getText2(int resId) {
		String result = null;
		View text = findView(resId);
		if (text != null) {
			if (text instanceof TextView) {
				result = ((TextView) text).getText().toString();
			} else if (text instanceof EditText) {
				result = ((EditText) text).getText().toString();
			}
		}
		return result;
	}

	/**
	 * Returns 1 if checked and 0 if unchecked; returns -1 when the id is unknown or the view is
	 * not a CompoundButton.
	 */
	public int getChecked(int resId) {
		int result = -1;
		View view = findView(resId);
		if (view != null) {
			if (view instanceof CompoundButton) {
				result = ((CompoundButton) view).isChecked() ? 1 : 0;
			}
		}
		return result;
	}

	public void setChecked2(int resId, boolean value) {
		View checkbox = findView(resId);
		if (checkbox != null) {
			if (checkbox instanceof CompoundButton) {
				((CompoundButton) checkbox).setChecked(value);
			}
		}
	}

	/**
	 * Null or empty text makes the view INVISIBLE, so it still keeps its layout space.
	 */
	public void setText2(int resId, String text) {
		setTextOrHide(resId, text, View.INVISIBLE);
	}

	/**
	 * action is the visibility used when text is null or empty; non-empty text always makes the
	 * view VISIBLE. Null text leaves the old text in place.
	 */
	public void setTextOrHide(int resId, String text, int action) {
		View valueTextView = findView(resId);
		if (valueTextView != null) {
			if (valueTextView instanceof TextView) {
				if (text != null) {
					if (valueTextView instanceof EditText) {
						((EditText) valueTextView).setText(text);
					} else {
						((TextView) valueTextView).setText(text);
					}
					if (text.length() > 0) {
						((TextView) valueTextView).setVisibility(View.VISIBLE);
					} else {
						((TextView) valueTextView).setVisibility(action);
					}
				} else {
					((TextView) valueTextView).setVisibility(action);
				}
			}
		}
	}

	public void setTextFromResource(int resId, int stringResId) {
		// Throws Resources.NotFoundException for an unknown string id.
		String text = resources.getString(stringResId);
		setText2(resId, text);
	}

	public void setImageResource2(int resId, int imgResId) {
		View view = findView(resId);
		if (view != null) {
			if (view instanceof ImageView) {
				((ImageView) view).setImageResource(imgResId);
			}
		}
	}

	public void setImageDrawable2(int resId, Drawable d) {
		View view = findView(resId);
		if (view != null) {
			if (view instanceof ImageView) {
				((ImageView) view).setImageDrawable(d);
			}
		}
	}

	public void setBackgroundResource(int resId, int bgResId) {
		View view = findView(resId);
		if (view != null) {
			view.setBackgroundResource(bgResId);
		}
	}

	/**
	 * Retrieve data from the components that are using them (not all controls use a db model as its data source)
	 * 
	 * @return the model of the view's adapter, or null
	 */
	public MvpObject2 getAdapterData(int resId) {
		MvpObject2 presenterModel = null;
		View adapterControl = findView(resId);
		if (adapterControl == null) {
			return presenterModel;
		}
		Object collection = null;
		if (adapterControl instanceof MvpViewPager) {
			collection = ((MvpViewPager) adapterControl).getAdapter();
		} else if (adapterControl instanceof MvpHorizontalListView) {
			collection = ((MvpHorizontalListView) adapterControl).getAdapter();
		} else if (adapterControl instanceof MvpVerticalListView) {
			collection = ((MvpVerticalListView) adapterControl).getAdapter();
		} else if (adapterControl instanceof RecyclerView) {
			collection = ((RecyclerView) adapterControl).getAdapter();
		}
		if (collection == null) {
			return presenterModel;
		}
		if (collection instanceof CellAdapter) {
			presenterModel = ((CellAdapter) collection).getCellModel();
		}

		return presenterModel;
	}

	public Resources getResources() {
		return resources;
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

}
