/*
 * Shows a list as a drop-down dialog whose top-left corner is at px, py, using the given adapter
 * and a fixed list width. Tapping a row stores its position in mPosition and dismisses the dialog.
 * A cancel or outside touch leaves mPosition at -1.
 */
package com.qualaro.myvapors;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class DropDownDialog extends Dialog
{
	/**
	 * Stays -1 unless a row is tapped.
	 */
	int mPosition = -1;
	
	public DropDownDialog(Context context, int py, int px, DrowDownAdapter adapter, int width) 
	{
		super(context, R.style.ThemeDropDownCustom);
		
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.x = px;   //x position
        wmlp.y = py;   //y position
		
		setContentView(R.layout.drop_down_dialog);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
	    ListView list = (ListView)findViewById(R.id.listView1);
	    // The width is in pixels and the height wraps the rows.
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	    list.setLayoutParams(params);
	    
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
	        @Override  
	        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) 
	        {
	        	mPosition = position;
	        	dismiss();
	        }  
	    });
	    	    
	    list.setAdapter(adapter);
	}
}
