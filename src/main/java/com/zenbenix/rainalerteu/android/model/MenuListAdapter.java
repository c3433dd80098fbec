/*
 * Supplies menu rows, each pairing an icon resource and a text taken from the same position in two
 * parallel arrays.
 */
package com.zenbenix.rainalerteu.android.model;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbenix.rainalerteu.android.R;

public class MenuListAdapter extends ArrayAdapter<String>
{
	private String[] menuItemTextList;
	private int[] menuItemImageList;

	public MenuListAdapter(Context context, String[] menuItemTextList, int[] menuItemImageList)
	{
		super(context, R.layout.menu_rowview, menuItemTextList);
		this.menuItemImageList = menuItemImageList;
		this.menuItemTextList = menuItemTextList;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// Inflates a fresh row on every call and ignores the recycled view; the context must be an
		// Activity for this cast to succeed.
		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
		View rowView = inflater.inflate(R.layout.menu_rowview, null, true);
		final ImageView iv = (ImageView) rowView.findViewById(R.id.iconMenuItem);
		final TextView tv = (TextView) rowView.findViewById(R.id.textMenuItem);
		// The image array must be at least as long as the text array, because the row count comes
		// from the text array.
		iv.setImageResource(menuItemImageList[position]);
		tv.setText(menuItemTextList[position]);
		return rowView;
	}
}
