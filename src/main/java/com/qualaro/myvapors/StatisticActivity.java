/*
 * Shows a screen of vaping statistics as a horizontal bar list, one row per hour, weekday, day of
 * month or month, depending on the chosen period mode. The selected date mDate is moved by the
 * arrow buttons, the pickers or the period and unit toggles, and each change calls createChart and
 * then updateAVG. createChart builds the date ranges in mRange, asks GlobalContext.setChartData
 * for values into mBuf and a summary into mInfo, and refreshes MyAdapter. updateAVG then draws the
 * average bar, the axis labels and the period title from the same state. A broadcast receiver,
 * registered only while the activity is resumed, rebuilds the chart when new data arrives.
 */
package com.qualaro.myvapors;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class StatisticActivity extends Activity {
	
    MyAdapter adapter;
	GlobalContext mGlobal;
    
    /**
     * Period mode: 0 hourly bars for one day, 1 seven weekday bars, 2 one bar per day of a month,
     * 3 twelve month bars.
     */
    int mMode = 0;
    /**
     * Evaluated once at construction, while mMode is still 0, so this starts at 14; updateAVG and
     * getView overwrite it with the axis maximum before it is used for scaling.
     */
    int max = (mMode == 0)? 14 : 60;
    
    private GlobalContext.ChartInfo mInfo = new GlobalContext.ChartInfo();
    GlobalContext.Date       mDate;
    /**
     * Per-row chart values, sized for the longest month; only the first mTotalSteps entries are
     * shown.
     */
    double[]        mBuf = new double[31];
    /**
     * Dates handed to setChartData: entry 0 holds the start and the step count in range, and the
     * following entries hold the later days (weekly and monthly) or the end date (yearly).
     */
    GlobalContext.DateRange  mRange[] = new GlobalContext.DateRange[31];
    /**
     * Row count for the list; the daily branch of createChart does not set it and relies on it
     * being 24.
     */
    int             mTotalSteps = 24;
    
    /**
     * Smallest width, in pixels, that a nonzero bar is widened to.
     */
    static int pixel_width = 1;
    static int max_width = 1;
    static int max_height = 1;
	/**
	 * Value unit: 0 counts puffs, 1 measures time and is shown with one decimal.
	 */
	int mUnitMode = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_statistic);
        
        Calendar c  = Calendar.getInstance();
        
        int year    = c.get(Calendar.YEAR);
        int month   = c.get(Calendar.MONTH);
        int day     = c.get(Calendar.DAY_OF_MONTH);
        
        ListView list = (ListView)findViewById(R.id.listView1);

		// Converts one pixel unit and rounds up, giving the minimum bar width used in updateAVG
		// and getView.
		pixel_width = (int)Math.ceil(TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_PX, 1.0f, getResources().getDisplayMetrics()));
		max_height = (int)getResources().getDimension(R.dimen.record_chart_height);
		max_width = (int)getResources().getDimension(R.dimen.record_chart_max_bar_width);
		
        // The adapter is attached before createChart runs, because createChart ends with
        // adapter.notifyDataSetChanged.
        adapter = new MyAdapter(this);
        list.setAdapter(adapter);
        
		mGlobal = (GlobalContext)getApplicationContext();
		
        // Dates are stored as bytes with the year counted from 2000 and a 1-based month, so
        // Calendar's 0-based month gets +1 here.
        GlobalContext.Date tmp = new GlobalContext.Date((byte)(year%2000), (byte)(month+1), (byte)day);
        // Starts on the date returned by getLatestRecord for today, and falls back to today when
        // it returns null.
        mDate = mGlobal.getLatestRecord(tmp, true);
        if (mDate == null) {
        	mDate = tmp;
        }
        
		// Every DateRange slot must exist before createChart writes into them.
		for (int i=0; i<mRange.length; i++) {
			mRange[i] = new GlobalContext.DateRange();
		}
		
		createChart();
		updateAVG();
    }
    
    protected void onResume() {
		super.onResume();
		GlobalContext global = ((GlobalContext)getApplicationContext());
		ImageButton btn = (ImageButton)findViewById(R.id.bluetoothBtn);
		btn.setImageResource((global.mConnected != -1)? R.drawable.bluetooth_icon_hi: R.drawable.bluetooth_icon);
		
		// Registered here and removed in onPause, so the chart only reacts to broadcasts while it
		// is visible.
		registerReceiver(mServerUpdateReceiver, GlobalContext.makeServerUpdateIntentFilter());
	}

    protected void onPause() {
		super.onPause();
		unregisterReceiver(mServerUpdateReceiver);
	}

	void createChart() {
    	// Daily value per bar by default; the yearly and daily branches replace it with per-month
    	// and per-hour filters.
    	int filter = GlobalContext.SCATTER_CHART_PUFFS_DAY;
  
		// Cleared on each rebuild so values from the previous range do not linger in rows.
		Arrays.fill(mBuf, 0);
		
		Calendar c = Calendar.getInstance();
		// A day that the month lacks, left by a month or year step or pick, becomes its last day:
		// 31 becomes 30 in April, and 29 February 28 outside a leap year.
		c.set(mDate.year+2000, (mDate.month>0)? mDate.month-1 : 0, 1);
		if (mDate.day>c.getActualMaximum(Calendar.DAY_OF_MONTH)) mDate.day = (byte)c.getActualMaximum(Calendar.DAY_OF_MONTH);
		c.set(mDate.year+2000, (mDate.month>0)? mDate.month-1 : 0, mDate.day);
    	
		// Moves back to the Monday of the week: DAY_OF_WEEK runs Sunday=1 to Saturday=7, so
		// Wednesday (4) gives 2-4=-2, and Sunday goes back 6 days. For example, Wednesday 15 May
		// fills rows 13 to 19 May.
		if (mMode==1) {	// weekly
			mTotalSteps = 7;
			int wday = c.get(Calendar.DAY_OF_WEEK);
			if (wday==Calendar.SUNDAY) wday = -6;
			else				       wday = 2 - wday;
			c.add(Calendar.DAY_OF_MONTH, wday);
			
			mRange[0].range	 = (byte)mTotalSteps;
			mRange[0].year	 = (byte)(c.get(Calendar.YEAR)%2000);
			mRange[0].month  = (byte)(c.get(Calendar.MONTH)+1);
			mRange[0].day    = (byte)c.get(Calendar.DAY_OF_MONTH); 
			
			for (int i=1; i<mTotalSteps; i++) {
				c.add(Calendar.DAY_OF_MONTH, 1);
				mRange[i].year   = (byte)(c.get(Calendar.YEAR)%2000);
				mRange[i].month  = (byte)(c.get(Calendar.MONTH)+1);
				mRange[i].day    = (byte)c.get(Calendar.DAY_OF_MONTH);
			}
		}
		else if (mMode==2) { //monthly
			// The row count is the month's length, such as 29 for February 2024; mRange's 31 slots
			// cover the longest month.
			mTotalSteps = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			int day = 1 - c.get(Calendar.DAY_OF_MONTH);
			c.add(Calendar.DAY_OF_MONTH, day);	// set day = 1
			
			mRange[0].range	 = (byte)mTotalSteps;
			mRange[0].year	 = (byte)(c.get(Calendar.YEAR)%2000);
			mRange[0].month  = (byte)(c.get(Calendar.MONTH)+1);
			mRange[0].day    = (byte)c.get(Calendar.DAY_OF_MONTH); 
			
			for (int i=1; i<mTotalSteps; i++) {
				c.add(Calendar.DAY_OF_MONTH, 1);
				mRange[i].year   = (byte)(c.get(Calendar.YEAR)%2000);
				mRange[i].month  = (byte)(c.get(Calendar.MONTH)+1);
				mRange[i].day    = (byte)c.get(Calendar.DAY_OF_MONTH);
			}
		}
		else if (mMode==3) { //yearly
			filter = GlobalContext.SCATTER_CHART_PUFFS_MONTH;
			mTotalSteps = 12;
			mRange[0].range	 = (byte)mTotalSteps;
			mRange[0].year	 = (byte)(c.get(Calendar.YEAR)%2000);
			mRange[0].month  = 1;
			mRange[0].day    = 1;

			mRange[1].year   = mRange[0].year;
			mRange[1].month  = 12;
			mRange[1].day    = 31;
		}
		else {
			// default daily
			filter = GlobalContext.SCATTER_CHART_PUFFS_HOUR;
			// mTotalSteps is expected to be 24 here, from the field default or from the reset in
			// unitBtnPressed.
			mRange[0].range	 = (byte)mTotalSteps;
			mRange[0].year	 = (byte)(c.get(Calendar.YEAR)%2000);
			mRange[0].month  = (byte)(c.get(Calendar.MONTH)+1);
			mRange[0].day    = (byte)c.get(Calendar.DAY_OF_MONTH);
		}
		
		// The returned summary supplies maxPuff for the axis scale and avg, which updateAVG
		// divides by the step count.
		mInfo = mGlobal.setChartData(filter, mRange, mBuf, mTotalSteps, (byte)mUnitMode, true);		
		adapter.notifyDataSetChanged();
    }
   
    /**
     * Draws the average bar, the six x-axis labels, the unit caption and the period title from
     * mInfo, mRange and the current modes, so createChart must run first.
     */
    public void updateAVG() {
        TextView Item1=(TextView)findViewById(R.id.avg_item_1);
        TextView Item2=(TextView)findViewById(R.id.avg_item_2);
        TextView Item3=(TextView)findViewById(R.id.avg_item_3);
        TextView Item4=(TextView)findViewById(R.id.avg_item_4);

        // Rounds up to the next multiple of 6 strictly above maxPuff, with a floor of 30. For
        // example, 17 gives 18 and 18 gives 24, while 10 gives 12 and is then raised to 30. Being
        // a multiple of 6 keeps the six axis labels whole.
        max = ((int)mInfo.maxPuff + 6) / 6 * 6;
		if (max<30) max = 30;

		// mInfo.avg is divided by the number of steps, so a total of 48 over 24 hourly steps shows
		// 2.0 per hour.
		double avg = mInfo.avg/mTotalSteps;
		int  tavg = (int)Math.round(avg);
		if (mUnitMode==1)	// time unit
			Item1.setText(" "+String.format(Locale.ENGLISH, "%.1f",avg)+" " );
		else
			Item1.setText(" "+String.format("%d",tavg)+" " );
		// Bar length is proportional to value over the axis maximum. For example, with a max_width
		// of 300, an average of 2 and a max of 30, the bar is 20 px. A nonzero value too small to
		// show is widened to pixel_width.
		int width=(int)(max_width*avg/max);
		if (width>0 && width<pixel_width) width=pixel_width;
        ViewGroup.LayoutParams lp=Item2.getLayoutParams();
        lp.width=width;
      
        Item3.setText((getResources().getString(R.string.avg)));
        // The extra caption appears only for the 24 hourly or 28 to 31 daily rows; the weekly (7)
        // and yearly (12) modes clear it.
        if ( mTotalSteps>12) Item4.setText((getResources().getString(R.string.avgmore)));
        else Item4.setText((null));
        
    	TextView XLabel5=(TextView)findViewById(R.id.xlabel5);
        // The labels are max times 6/6 down to 1/6; a max of 30 gives 30, 25, 20, 15, 10 and 5.
        XLabel5.setText((Integer.toString(max)));
    	TextView XLabel4=(TextView)findViewById(R.id.xlabel4);
        XLabel4.setText((Integer.toString(max/6*5)));
    	TextView XLabel3=(TextView)findViewById(R.id.xlabel3);
        XLabel3.setText((Integer.toString(max/6*4)));
    	TextView XLabel2=(TextView)findViewById(R.id.xlabel2);
        XLabel2.setText((Integer.toString(max/6*3)));
    	TextView XLabel1=(TextView)findViewById(R.id.xlabel1);
        XLabel1.setText((Integer.toString(max/6*2)));
    	TextView XLabel0=(TextView)findViewById(R.id.xlabel0);
        XLabel0.setText((Integer.toString(max/6*1)));
        
    	TextView xUnitTitle=(TextView)findViewById(R.id.xUnitTitle);
    	xUnitTitle.setText((mUnitMode==0)?getResources().getString(R.string.puffsUnit):getResources().getString(R.string.timeUnit));
        
    	Button  xTitle = (Button)findViewById(R.id.xTitle);
        if (mMode==3) {	// yearly
        	// The stored bytes are signed, so &0xff reads them as 0 to 255 before the 2000 offset
        	// is added.
        	xTitle.setText( String.format("%d", (mRange[0].year&0xff)+2000) );
        }
        if (mMode==2) {	// monthly
        	// The month's end day is printed from mTotalSteps, which createChart set to the
        	// month's length.
        	xTitle.setText( getResources().getString(R.string.from)+String.format("01-%02d-%d", mRange[0].month&0xff,(mRange[0].year&0xff)+2000)+" "+getResources().getString(R.string.to)+" "+String.format("%02d-%02d-%d", mTotalSteps, mRange[0].month&0xff, (mRange[0].year&0xff)+2000));
        }
        if (mMode==1) {	// weekly
        	// Entry 6 is the Sunday ending the Monday-based week that createChart filled.
        	xTitle.setText( getResources().getString(R.string.from)+String.format("%02d-%02d-%d", mRange[0].day&0xff,mRange[0].month&0xff,(mRange[0].year&0xff)+2000)+" "+getResources().getString(R.string.to)+" "+String.format("%02d-%02d-%d", mRange[6].day&0xff, mRange[6].month&0xff, (mRange[6].year&0xff)+2000));
        }
        if (mMode==0) {	// daily
        	xTitle.setText( String.format("%02d-%02d-%d", mRange[0].day&0xff, mRange[0].month&0xff, (mRange[0].year&0xff)+2000));
        }
    }
    
    /**
     * Supplies one bar row per step, reading its value from mBuf and its scale from mInfo.
     */
    public class MyAdapter extends BaseAdapter{
    	private LayoutInflater myInflater;

        public MyAdapter(Context c)
        {
            myInflater = LayoutInflater.from(c);
        }

		public int getCount() {
			return mTotalSteps;
		}

		public Object getItem(int p) {
			return p;
		}

		public long getItemId(int p) {
			return p;
		}

		/**
		 * Inflates a new row on every call and does not reuse convertView.
		 */
		public View getView(int p, View convertView, ViewGroup parent) {
			View view=myInflater.inflate(R.layout.statisticlist, null);
            TextView Item1=(TextView)view.findViewById(R.id.statisticlist_item_1);
            TextView Item2=(TextView)view.findViewById(R.id.statisticlist_item_2);
            TextView Item3=(TextView)view.findViewById(R.id.statisticlist_item_3);

            // Recomputes the axis maximum the same way as updateAVG, so the row bars use the same
            // scale as the axis labels.
            max = ((int)mInfo.maxPuff + 6) / 6 * 6;
			if (max<30) max = 30;

			if (mTotalSteps>12) {	// hour or daily
			}
			else {		// monthly
			}
			
			// Puff counts are floored to whole numbers, while time values keep one decimal.
			int  tavg = (int)Math.floor(mBuf[p]);
			if (mUnitMode==1)	// time unit
				Item1.setText(" "+String.format(Locale.ENGLISH, "%.1f",mBuf[p])+" " );
			else
				Item1.setText(" "+String.format("%d",tavg)+" " );
			int width=(int)(max_width*mBuf[p]/max);
			if (width>0 && width<pixel_width) width=pixel_width;
            ViewGroup.LayoutParams lp=Item2.getLayoutParams();
            lp.width=width;
           
            // The weekly rows split the chart height seven ways; every other mode uses twelfths,
            // so the 24 or 31 rows extend past one chart height.
            view.setMinimumHeight((int) ((mMode == 1)? getResources().getDimension(R.dimen.record_chart_height)/7 : getResources().getDimension(R.dimen.record_chart_height)/12));
            
            if (mMode==1) {	// weekly
            	// Row p is the p-th day after the Monday that createChart starts from.
            	Item3.setText((getResources().getStringArray(R.array.week_arrays))[p]);
            }
            else if (mMode==0) {	// daily
            	// Hourly rows are labelled 00:00 to 23:00.
            	Item3.setText(String.format("%02d", p)+":00");
            }
            else if (mMode==2) {	// monthly
            	Item3.setText(String.format(getResources().getString(R.string.record_month), p+1));
            }
            else {	// yearly
		    	Item3.setText((getResources().getStringArray(R.array.month_short_arrays))[p]);
            }
    		return view;
		}
    	
    }
    
	/**
	 * Steps mDate back one period and rebuilds. Day arithmetic goes through Calendar so the month
	 * and year roll over. The month and year steps stop at year 0 (2000), and a day invalid in the
	 * new month is clamped by createChart.
	 */
	public void leftBtnPressed(View button) {
    	if (mMode==1) {	// weekly
    		Calendar c = Calendar.getInstance();
    		c.set(mDate.year+2000,
    				(mDate.month>0)? mDate.month-1 : 0, mDate.day);
    		c.add(Calendar.DATE, -7);
    		
    		mDate.year = (byte)(c.get(Calendar.YEAR)%2000);
    		mDate.month = (byte)(c.get(Calendar.MONTH)+1);
    		mDate.day = (byte)c.get(Calendar.DATE);
        }
    	else if (mMode==2) {	// monthly
    		if (mDate.month>1) mDate.month--;
    		else {
    			if (mDate.year<=0) return;
    			mDate.year--;
    			mDate.month = 12;
    		}
    	}
    	else if (mMode==3) {	// yearly
    		if (mDate.year<=0) return;
    		mDate.year--;
    	}
        else {  // default daily
    		Calendar c = Calendar.getInstance();
    		c.set(mDate.year+2000, (mDate.month>0)? mDate.month-1 : 0, mDate.day);
    		c.add(Calendar.DATE, -1);
    		
    		mDate.year = (byte)(c.get(Calendar.YEAR)%2000);
    		mDate.month = (byte)(c.get(Calendar.MONTH)+1);
    		mDate.day = (byte)c.get(Calendar.DATE);                    	
        }
    	createChart();
    	updateAVG();
    }

    /**
     * Steps mDate forward one period and rebuilds; the month step wraps December to January of the
     * next year, and no upper year bound is applied.
     */
    public void rightBtnPressed(View button) {
    	if (mMode==1) {	// weekly
    		Calendar c = Calendar.getInstance();
    		c.set(mDate.year+2000,
    				(mDate.month>0)? mDate.month-1 : 0, mDate.day);
    		c.add(Calendar.DATE, 7);
    		
    		mDate.year = (byte)(c.get(Calendar.YEAR)%2000);
    		mDate.month = (byte)(c.get(Calendar.MONTH)+1);
    		mDate.day = (byte)c.get(Calendar.DATE);
        }
    	else if (mMode==2) {	// monthly
    		if (mDate.month<12)
    			mDate.month++;
    		else {
    			mDate.month = 1;
    			mDate.year++;
    		}
    	}
    	else if (mMode==3) {	// yearly
    		mDate.year++;
    	}
        else {  // default daily
    		Calendar c = Calendar.getInstance();
    		c.set(mDate.year+2000, (mDate.month>0)? mDate.month-1 : 0, mDate.day);
    		c.add(Calendar.DATE, 1);
    		
    		mDate.year = (byte)(c.get(Calendar.YEAR)%2000);
    		mDate.month = (byte)(c.get(Calendar.MONTH)+1);
    		mDate.day = (byte)c.get(Calendar.DATE);                    	
        }
    	createChart();
    	updateAVG();
    }
    
    public void goToBluetooth(View button){
    	finish();
    	Intent nextScreen = new Intent(getApplicationContext(), BluetoothLeActivity.class);
    	startActivity(nextScreen);
    }
    
    public void goToProduct(View button){
    	finish();
    	Intent nextScreen = new Intent(getApplicationContext(), ProductActivity.class);
    	startActivity(nextScreen);
    }
    
    public void goToControlPanel(View button){
    	// Closes this screen only if the dialog reports a selection between 0 and 4; any other
    	// value leaves it open.
    	final myDialog dialog = new myDialog(StatisticActivity.this);
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	    	public void onDismiss(DialogInterface dialogInterface) {
	    		if (dialog.selected<0 || dialog.selected>4) return;
		    	finish();
	    	}
	    });
	    dialog.show();    	
    }
    
    public void goToeStore(View button) {
    	finish();
    	Intent nextScreen = new Intent(getApplicationContext(), AboutActivity.class);
    	startActivity(nextScreen);
	}
    
    public void goToJoinUs(View button) {
    	finish();
    	Intent nextScreen = new Intent(getApplicationContext(), JoinUsActivity.class);
    	startActivity(nextScreen);
	}
    
    public void goTomyVapors(View button){
    	finish();
    }

    /**
     * Toggles between puff counts (1 only for the time button, 0 for any other view) and time. It
     * restyles both buttons and rebuilds, but only when the unit actually changes.
     */
    public void BtnPressed(View button) {
    	Button PuffsBtn = (Button) findViewById(R.id.byPuffsBtn);
    	Button TimeBtn = (Button) findViewById(R.id.byTimeBtn);
    	
    	int nBtn = (button==TimeBtn)? 1 : 0;
    	
    	if (nBtn!=mUnitMode) {
    		mUnitMode = nBtn;
        	
	        PuffsBtn.setTextColor(getResources().getColor((button==PuffsBtn) ? R.color.cyan : R.color.grey136));
	        PuffsBtn.setBackground((button==PuffsBtn) ? getResources().getDrawable(R.drawable.round_rect) : null);
	        PuffsBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding));
	        
	        TimeBtn.setTextColor(getResources().getColor((button==TimeBtn)  ? R.color.cyan : R.color.grey136));
	        TimeBtn.setBackground((button==TimeBtn) ? getResources().getDrawable(R.drawable.round_rect) : null);
	        TimeBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding));

	        createChart();
	    	updateAVG();		
    	}
    }
    
    /**
     * Maps the year, month and week buttons to modes 3, 2 and 1, and any other view to daily mode
     * 0. On a change it highlights the pressed button and rebuilds.
     */
    public void unitBtnPressed(View button) {

		Button YearBtn = (Button) findViewById(R.id.yearBtn);
    	Button MonthBtn = (Button) findViewById(R.id.monthBtn);
    	Button WeekBtn = (Button) findViewById(R.id.weekBtn);
    	Button DayBtn = (Button) findViewById(R.id.dayBtn);
    	
    	int nBtn = 0;
    	if (button==YearBtn) nBtn = 3;
    	else if (button==MonthBtn) nBtn = 2;
    	else if (button==WeekBtn) nBtn = 1;
    	
    	if (nBtn!=mMode) {
    		mMode = nBtn;
        	
	        YearBtn.setTextColor(getResources().getColor((button==YearBtn) ? R.color.cyan : R.color.grey136));
	        YearBtn.setBackground((button==YearBtn) ? getResources().getDrawable(R.drawable.round_rect) : null);
	        YearBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding));

	        MonthBtn.setTextColor(getResources().getColor((button==MonthBtn)  ? R.color.cyan : R.color.grey136));
	        MonthBtn.setBackground((button==MonthBtn) ? getResources().getDrawable(R.drawable.round_rect) : null);
	        MonthBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding));

	        WeekBtn.setTextColor(getResources().getColor((button==WeekBtn)  ? R.color.cyan : R.color.grey136));
	        WeekBtn.setBackground((button==WeekBtn) ? getResources().getDrawable(R.drawable.round_rect) : null);
	        WeekBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding));

	        DayBtn.setTextColor(getResources().getColor((button==DayBtn)  ? R.color.cyan : R.color.grey136));
	        DayBtn.setBackground((button==DayBtn) ? getResources().getDrawable(R.drawable.round_rect) : null);
	        DayBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding),getResources().getDimensionPixelSize(R.dimen.clock_button_padding));
	        
    		// Reset so that daily mode, which does not set the step count, gets 24 rows; the other
    		// modes overwrite it in createChart.
    		mTotalSteps = 24;
	        createChart();
	    	updateAVG();		
    	}  	
    	
    }
    
 // Date Picker Dialog
    public void xTitleBtnPressed(View v) {
    	
        Button xTitle=(Button)findViewById(R.id.xTitle);
    	int[] location = new int[2];
    	xTitle.getLocationInWindow(location);
    	
    	if (mMode==0) {
	    	// Each picker is placed below the title button, at its window y position plus a fixed
	    	// offset, and starts from mDate.
	    	final DayPicker dialog = new DayPicker(StatisticActivity.this, 
	    			 location[1] + (int) getResources().getDimension(R.dimen.day_picker_y_offset),
	    			 mDate);
		    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            public void onDismiss(DialogInterface dialogInterface) {
		            	// The picker index is 0-based, so index 0 selects day 1.
		            	mDate.day = (byte)(dialog.mSelected+1);
		            	createChart();
		            	updateAVG();
		            }
		        });
		    dialog.show();
    	}
    	else if (mMode==1) {
	    	final WeekPicker dialog = new WeekPicker(StatisticActivity.this, 
	    			 location[1] + (int) getResources().getDimension(R.dimen.day_picker_y_offset),
	    			 mDate);
		    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            public void onDismiss(DialogInterface dialogInterface) {
		            	Calendar c  = Calendar.getInstance();
		            	// Finds the Monday on or before 1 January of mDate's year, then adds the
		            	// picked number of weeks. In a year whose 1 January is a Monday, index 2
		            	// gives 15 January. If 1 January falls on a Sunday, week 0 starts six days
		            	// earlier, in the previous year.
		            	c.set(mDate.year+2000, 0, 1);
		            	int wday = c.get(Calendar.DAY_OF_WEEK);
		    			if (wday==Calendar.SUNDAY) wday = -6;
		    			else					   wday = 2 - wday;
		           		
		           		c.add(Calendar.DAY_OF_MONTH, wday + dialog.mSelected*7);
		           		
		    			mDate.year      = (byte)(c.get(Calendar.YEAR)%2000);
		    			mDate.month     = (byte)(c.get(Calendar.MONTH)+1);
		    			mDate.day       = (byte)c.get(Calendar.DATE);
		
		            	createChart();
		            	updateAVG();
		            }
		        });
		    dialog.show();
    	}
    	else if (mMode==2) {
	    	final MonthPicker dialog = new MonthPicker(StatisticActivity.this, 
	    			 location[1] + (int) getResources().getDimension(R.dimen.day_picker_y_offset),
	    			 mDate);
		    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            public void onDismiss(DialogInterface dialogInterface) {
		            	// Only the month changes; createChart clamps a day that the new month
		            	// lacks.
		            	mDate.month		= (byte)(dialog.mSelected+1);
		            	
		            	createChart();
		            	updateAVG();
		            }
		        });
		    dialog.show();
    	}
    	else if (mMode==3) {
	    	final YearPicker dialog = new YearPicker(StatisticActivity.this, 
	    			 location[1] + (int) getResources().getDimension(R.dimen.day_picker_y_offset),
 	    			 mDate);
		    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            public void onDismiss(DialogInterface dialogInterface) {
		            	// The year is stored from 2000, so index 0 selects 2014.
		            	mDate.year = (byte)(dialog.mSelected+14);

		            	createChart();
		            	updateAVG();
		            }
		        });
		    dialog.show();
    	}
    	
    }
    
    /**
     * Reacts to GlobalContext broadcasts on the UI thread: new data rebuilds the chart and
     * averages, and a disconnect resets the Bluetooth icon that onResume set.
     */
    private final BroadcastReceiver mServerUpdateReceiver  = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
    		if (GlobalContext.ACTION_GOT_DATA.equals(action)) {
    			runOnUiThread(new Runnable() {
        			public void run() {
        				createChart();
        				updateAVG();
        			}
    			});
    		}
			if (GlobalContext.ACTION_SERVER_DISCONNECTED.equals(action)) {
				runOnUiThread(new Runnable() {
        			public void run() {
						((ImageButton)findViewById(R.id.bluetoothBtn)).setImageResource(R.drawable.bluetooth_icon);
        			}
    			});
    		}
		}
	};
	
}
