/*
 * Fills list rows with strings: for each position it inflates the layout passed as resource and
 * puts the item's text into the view R.id.text1.
 */
package com.qualaro.myvapors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class DrowDownAdapter extends ArrayAdapter<String>
{
	int mViewId;
	
	public DrowDownAdapter(Context context, int resource, String[] objects) 
	{
		super(context, resource, objects);
		mViewId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, and convertView is not reused; false leaves
		// attaching to the list.
		View row = inflater.inflate(mViewId, parent, false);
		TextView label = (TextView)row.findViewById(R.id.text1);
		label.setText(getItem(position));
		
		return row;
	}
	
	
}
