/*
 * Serves list rows for an AdapterView by forwarding each BaseAdapter and CellAdapter call to an
 * MvpAdapterCore built around this adapter, the item class and a tag.
 */
package com.solvodor.duview.ui.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.solvodor.duview.model.MvpObject2;

public class ListAdapter2 extends BaseAdapter implements CellAdapter {
    public static final String TAG = ListAdapter2.class.getSimpleName();

    protected MvpAdapterCore delegate;

    public ListAdapter2(final Class<?> itemClass, final Object tag) {
        delegate = new MvpAdapterCore(this, itemClass, tag);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Each view produced by the core, recycled or new, has its click handling dispatched
        // before it is returned.
        final View view = delegate.getView(position, convertView, parent);
        delegate.dispatchItemClick(view);
        return view;
    }

    @Override
    public int getCount() {
        return delegate.getCount();
    }

    @Override
    public Object getItem(final int position) {
        return delegate.getItem(position);
    }

    @Override
    public long getItemId(final int position) {
        return delegate.getItemId(position);
    }

    @Override
    public void setPosition(final Integer position) {
        delegate.setPosition(position);
    }

    @Override
    public void setListener(final CellListener listener) {
        delegate.setListener(listener);
    }

    @Override
    public MvpObject2 getCellModel() {
        // No cell model is exposed; callers get null.
        return null;
    }

    @Override
    public Class getItemClass() {
        return delegate.getItemClass();
    }

    @Override
    public void setSizes(final int... res) {
        delegate.setSizes(res);
    }

    public void setTag(final Object tag) {
        delegate.setTag(tag);
    }

    @Override
    public Object getRawData() {
        return delegate.getRawData();
    }

    @Override
    public void setOffsets(final int... res) {
        delegate.setOffsets(res);
    }

    @Override
    public void invalidateData() {
        // Refreshing the data means notifying the list's observers through BaseAdapter.
        super.notifyDataSetChanged();
    }

    public void setData(final Object data) {
        // Data is stored as the core's tag, the same call setTag makes.
        delegate.setTag(data);
    }
}
