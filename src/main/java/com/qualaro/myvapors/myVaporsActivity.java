/*
 * Drives the main screen of a vaporizer companion app, showing daily puffs, cigarette equivalents,
 * money saved, battery level and the voltage, resistance and power read from the shared
 * application object GlobalContext. A CirclarSlider sets power from a percentage. Each change that
 * moves power by at least 0.1 W recomputes voltage and writes both into the byte array
 * mSysData.data, and releasing the slider sends that array with setSystemData. Broadcasts from
 * GlobalContext refresh the views through mServerUpdateReceiver, which is registered in onResume
 * and unregistered in onPause, so updates arrive only between those calls. A dropdown chooses the
 * period (mMode) whose recorded puff total feeds the saved-money figure.
 */
package com.qualaro.myvapors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class myVaporsActivity extends Activity {
    /**
     * Counter stepped by minusClicked and plusClicked, which keep it between 0 and 256 inclusive.
     */
    int mSmokeVal = 0;
    /**
     * Period index chosen from the dropdown; setTotalPuffs handles 0 to 3, and any other value
     * leaves mTotal at 0.
     */
    int mMode = 0;
    /**
     * Puff total for the selected period, recomputed by setTotalPuffs; the saved-money text reads
     * it, so it must be refreshed before setPuffTxt or setPuffValTxt runs.
     */
    int mTotal;
    /**
     * Planned daily puffs, copied from mSysData.maxDailyPuffs in setPuffValTxt.
     */
    int mPlaPuffs;
    View mView;
    ViewGroup mViewGroup;
    /**
     * Plays a looping tick while the slider moves; tickTimer pauses it and onTouchUp stops it.
     */
    MediaPlayer mediaPlayer;

    /**
     * Dispatches GlobalContext broadcasts by action and posts each view update with runOnUiThread;
     * unknown actions are ignored.
     */
    private final BroadcastReceiver mServerUpdateReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (GlobalContext.ACTION_REFLESH.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Totals come first because setPuffTxt computes the saved amount from
                        // mTotal.
                        setTotalPuffs();
                        setPuffTxt();
                        setHeart();
                        setCircle();
                    }
                });
            }
            else if (GlobalContext.ACTION_REFLESH_BATTERY.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setBattery();
                    }
                });
            }
            else if (GlobalContext.ACTION_SERVER_DISCONNECTED.equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On disconnect, reverts to the plain icon, the same one onResume picks
                        // when mConnected is -1.
                        ImageButton btn = (ImageButton) findViewById(R.id.bluetoothBtn);
                        btn.setImageResource(R.drawable.bluetooth_icon);
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myvapors);

        Locale current = getResources().getConfiguration().locale;
        GlobalContext.debugLog("locale: " + current.getDisplayName());

        GlobalContext app = (GlobalContext)getApplicationContext();
        // Refreshes battery data on the application object before the screen fills its views.
        app.readBattery();

        final CirclarSlider bar = (CirclarSlider)findViewById(R.id.seekBar);

        mediaPlayer = new MediaPlayer();
        // One-shot 100 ms timer with an empty onTick; onFinish pauses the tick sound, so each
        // qualifying slider step plays only a short burst.
        CountDownTimer tickTimer = new CountDownTimer(100, 1) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }
        };//100 is end value and 1 is interval both are in millisecond

        // onProgressChange updates the stored values and the texts live, while onTouchUp transmits
        // them once when the finger lifts.
        bar.setSeekBarChangeListener(new CirclarSlider.OnSeekChangeListener() {
            @Override
            public void onProgressChange(CirclarSlider view, int newVal) {
                GlobalContext ctx = (GlobalContext)getApplicationContext();

                // Resistance is kept in tenths of an ohm in one byte; masking with 0xff reads it
                // as unsigned, so a stored byte of -56 gives 200, that is 20.0 ohms.
                double r = 0.1 * (0x00ff & ctx.mSysData.resistance);
                double p;
                double v;

                // Maps newVal as a percentage onto the power range: with mPowerMin 5, mPowerMax 80
                // and newVal 40, p = 5 + 40 * 75 / 100 = 35.0 W. setPuffTxt applies the inverse
                // mapping.
                p = ctx.mPowerMin + (newVal * (ctx.mPowerMax - ctx.mPowerMin)) / 100.0;
                // Voltage follows from P = V squared / R, rounded to 0.1 V: p 35 and r 0.5 give
                // sqrt(17.5) = 4.18, so 4.2 V. The clamp below keeps it within 3.0 to 5.0 V, and p
                // 35 with r 1.0 gives 5.9, stored as 5.0; power is not adjusted when voltage is
                // clamped.
                v = Math.round(10.0 * Math.sqrt(p * r)) / 10.0;
                if (v < 3.0)
                    v = 3.0;
                if (v > 5.0)
                    v = 5.0;
                // Rounds power to tenths so the byte comparison below matches how power is stored.
                p = Math.round(10.0 * p) / 10.0;

                // Acts only when the power in tenths differs from the stored byte, so slider moves
                // too small to change 0.1 W neither rewrite data nor restart the sound.
                if ((byte)(10.0 * p) != ctx.mSysData.power) {
                    // Writes both the field and its slot in the outgoing array (index 10 voltage,
                    // index 11 power), since setSystemData sends the array and not the fields.
                    ctx.mSysData.voltage = ctx.mSysData.data[10] = (byte)(10.0 * v);
                    ctx.mSysData.power = ctx.mSysData.data[11] = (byte)(10.0 * p);

                    TextView txt = (TextView) findViewById(R.id.voltageTxt);
                    txt.setText(String.format(Locale.ENGLISH, "%.1fV", v));
                    txt = (TextView) findViewById(R.id.powerTxt);
                    txt.setText(String.format(Locale.ENGLISH, "%.1fW", p));

                    if (mediaPlayer != null) {
                        // Reloads the tick only when it is not already playing, so a running loop
                        // is not restarted on every step.
                        if (!mediaPlayer.isPlaying()) {
                            // reset returns the player to the idle state, which setDataSource
                            // needs after the stop done in onTouchUp.
                            mediaPlayer.reset();
                            try {
                                mediaPlayer.setLooping(true);
                                Uri targetUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tock);
                                mediaPlayer.setDataSource(getBaseContext(), targetUri);
                                mediaPlayer.prepare();

                            } catch (IllegalArgumentException e1) {
                                e1.printStackTrace();
                            } catch (SecurityException e1) {
                                e1.printStackTrace();
                            } catch (IllegalStateException e1) {
                                e1.printStackTrace();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            mediaPlayer.start();
                            tickTimer.start();
                        }
                    }
                    else {
                        mediaPlayer.start();
                        tickTimer.start();
                    }
                }
            }
            @Override
            public void onTouchUp() {
                GlobalContext ctx = (GlobalContext)getApplicationContext();

                // Sends the whole system data array, including the bytes written during dragging,
                // once per release.
                ctx.setSystemData(ctx.mSysData.data);
                mediaPlayer.stop();
                // The confirmation ding plays only while a device is connected (mConnected not
                // -1).
                if (ctx.mConnected != -1) {
                    // A fresh player per ding lets several dings overlap independently of the tick
                    // player.
                    MediaPlayer dingPlayer = new MediaPlayer();
                    try {
                        Uri targetUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ding);
                        dingPlayer.setDataSource(getBaseContext(), targetUri);
                        dingPlayer.prepare();

                    } catch (IllegalArgumentException e1) {
                        e1.printStackTrace();
                    } catch (SecurityException e1) {
                        e1.printStackTrace();
                    } catch (IllegalStateException e1) {
                        e1.printStackTrace();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    // Releases each one-shot player when its sound ends, since no reference to it
                    // is kept.
                    dingPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    dingPlayer.start();
                }
            }
        });

        // Inflate new view from "label1.xml"
        mView = LayoutInflater.from(getBaseContext()).inflate(R.layout.label1, null, false);
        // Container looked up for the label view inflated above.
        mViewGroup = (ViewGroup) findViewById(R.id.content);

        // On the first start with no connection, opens BluetoothLeActivity once; mInit lives on
        // the application object, so recreating this activity does not reopen it.
        if ((!app.mInit) && (app.mConnected == -1)) {
            app.mInit = true;
            Intent nextScreen = new Intent(getApplicationContext(), BluetoothLeActivity.class);
            startActivity(nextScreen);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the receiver is active only while the screen is
        // in the foreground.
        unregisterReceiver(mServerUpdateReceiver);
    }

    /**
     * Positions mView above the seekbar thumb. The top margin is the seekbar's top relative to the
     * visible window frame minus the label's height. The left margin centers the label on the
     * thumb: thumb left 100, thumb width 40, label width 60 gives 100 + 20 - 30 = 90.
     */
    void setLabel(SeekBar seekbar, View view, boolean setVisibility) {
        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Rect rectangle = new Rect();
        Rect mRect = new Rect();
        Window window = getWindow();
        //get location of the container.(including upper and lower border)
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        //get location of the SeekBar
        seekbar.getGlobalVisibleRect(mRect);
        Drawable drawable1 = getResources().getDrawable(R.drawable.thumb_label1);
        Drawable drawable2 = seekbar.getThumb();
        Rect bound2 = drawable2.getBounds();

        mParams.topMargin = mRect.top- rectangle.top
                - drawable1.getIntrinsicHeight();
        //adjust thumb position to the center of image
        mParams.leftMargin = bound2.left
                + drawable2.getIntrinsicWidth() / 2 - drawable1.getIntrinsicWidth() / 2;
        //execute layout params to view
        mView.setLayoutParams(mParams);
    }

    /**
     * Shows a dialog that cannot be dismissed by back or outside touch; Yes opens the system
     * location settings and No just closes it.
     */
    public void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.gps_disabled))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume to match the unregister in onPause.
        registerReceiver(mServerUpdateReceiver, GlobalContext.makeServerUpdateIntentFilter());

        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        // Only the network location provider is checked; when it is off, the dialog is shown on
        // every resume.
        if(!manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
            buildAlertMessageNoGps();
        }

        GlobalContext app = (GlobalContext)getApplicationContext();
        app.readBattery();
        ImageButton btn = (ImageButton) findViewById(R.id.bluetoothBtn);
        // Highlighted icon when connected, plain icon when mConnected is -1.
        btn.setImageResource((app.mConnected != -1) ? R.drawable.bluetooth_icon_hi : R.drawable.bluetooth_icon);
        // Totals first, because setPuffValTxt derives the saved amount from mTotal.
        setTotalPuffs();
        setPuffValTxt();
        setHeart();
        setCircle();
    }

    public void goToBluetooth(View view) {
        Intent nextScreen = new Intent(getApplicationContext(), BluetoothLeActivity.class);
        startActivity(nextScreen);
    }

    public void goToControlPanel(View view) {
        myDialog dialog = new myDialog(this);
        dialog.show();
    }

    public void goToClock(View view) {
        Intent nextScreen = new Intent(getApplicationContext(), ClockActivity.class);
        startActivity(nextScreen);
    }
    public void goToStatistic(View view) {
        Intent nextScreen = new Intent(getApplicationContext(), StatisticActivity.class);
        startActivity(nextScreen);
    }
    public void goTomyVapors(View view) {
    }
    public void goToeStore(View view) {
        Intent nextScreen = new Intent(getApplicationContext(), AboutActivity.class);
        startActivity(nextScreen);
    }
    public void goToMap(View view) {
        Intent nextScreen = new Intent(getApplicationContext(), MapActivity.class);
        startActivity(nextScreen);
    }
    public void goToProduct(View view) {
        Intent nextScreen = new Intent(getApplicationContext(), ProductActivity.class);
        startActivity(nextScreen);
    }

    public void goToJoinUs(View view) {
        Intent nextScreen = new Intent(getApplicationContext(), JoinUsActivity.class);
        startActivity(nextScreen);
    }

    /**
     * Type 0 shows a full heart, 1 a half heart, and any other value an empty one.
     */
    void setOneHeart(int id, int type)
    {
        ImageView view = (ImageView)findViewById(id);
        view.setImageResource((type == 0) ? R.drawable.full_heart_icon : ((type == 1) ? R.drawable.half_heart_icon : R.drawable.empty_heart_icon));
    }

    /**
     * Turns today's puffs times the nicotine preference into five hearts, heart5 first. Each heart
     * gets remainder / 1000, and 2000 is then used up per heart. For 150 puffs at nicotine 30,
     * remainder 4500 empties heart5 (4) and heart4 (2); the 500 left gives heart3 type 0, so it
     * and the rest stay full.
     */
    void setHeart()
    {
        GlobalContext app = (GlobalContext)getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        int puffVal = app.mSysData.dailyPuffs;
        int nicotine = sharedPref.getInt(getResources().getString(R.string.pref_key_nicotine), Integer.parseInt(getResources().getString(R.string.pref_key_nicotine_def)));

        int remainder = puffVal * nicotine;

        for (int i = 0; i < 5; i++) {
            // R.id.heart5 - i assumes the other four heart ids sit directly below heart5 in
            // consecutive order.
            setOneHeart(R.id.heart5 - i, remainder / 1000);
            // Once the remainder is at or under 2000 it drops to 0, so all later hearts are full.
            if (remainder > 2000)
                remainder -= 2000;
            else
                remainder = 0;
        }
    }

    void setBattery()
    {
        GlobalContext app = (GlobalContext)getApplicationContext();
        TextView txt;

        txt = (TextView) findViewById(R.id.batteryTxt);
        int batteryVal = app.mSysData.batteryRemain;
        // Pads to two digits, so 7 shows as 07%.
        txt.setText(String.format("%02d%%", batteryVal));
    }

    /**
     * Fills today's puffs, cigarette equivalents and saved amount, then sets the slider and value
     * texts from the stored resistance, power and voltage bytes. Power is set without the slider
     * firing a write here.
     */
    void setPuffTxt()
    {
        GlobalContext app = (GlobalContext)getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        int puffVal = app.mSysData.dailyPuffs;
        int puff2cig = sharedPref.getInt(getResources().getString(R.string.pref_key_puff2cig), Integer.parseInt(getResources().getString(R.string.pref_key_puff2cig_def)));
        int price = sharedPref.getInt(getResources().getString(R.string.pref_key_mycigaretteprice), Integer.parseInt(getResources().getString(R.string.pref_key_mycigaretteprice_def)));

        TextView txt;
        txt = (TextView) findViewById(R.id.puffsTxt);
        txt.setText(String.format("%d", puffVal));
        txt = (TextView) findViewById(R.id.cigTxt);
        // Integer division drops partial cigarettes: 29 puffs at 15 per cigarette show 1; a
        // puff2cig preference of 0 throws ArithmeticException.
        txt.setText(String.format("%d", puffVal / puff2cig));
        // Converts the period's puffs to packs of 20 cigarettes times the price: mTotal 600,
        // puff2cig 15, price 8 gives 4800 / 300 = 16.
        int saved = (int) Math.floor((double)(mTotal * price) / (puff2cig * 20));
        txt = (TextView) findViewById(R.id.savedTxt);
        txt.setText(String.format(getResources().getString(R.string.saved_format), saved));

        CirclarSlider bar = (CirclarSlider)findViewById(R.id.seekBar);
        double r = 0.1 * (0x00ff & app.mSysData.resistance);
        double p = 0.1 * (0x00ff & app.mSysData.power);
        double v = 0.1 * (0x00ff & app.mSysData.voltage);

        // Inverse of the slider mapping: p 35 with range 5 to 80 gives round(100 * 30 / 75) = 40.
        bar.setProgress((int)Math.round(100.0 * (p - app.mPowerMin) / (app.mPowerMax - app.mPowerMin)));

        TextView tmp;
        tmp = (TextView) findViewById(R.id.voltageTxt);
        tmp.setText(String.format(Locale.ENGLISH, "%.1fV", v));
        tmp = (TextView) findViewById(R.id.resistanceTxt);
        tmp.setText(String.format(Locale.ENGLISH, "%.1f\u03A9", r));
        tmp = (TextView) findViewById(R.id.powerTxt);
        tmp.setText(String.format(Locale.ENGLISH, "%.1fW", p));
    }

    /**
     * Does what setPuffTxt does and also shows the planned puffs and battery; onResume uses it to
     * fill the whole screen.
     */
    void setPuffValTxt()
    {
        GlobalContext app = (GlobalContext)getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        int puffVal = app.mSysData.dailyPuffs;
        int puff2cig = sharedPref.getInt(getResources().getString(R.string.pref_key_puff2cig), Integer.parseInt(getResources().getString(R.string.pref_key_puff2cig_def)));
        mPlaPuffs = app.mSysData.maxDailyPuffs;
        int price = sharedPref.getInt(getResources().getString(R.string.pref_key_mycigaretteprice), Integer.parseInt(getResources().getString(R.string.pref_key_mycigaretteprice_def)));

        TextView txt;
        txt = (TextView) findViewById(R.id.puffsTxt);
        txt.setText(String.format("%d", puffVal));
        txt = (TextView) findViewById(R.id.planpuffsTxt);
        txt.setText(String.format("%d", mPlaPuffs));
        txt = (TextView) findViewById(R.id.cigTxt);
        txt.setText(String.format("%d", puffVal / puff2cig));
        int saved = (int) Math.floor((double)(mTotal * price) / (puff2cig * 20));
        txt = (TextView) findViewById(R.id.savedTxt);
        txt.setText(String.format(getResources().getString(R.string.saved_format), saved));

        txt = (TextView) findViewById(R.id.batteryTxt);
        int batteryVal = app.mSysData.batteryRemain;
        txt.setText(String.format("%02d%%", batteryVal));

        CirclarSlider bar = (CirclarSlider)findViewById(R.id.seekBar);
        double r = 0.1 * (0x00ff & app.mSysData.resistance);
        double p = 0.1 * (0x00ff & app.mSysData.power);
        double v = 0.1 * (0x00ff & app.mSysData.voltage);

        bar.setProgress((int)Math.round(100.0 * (p - app.mPowerMin) / (app.mPowerMax - app.mPowerMin)));

        TextView tmp;
        tmp = (TextView) findViewById(R.id.voltageTxt);
        tmp.setText(String.format(Locale.ENGLISH, "%.1fV", v));
        tmp = (TextView) findViewById(R.id.resistanceTxt);
        tmp.setText(String.format(Locale.ENGLISH, "%.1f\u03A9", r));
        tmp = (TextView) findViewById(R.id.powerTxt);
        tmp.setText(String.format(Locale.ENGLISH, "%.1fW", p));
    }

    void setSmokeValTxt(int val)
    {
    }

    public void minusClicked(View view) {
        if (mSmokeVal > 0)
            setSmokeValTxt(--mSmokeVal);
    }
    public void plusClicked(View view) {
        if (mSmokeVal < 256)
            setSmokeValTxt(++mSmokeVal);
    }

    /**
     * val indexes day_small_arrays, so it must lie within that array, as the dropdown positions
     * do.
     */
    public void setSpinnerTxt(int val) {
        TextView txt = (TextView) findViewById(R.id.savedSelect);
        txt.setText(getResources().getStringArray(R.array.day_small_arrays)[val]);
    }

    /**
     * Builds the date query for the selected period and stores its puff total in mTotal. Years are
     * stored as year % 2000 and months 1-based, because Calendar.MONTH starts at 0.
     */
    public void setTotalPuffs() {
        GlobalContext.DateRange[] chartRange = new GlobalContext.DateRange[2];
        Calendar c = Calendar.getInstance();
        GlobalContext app = (GlobalContext)getApplicationContext();
        int orderBy;
        mTotal = 0;

        for (int i = 0; i < chartRange.length; i++) {
            chartRange[i] = new GlobalContext.DateRange();
        }

        if (mMode == 0) {
            orderBy = GlobalContext.SCATTER_CHART_PUFFS_DAY;
            // A single entry selects today.
            chartRange[0].range = 1;
            chartRange[0].year = (byte)(c.get(Calendar.YEAR) % 2000);
            chartRange[0].month = (byte)(c.get(Calendar.MONTH) + 1);
            chartRange[0].day = (byte)(c.get(Calendar.DAY_OF_MONTH));
            mTotal = app.getTotalRecordPuffs(orderBy, chartRange, true);
        }
        else if (mMode == 1) {
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            orderBy = GlobalContext.SCATTER_CHART_PUFFS_WEEK;
            // Week uses two entries: entry 0 is the start date and entry 1 is today.
            chartRange[0].range = 2;
            chartRange[1].year = (byte)(c.get(Calendar.YEAR) % 2000);
            chartRange[1].month = (byte)(c.get(Calendar.MONTH) + 1);
            chartRange[1].day = (byte)(c.get(Calendar.DAY_OF_MONTH));
            // offset back to the Monday of the current week
            if (dayOfWeek == Calendar.SUNDAY)
                dayOfWeek = -6;
            else
                dayOfWeek = Calendar.MONDAY - dayOfWeek;
            c.add(Calendar.DATE, dayOfWeek);
            chartRange[0].year = (byte)(c.get(Calendar.YEAR) % 2000);
            chartRange[0].month = (byte)(c.get(Calendar.MONTH) + 1);
            chartRange[0].day = (byte)(c.get(Calendar.DAY_OF_MONTH));
            mTotal = app.getTotalRecordPuffs(orderBy, chartRange, true);
        }
        else if (mMode == 2) {
            orderBy = GlobalContext.SCATTER_CHART_PUFFS_MONTH;
            chartRange[0].range = 1;
            chartRange[0].year = (byte)(c.get(Calendar.YEAR) % 2000);
            chartRange[0].month = (byte)(c.get(Calendar.MONTH) + 1);
            // Day 0 marks the month query, which gives only year and month.
            chartRange[0].day = (byte)0;
            mTotal = app.getTotalRecordPuffs(orderBy, chartRange, true);
        }
        else if (mMode == 3) {
            orderBy = GlobalContext.SCATTER_CHART_PUFFS_YEAR;
            chartRange[0].range = 1;
            chartRange[0].year = (byte)(c.get(Calendar.YEAR) % 2000);
            // Year query: month and day are both zeroed.
            chartRange[0].month = (byte)0;
            chartRange[0].day = (byte)0;
            mTotal = app.getTotalRecordPuffs(orderBy, chartRange, true);
        }
    }

    /**
     * Opens a dropdown of periods under the selector label, sized to the widest entry.
     */
    public void selectClicked(View view) {
        final DrowDownAdapter adapter = new DrowDownAdapter(
                this,
                R.layout.cust_spinner_pulldown_myvapors, //layout for dropdown list
                getResources().getStringArray(R.array.day_arrays));

        Rect rectangle = new Rect();
        Rect mRect = new Rect();
        Window window = getWindow();
        //get location of the container.(including upper and lower border)
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        //get location of the period selector
        TextView selector = (TextView) findViewById(R.id.savedSelect);
        selector.getGlobalVisibleRect(mRect);
        float maxWidth = 0;
        // Measures each entry plus three spaces with the row layout's own text paint, so the width
        // matches the font used in the list.
        for (String entry : getResources().getStringArray(R.array.day_arrays)) {
            String mes = entry + "   ";

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View row = inflater.inflate(R.layout.cust_spinner_pulldown_myvapors, null);
            TextView rowText = (TextView) row.findViewById(R.id.text1);
            final Paint txtPaint = rowText.getPaint();

            if (txtPaint.measureText(mes) > maxWidth)
                maxWidth = txtPaint.measureText(mes);
        }

        // Places the dialog at the selector's bottom edge relative to the visible frame and at its
        // left edge, with width rounded up to whole pixels.
        final DropDownDialog dialog = new DropDownDialog(this, mRect.bottom - rectangle.top, mRect.left, adapter, (int)Math.ceil(maxWidth));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // -1 means nothing was chosen; choosing the current period is also ignored, so
                // nothing is recomputed then.
                int position = dialog.mPosition;
                if (position != -1) {
                    if (mMode != position) {
                        mMode = position;
                        setSpinnerTxt(mMode);
                        setTotalPuffs();
                        setPuffTxt();
                    }
                }
            }
        });
        dialog.show();
    }

    public void setCircle() {
    }

    /**
     * Draws a w by h ring gauge. Border width is w / 30 (10 for w 300), a light disk of radius bw
     * / 2 (145) holds a darker disk 10 smaller. A gradient arc sweeps astart degrees clockwise
     * from the bottom (canvas angle 90). A glowing point marks the arc's end.
     */
    public Bitmap getBitmap(int w, int h, int astart) {
        int br = w/30;
        int cx = w/2;
        int cy = h/2;
        int bw = w - br;
        int bh = h - br;

        // Caps the sweep at a full circle.
        if (astart > 360) {
            astart = 360;
        }

        // Casts to BitmapDrawable, so glowing_point must be a bitmap resource.
        Bitmap drawable = ((BitmapDrawable) getResources().getDrawable(R.drawable.glowing_point)).getBitmap();

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getResources().getColor(R.color.dark70));
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(0xFF, 0x8c, 0x8c, 0x8c));
        canvas.drawCircle(cx, cy, bw/2, paint);
        paint.setColor(Color.argb(0xFF, 0x58, 0x58, 0x58));
        canvas.drawCircle(cx, cy, bw/2 - br, paint);
        Shader shader = new SweepGradient(cx, cy, Color.argb(0xFF, 0x8c, 0x8c, 0x8c), Color.argb(0xFF, 0x15, 0xad, 0xe4));
        Matrix localM = new Matrix();
        shader.getLocalMatrix(localM);
        // Rotating the sweep gradient by 90 degrees starts its color change at the bottom, where
        // the arc starts.
        localM.setRotate(90, cx, cy);
        shader.setLocalMatrix(localM);
        paint.setShader(shader);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(br);
        canvas.drawArc(new RectF(br, br, bw, bh), 90,astart, false, paint);

        // The point sits on the arc's centerline, radius (bw - br) / 2 (140 for w 300), measured
        // clockwise from the bottom: astart 0 gives (cx, cy + 140), astart 90 gives (cx - 140,
        // cy).
        double ang = astart * (Math.PI / 180);
        int y = (int) (cy + Math.cos(-ang) * (((bw-br)/2)));
        // Offsets by half the bitmap size so the point's center lands on the arc.
        y -= (drawable.getHeight() / 2);
        int x = (int) (cx + Math.sin(-ang) * (((bw-br)/2)));
        x -= (drawable.getWidth() / 2);
        canvas.drawBitmap(drawable, x, y, paint);

        return bitmap;
    }

}
