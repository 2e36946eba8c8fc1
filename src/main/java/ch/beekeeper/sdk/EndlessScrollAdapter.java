package ch.beekeeper.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * An ArrayAdapter that shows one extra row at one end of the list while there may be more data: the loading row.
 * When shown it calls {@link #loadMore(Object)} once, and the subclass hands the result to {@link #doneLoadMore(Object[])}
 * or {@link #loadMoreError(Exception)}. With loadAtEnd the row is below the last item, else above the first item.
 */
public abstract class EndlessScrollAdapter<T> extends ArrayAdapter<T> {

	private ArrayList<T> items;
	private boolean loadAtEnd;
	private boolean moreData = true;
	private T loadingFor;
	private Exception error;

	public EndlessScrollAdapter(Context context, int layout_ressource, ArrayList<T> items, boolean loadAtEnd) {
		super(context, layout_ressource, items);
		this.items = items;
		this.loadAtEnd = loadAtEnd;
	}

	protected boolean hasMoreData() {
		return moreData;
	}

	private boolean showsLoadingRow() {
		return hasMoreData() && !items.isEmpty();
	}

	private boolean isLoadingRow(int position) {
		return showsLoadingRow() && position == (loadAtEnd ? items.size() : 0);
	}

	// the item next to the loading row
	private T edgeItem() {
		if (items.isEmpty())
			return null;
		return loadAtEnd ? items.get(items.size() - 1) : items.get(0);
	}

	@Override
	public int getCount() {
		return items.size() + (showsLoadingRow() ? 1 : 0);
	}

	@Override
	public T getItem(int position) {
		if (isLoadingRow(position))
			return null;
		return items.get(!loadAtEnd && showsLoadingRow() ? position - 1 : position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return !showsLoadingRow();
	}

	@Override
	public boolean isEnabled(int position) {
		return !isLoadingRow(position);
	}

	@Override
	public int getItemViewType(int position) {
		return isLoadingRow(position) ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isLoadingRow(position))
			return getItemView(getItem(position), position, convertView, parent);

		if (error != null)
			return getErrorView(error);

		T edge = edgeItem();
		if (loadingFor != edge) {
			loadingFor = edge;
			loadMore(edge);
		}
		return getLoadingView();
	}

	@Override
	public void clear() {
		moreData = true;
		loadingFor = null;
		error = null;
		super.clear();
	}

	/**
	 * Puts in the items loaded by {@link #loadMore(Object)}; an empty result means there is no more data.
	 */
	public void doneLoadMore(T[] result) {
		if (loadingFor == null || loadingFor != edgeItem())
			return; // the list changed meanwhile
		if (result == null || result.length == 0) {
			moreData = false;
		} else {
			for (T item : result) {
				if (loadAtEnd)
					items.add(item);
				else
					items.add(0, item);
			}
		}
		notifyDataSetChanged();
	}

	public void loadMoreError(Exception e) {
		if (loadingFor == null || loadingFor != edgeItem())
			return;
		error = e;
		notifyDataSetChanged();
	}

	public void retryError() {
		error = null;
		loadingFor = null;
		notifyDataSetChanged();
	}

	/**
	 * @param position the position in the adapter (counting the loading row)
	 */
	public abstract View getItemView(T item, int position, View convertView, ViewGroup parent);

	public abstract View getLoadingView();

	public abstract View getErrorView(Exception error);

	/**
	 * Loads the items beyond edgeItem (the last item, or the first one when loading at the top).
	 */
	public abstract void loadMore(T edgeItem);
}
