/*
 * Keeps a user-edited list of phone entries, each optionally tied to a geographic point and a
 * colored on-screen button, and places calls or asks a background service to act for them. Entries
 * live in groupUnit, are loaded from and written back to the activity's private SharedPreferences
 * under index-suffixed keys, and are shown either as an inflated list or as a two-column button
 * panel. setWindow switches among four overlapping layouts (list, edit form, settings, buttons) by
 * toggling visibility, and the edit and settings layouts copy values between widgets and fields
 * only on save or back. After each change to the entries or settings, userStartService rebuilds
 * the geo entry list for MyService, or stops the service when nothing needs tracking. A one-second
 * timer counts down a click lockout that limits repeated presses.
 */
package su.galnora.easygate;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * callToNumber puts every key in this array on the call intent with the same slot value, 1
     * when the entry's simSlot is true and 0 otherwise, so adding a key only adds one more extra.
     */
    private static final String[] simSlotName = {
            "extra_asus_dial_use_dualsim",
            "com.android.phone.extra.slot",
            "slot",
            "simslot",
            "sim_slot",
            "subscription",
            "Subscription",
            "phone",
            "com.android.phone.DialingMode",
            "simSlot",
            "slot_id",
            "simId",
            "simnum",
            "phone_type",
            "slotId",
            "slotIdx"
    }; // all known sim slot keys

    /**
     * One list entry. lat, lon and radius are used only when geo is true, and butSize and butColor
     * only when butMode is true. isIP sends a press to MyService instead of dialing, and simSlot
     * picks the slot value for a call. The private constructor limits creation to this activity.
     * loadUnits reads a missing butColor as 0, not the 0x2962FF default set here.
     */
    public static class groupItem {
        String  name  = "";
        String  phone = "";
        boolean geo   = false;
        float   lat   = 0;
        float   lon   = 0;
        int     radius= 0;
        String  imei  = "";
        boolean isIP  = false;
        boolean simSlot = false;
        boolean butMode = false;
        int     butSize = 0;
        int     butColor= 0x2962FF;

        private groupItem() {}
    }

    /**
     * Request code shared by both permission requests, the one in onCreate and the one from the
     * current-position checkbox; onRequestPermissionsResult tells them apart only by result
     * length.
     */
    private final int REQUEST_PERMISSION = 1;
    /**
     * mLocationGranted gates starting GPS updates for the current-position checkbox, and
     * mCallingGranted gates phone calls in onClickListItem.
     */
    boolean mLocationGranted             = false;
    boolean mCallingGranted              = false;
    private LocationManager locationManager;

    ScrollView  _changescroll, _devscroll;
    LinearLayout _devlist;
    LinearLayout _setlayout;
    ConstraintLayout _buttonsList;
    SharedPreferences sPref;
    /**
     * In-memory entries. An entry's index is also the view id given to its list row, its call icon
     * and its panel button, so any change here needs the list and panel redrawn before those ids
     * are used again.
     */
    ArrayList<groupItem> groupUnit;
    /**
     * Sent to MyService as "ipUser"; onBackPressed accepts it only when it is empty or exactly 10
     * characters long.
     */
    String  IPUserPhone = "";

    boolean soundEn     = false;
    /**
     * Sent to MyService; loadUnits defaults it to 1000, and the settings screen refills an empty
     * field with 1000.
     */
    int     updateTime;
    boolean autoStart   = false;
    boolean backgroundService = false;
    /**
     * clickTimeout is the lockout length in timer ticks, one per second, and clickTimeoutCounter
     * is the number of ticks left. onClickListItem sets the counter and the timer in onCreate
     * counts it down to zero.
     */
    int     clickTimeout = 0;
    int     clickTimeoutCounter = 0;

    /**
     * The four screens setWindow can show. Each is a separate layout that stays in the view tree
     * and is only shown or hidden.
     */
    enum    WindowTab {
        WINDOW_LIST, WINDOW_EDIT, WINDOW_SET, WINDOW_BUTTONS
    };

    WindowTab   window_tab;
    /**
     * Index in groupUnit of the entry being edited, or -1 for a new entry; the save and delete
     * branches of onClick rely on it.
     */
    int         editItemIndex;

    /**
     * Rebuilds groupUnit from preferences. "count" gives the number of entries, and entry i is
     * read from keys such as "name"+i and "phone"+i. groupUnit must already exist, which is why
     * onCreate creates it first. Missing keys fall back to the defaults shown, for example
     * clickTimeout 1 and updateTime 1000.
     */
    private void loadUnits(){
        sPref = getPreferences(MODE_PRIVATE);
        int count = sPref.getInt("count", 0);
        groupUnit.clear();
        for(int i=0; i<count; i++) {
            groupItem   currentItem = new groupItem();
            currentItem.name = sPref.getString("name"+i, "");
            currentItem.phone= sPref.getString("phone"+i, "");
            currentItem.geo  = sPref.getBoolean("geo"+i, false);
            currentItem.lat  = sPref.getFloat("lat"+i, 0);
            currentItem.lon  = sPref.getFloat("lon"+i, 0);
            currentItem.radius = sPref.getInt("radius"+i, 0);
            currentItem.imei = sPref.getString("imei"+i, "");
            currentItem.isIP = sPref.getBoolean("isIP"+i, false);
            currentItem.simSlot = sPref.getBoolean("simSlot"+i, false);
            currentItem.butMode = sPref.getBoolean("butMode"+i, false);
            currentItem.butSize = sPref.getInt("butSize"+i, 0);
            currentItem.butColor= sPref.getInt("butColor"+i, 0);
            groupUnit.add(currentItem);
        }
        soundEn      = sPref.getBoolean("soundEn", false);
        updateTime   = sPref.getInt("updateTime", 1000);
        autoStart    = sPref.getBoolean("autoStart", false);
        backgroundService = sPref.getBoolean("backGround", false);
        IPUserPhone  = sPref.getString("IPUserPhone", "");
        clickTimeout = sPref.getInt("clickTimeout", 1);
        screenType   = sPref.getBoolean("buttonScreen", false);
    }

// ----------------------------------------------------
    private void saveUnits(){
        // Writes the whole state in one editor: each entry under the same index-suffixed keys
        // loadUnits reads, then the settings. apply commits in memory at once and writes to disk
        // in the background.
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        // Clearing first removes every key, so after a delete no keys remain for the old last
        // index; going from 3 to 2 entries drops "name2" and its siblings. The settings below must
        // be rewritten because clear removed them too.
        ed.clear();
        ed.putInt("count", groupUnit.size());
        for(int i=0; i<groupUnit.size(); i++) {
            ed.putString("name" + i,    groupUnit.get(i).name);
            ed.putString("phone" + i,   groupUnit.get(i).phone);
            ed.putBoolean("geo" + i,    groupUnit.get(i).geo);
            ed.putFloat("lat" + i,      groupUnit.get(i).lat);
            ed.putFloat("lon" + i,      groupUnit.get(i).lon);
            ed.putInt("radius" + i,     groupUnit.get(i).radius);
            ed.putString("imei" + i,    groupUnit.get(i).imei);
            ed.putBoolean("isIP" + i,   groupUnit.get(i).isIP);
            ed.putBoolean("simSlot" + i,groupUnit.get(i).simSlot);
            ed.putBoolean("butMode" + i,groupUnit.get(i).butMode);
            ed.putInt("butSize" + i,    groupUnit.get(i).butSize);
            ed.putInt("butColor" + i,   groupUnit.get(i).butColor);
        }
        ed.putBoolean("soundEn", soundEn);
        ed.putBoolean("autoStart", autoStart);
        ed.putBoolean("backGround", backgroundService);
        ed.putInt("updateTime", updateTime);
        ed.putString("IPUserPhone", IPUserPhone);
        ed.putInt("clickTimeout",   clickTimeout);
        ed.putBoolean("buttonScreen", screenType);
        ed.apply();
    }

    /**
     * Persists only the screen choice, so toggling the panel does not rewrite the entries.
     */
    private void saveButtonScreen(boolean screenSet) {
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean("buttonScreen", screenSet);
        ed.apply();
    }
// ----------------------------------------------------

    private void reDrawDeviceList(){
        // Recreates one row per entry from device_item. The row and its call icon both get the
        // entry index as id, and click handlers read v.getId() as an index into groupUnit. Because
        // the ids restart at 0 on every redraw, each change to groupUnit is followed by a call to
        // this method.
        _devlist.removeAllViews();
        LayoutInflater  _layoutInflater;
        _layoutInflater = getLayoutInflater();
        for(int i=0; i<groupUnit.size(); i++){
            View listitem = _layoutInflater.inflate(R.layout.device_item, _devlist, false);
            TextView    tv = listitem.findViewById(R.id.tvName);
            tv.setText(groupUnit.get(i).name);
            tv          = listitem.findViewById(R.id.tvNumber);
            tv.setText(groupUnit.get(i).phone);

            ImageButton ib  = listitem.findViewById(R.id.imCall);
            ib.setId(i);

            ImageView   iv  = listitem.findViewById(R.id.imagegeoEn);
            // INVISIBLE keeps the icon's space, so rows line up whether or not the entry has a geo
            // point.
            if(groupUnit.get(i).geo){
                iv.setVisibility(View.VISIBLE);
            } else{
                iv.setVisibility(View.INVISIBLE);
            }

            tv  = listitem.findViewById(R.id.textIP);
            // The label follows the same order of checks as onClickListItem: an IP entry never
            // dials, so its SIM choice is not shown, and simSlot true shows SIM2.
            if(groupUnit.get(i).isIP){
                // IP phone
                tv.setText("IP");
            } else{
                if(groupUnit.get(i).simSlot){
                    // used SIM2
                    tv.setText("SIM2");
                } else{
                    // used SIM1
                    tv.setText("SIM1");
                }
            }

            listitem.setId(i);
            // Overrides the width taken from device_item so each row fills the list.
            listitem.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

// ---------------------------------------------------
            _devlist.addView(listitem);
        }
    }
// ---------------------------------------------------------------
    private void setWindow(WindowTab tab, int index){
        // Shows exactly one of the four layouts. WINDOW_LIST and WINDOW_BUTTONS also set
        // screenType, which saveUnits and saveButtonScreen persist so that the next onCreate
        // reopens the same screen. WINDOW_SET refills the settings widgets from the current
        // fields, which drops any unsaved edits made in them earlier.
        window_tab = tab;
        switch (tab){
            case WINDOW_LIST:
                screenType = false;
                _changescroll.setVisibility(View.INVISIBLE);
                _devscroll.setVisibility(View.VISIBLE);
                _setlayout.setVisibility(View.INVISIBLE);
                _buttonsList.setVisibility(View.INVISIBLE);
                break;
            case WINDOW_EDIT:
                _changescroll.setVisibility(View.VISIBLE);
                _devscroll.setVisibility(View.INVISIBLE);
                _setlayout.setVisibility(View.INVISIBLE);
                _buttonsList.setVisibility(View.INVISIBLE);
                editItemIndex = index;
                // -1 marks a new entry, which has nothing to delete, so the delete button is
                // hidden; this keeps the delete branch of onClick from running with -1.
                if(editItemIndex!=-1){
                    Button  btn= findViewById(R.id.editbuttondelete);
                    btn.setVisibility(View.VISIBLE);
                } else{
                    Button  btn= findViewById(R.id.editbuttondelete);
                    btn.setVisibility(View.GONE);
                }
                break;
            case WINDOW_SET:
                Switch  sw;
                sw = findViewById(R.id.swBackGround);
                sw.setChecked(backgroundService);
                sw = findViewById(R.id.swAutoStart);
                sw.setChecked(autoStart);
                sw = findViewById(R.id.swSoundEn);
                sw.setChecked(soundEn);
                TextView    tv;
                tv = findViewById(R.id.edUpdateTime);
                tv.setText(Integer.toString(updateTime));
                tv = findViewById(R.id.edIPUserPhone);
                tv.setText(IPUserPhone);
                tv = findViewById(R.id.edClickTimeout);
                tv.setText(Integer.toString(clickTimeout));
                _changescroll.setVisibility(View.INVISIBLE);
                _devscroll.setVisibility(View.INVISIBLE);
                _buttonsList.setVisibility(View.INVISIBLE);
                _setlayout.setVisibility(View.VISIBLE);
                break;
            case WINDOW_BUTTONS:
                screenType = true;
                fillButtonsLayer();
                _changescroll.setVisibility(View.INVISIBLE);
                _devscroll.setVisibility(View.INVISIBLE);
                _setlayout.setVisibility(View.INVISIBLE);
                _buttonsList.setVisibility(View.VISIBLE);
                break;
            default:
        }
    }
    /**
     * Overload for screens without an entry. The -1 matters only for WINDOW_EDIT, where it means a
     * new entry.
     */
    private void setWindow(WindowTab tab){
        setWindow(tab, -1);
    }

// ---------------------------------------------------------------
    private void loadEditParams(groupItem item){
        // Copies an entry into the edit form. Setting a switch to a new state fires
        // onCheckedChanged, which shows or hides the geo and button sections. Fields in a section
        // left hidden keep whatever text they held before.
        TextView tv = findViewById(R.id.editName);
        tv.setText(item.name);
        tv = findViewById(R.id.editPhone);
        tv.setText(item.phone);

        CompoundButton cb = findViewById(R.id.edit_switchEnGeo);
        cb.setChecked(item.geo);
        cb = findViewById(R.id.edit_switchCallType);
        cb.setChecked(item.isIP);
        cb = findViewById(R.id.edit_switchSim);
        cb.setChecked(item.simSlot);
        if(item.geo){
            // fill GEO params
            tv = findViewById(R.id.editLat);
            // The comma replacement covers locales whose default decimal separator is a comma,
            // because the save path reads these fields with Float.parseFloat, which accepts only a
            // dot. For example, 55.75 formats as "55,750000" in such a locale and is shown as
            // "55.750000".
            String  latStr = String.format("%1$.6f", item.lat);
            latStr = latStr.replaceAll(",", ".");
            tv.setText(latStr);
            tv = findViewById(R.id.editLon);
            String  lonStr = String.format("%1$.6f", item.lon);
            lonStr = lonStr.replaceAll(",", ".");
            tv.setText(lonStr);
            tv = findViewById(R.id.editRadius);
            tv.setText(Integer.toString(item.radius));
        }
        cb = findViewById(R.id.edit_enButMode);
        cb.setChecked(item.butMode);
        if(item.butMode){
            // Fill Buttons Info
            tv = findViewById(R.id.editButtonSize);
            tv.setText(Integer.toString(item.butSize));
            // Background and text get the same color because the save path reads the chosen color
            // back with getCurrentTextColor.
            Button  btn = findViewById(R.id.editButtonColor);
            btn.setBackgroundColor(item.butColor);
            btn.setTextColor(item.butColor);
        }
    }
// ---------------------------------------------------------------
    private boolean checkEdits(){
        // Checks only that required fields are non-empty: name and phone always, lat, lon and
        // radius when geo is on, and size when the button is on. Every field is checked before
        // reporting, so one dialog covers all gaps. Number parsing happens later, in onClick.
        EditText et;
        boolean res = true;
        et = findViewById(R.id.editName);
        String text = et.getText().toString();
        if(text.isEmpty()) res = false;
        et = findViewById(R.id.editPhone);
        text = et.getText().toString();
        if(text.isEmpty()) res = false;

        CompoundButton cb = findViewById(R.id.edit_switchEnGeo);
        if(cb.isChecked()){
            // GEO point
            et = findViewById(R.id.editLat);
            text = et.getText().toString();
            if(text.isEmpty()) res = false;
            et = findViewById(R.id.editLon);
            text = et.getText().toString();
            if(text.isEmpty()) res = false;
            et = findViewById(R.id.editRadius);
            text = et.getText().toString();
            if(text.isEmpty()) res = false;
        }
        cb = findViewById(R.id.edit_enButMode);
        if(cb.isChecked()){
            // button panel
            et = findViewById(R.id.editButtonSize);
            text = et.getText().toString();
            if(text.isEmpty()) res = false;
        }
        if(res==false) {
            showMessage(R.string.message_msgcheck);
        }
        return res;
    }
// ---------------------------------------------------------------
    public void showMessage(int Msg){
        // Shows an alert whose single OK button only dismisses it; the String overload below
        // builds the same dialog from text instead of a resource.
        AlertDialog.Builder ad =
                new AlertDialog.Builder(this);
        ad.setTitle(R.string.message_title);
        ad.setIcon(R.drawable.ic_error_black_24dp);
        ad.setMessage(Msg);
        ad.setPositiveButton("OK", null);
        ad.create();
        ad.show();
    }
// ---------------------------------------------------------------
    public void showMessage(String Msg){
        AlertDialog.Builder ad =
                new AlertDialog.Builder(this);
        ad.setTitle(R.string.message_title);
        ad.setIcon(R.drawable.ic_error_black_24dp);
        ad.setMessage(Msg);
        ad.setPositiveButton("OK", null);
        ad.create();
        ad.show();
    }
// ----------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Check Permissions
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)==
                PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)==
                PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)==
                PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)==
                PackageManager.PERMISSION_GRANTED ) {
            // Both flags come from one combined check, so if any of the four permissions is
            // missing both stay false until onRequestPermissionsResult reports the user's answer.
            mLocationGranted = true;
            mCallingGranted = true;
        } else {
            // Make the request for permission ...
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.CALL_PHONE
            }, REQUEST_PERMISSION);
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Order matters from here on: views are bound before loadUnits, setWindow and clearEdits
        // use them, and groupUnit is created before loadUnits fills it.
        _changescroll = findViewById(R.id.changescroll);
        _devscroll  = findViewById(R.id.devscroll);
        _devlist    = findViewById(R.id.devlist);
        _setlayout  = findViewById(R.id.setting_layout);
        _buttonsList= findViewById(R.id.buttonListLayer);
        tvName      = findViewById(R.id.editName);
        tvPhone     = findViewById(R.id.editPhone);
        tvRadius    = findViewById(R.id.editRadius);
        cbEnGeo     = findViewById(R.id.edit_switchEnGeo);
        cbCallType  = findViewById(R.id.edit_switchCallType);
        cbSimSlot   = findViewById(R.id.edit_switchSim);
        enButMode   = findViewById(R.id.edit_enButMode);
        // The activity listens to all four switches, so onCheckedChanged tells them apart by id.
        cbEnGeo.setOnCheckedChangeListener(this);
        cbCallType.setOnCheckedChangeListener(this);
        cbSimSlot.setOnCheckedChangeListener(this);
        enButMode.setOnCheckedChangeListener(this);

        tvLat   = findViewById(R.id.editLat);
        tvLon   = findViewById(R.id.editLon);
        tvButSize = findViewById(R.id.editButtonSize);

        groupUnit   = new ArrayList<>();
        cbCurrentPosition = findViewById(R.id.editCheckCurrentPosition);
        colorButton       = findViewById(R.id.editButtonColor);

        loadUnits();

        // setWindow(WINDOW_BUTTONS) also rebuilds the panel itself. The list is drawn on both
        // paths, so a later screen switch needs no reload.
        if(screenType){
            fillButtonsLayer();
            setWindow(WindowTab.WINDOW_BUTTONS);
        } else{
            setWindow(WindowTab.WINDOW_LIST);
        }
        reDrawDeviceList();
        // Starts or stops MyService to match the loaded settings. clearEdits then resets the form
        // so the first add starts empty.
        userStartService();
        clearEdits();

        // AutoStart use?
        if(autoStart) {
            // The receiver exists only while this activity lives: it is registered here and
            // unregistered in onDestroy. The launch intent it sends carries an empty "StartUp"
            // extra.
            br = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    Intent i = new Intent(context, MainActivity.class);
                    // The receiver's context is not an activity: a new task is needed.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i.putExtra("StartUp", ""));
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
            registerReceiver(br, filter);
        }
        // Timer for click Timeout
        timer_sec = new Timer();
        // Ticks once a second starting at once. The decrement runs on the UI thread, the same
        // thread that sets the counter in onClickListItem, so the two never interleave. Example:
        // with clickTimeout 3, later presses are ignored for between 2 and 3 seconds, depending on
        // where in the tick period the first press lands.
        TimerTask tt = new TimerTask(){
            public void run(){
                MainActivity.this.runOnUiThread(new Runnable(){
                    public void run(){
                        if(clickTimeoutCounter == 0) return;
                        clickTimeoutCounter -= 1;
                    }
                });
            }
        };
        timer_sec.schedule(tt, 0, 1000);

    }

// ---------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

// ---------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
    }

// ---------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Back works as navigation. On the list or the button panel it leaves: to the background
        // when the background service option is on, otherwise by closing the activity. From the
        // edit form it returns to the list without saving. From settings it first validates,
        // stores and applies the settings.
        if((window_tab == WindowTab.WINDOW_LIST) || (window_tab == WindowTab.WINDOW_BUTTONS)){
            if(backgroundService){
                moveTaskToBack(true);
            } else {
                finish();
            }
            return;
        }
        if(window_tab == WindowTab.WINDOW_SET){
            // check for EMPTY fields
            TextView textView = findViewById(R.id.edUpdateTime);
            String text = textView.getText().toString();
            // Empty numeric fields are refilled with the loadUnits defaults so the parseInt calls
            // below have text to read.
            if(text.isEmpty()){
                textView.setText("1000");
            }
            // Click Timeout
            textView = findViewById(R.id.edClickTimeout);
            text = textView.getText().toString();
            if(text.isEmpty()){
                textView.setText("1");
            }
            textView = findViewById(R.id.edIPUserPhone);
            text = textView.getText().toString();
            // The IP user number may be empty; otherwise it must be exactly 10 characters. For
            // example, "12345" shows the message and keeps the settings screen open with nothing
            // saved.
            if(text.length()>0) {
                if (text.length() != 10) {
                    showMessage(R.string.message_checkIpPhone);
                    return;
                }
            }

            Switch    sw;
            sw = findViewById(R.id.swBackGround);
            backgroundService = sw.isChecked();
            sw = findViewById(R.id.swAutoStart);
            autoStart   = sw.isChecked();
            sw = findViewById(R.id.swSoundEn);
            soundEn = sw.isChecked();
            updateTime = Integer.parseInt(((TextView)findViewById(R.id.edUpdateTime)).getText().toString());
            // text still holds the IP user number read above.
            IPUserPhone= text;
            clickTimeout = Integer.parseInt(((TextView)findViewById(R.id.edClickTimeout)).getText().toString());
            // saveUnits persists the new settings, and userStartService then passes them to
            // MyService or stops it.
            saveUnits();
            userStartService();
        }
        setWindow(WindowTab.WINDOW_LIST);
    }

// ---------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // Releases what onCreate and the position checkbox set up: GPS updates, the boot receiver
        // (registered only when autoStart was on) and the lockout timer.
        locationManager.removeUpdates(locationListener);
        if(br!=null){
            unregisterReceiver(br);
        }
        timer_sec.cancel();
        super.onDestroy();
    }

// ---------------------------------------------------------------
    public void userStartService() {
            // Start Foreground service for GEO Tracker activation
        if(backgroundService==false) {
            // With background mode off nothing is tracked, so any running MyService is stopped.
            stopService(new Intent(this, MyService.class));
            return;
        }
        Intent serviceIntent = new Intent(this, MyService.class);
        ArrayList<UserCellClass>    userCellClasses = new ArrayList<>();
        // Only geo entries are sent. Each becomes a UserCellClass built from its phone, passed in
        // both the first and the last position, and its lat, lon and radius.
        for(int i=0; i<groupUnit.size(); i++){
            if(groupUnit.get(i).geo){
                userCellClasses.add(
                        new UserCellClass(groupUnit.get(i).phone,
                                groupUnit.get(i).lat,
                                groupUnit.get(i).lon,
                                groupUnit.get(i).radius,
                                groupUnit.get(i).phone
                        )
                );
            }
        }
        // Проверка на наличие GPS трекировачных пользователей
        if(userCellClasses.size()==0){
            // Нет не одной трекировачной точки
            stopService(new Intent(this, MyService.class));
            return;
        }

        // The service receives the tracked points as a parcelable list under "Users", plus
        // updateTime, soundEn and ipUser. From Android O on, startForegroundService is used, which
        // requires the service to call startForeground soon after it starts.
        Bundle  bundle = new Bundle();
        bundle.putParcelableArrayList("Users", userCellClasses);
        serviceIntent.putExtras(bundle);
        serviceIntent.putExtra("updateTime", updateTime);
        serviceIntent.putExtra("soundEn", soundEn);
        serviceIntent.putExtra("ipUser", IPUserPhone);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else{
            startService(serviceIntent);
        }
    }

// ---------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode,
        @NonNull String permissions[], @NonNull int[] grantResults) {
        // Index 0 is ACCESS_FINE_LOCATION in both request arrays. Index 3 exists only in the
        // four-permission request from onCreate, where it is CALL_PHONE.
        if (requestCode == REQUEST_PERMISSION) {
            if (grantResults.length > 0) {
                mLocationGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                // the location-only request has no CALL_PHONE result
                if (grantResults.length > 3) {
                    mCallingGranted  = (grantResults[3] == PackageManager.PERMISSION_GRANTED);
                }
            }
        }
    }

// ---------------------------------------------------------------
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch-down while a text field has focus clears the focus and hides the keyboard, so
        // tapping outside a field closes it. The event is still delivered normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent( ev );
    }

// ---------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

// ---------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // action_add opens an empty form with editItemIndex -1. action_exit stops MyService as
        // well as finishing, unlike back, which may keep the app in the background. For
        // buttons_mode, setWindow has already updated screenType by the time saveButtonScreen
        // stores it.
        switch (item.getItemId()){
            case R.id.action_add:
                clearEdits();
                setWindow(WindowTab.WINDOW_EDIT);
                return true;
            case R.id.action_exit:
                stopService(new Intent(this, MyService.class));
                finish();
                return true;
            case R.id.action_settings:
                setWindow(WindowTab.WINDOW_SET);
                return true;
            case R.id.buttons_mode:
                if(screenType) {
                    setWindow(WindowTab.WINDOW_LIST);
                } else{
                    setWindow(WindowTab.WINDOW_BUTTONS);
                }
                saveButtonScreen(screenType);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
// ---------------------------------------------------------------
    boolean screenType = false; // true - buttons screen
// --------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Handles the edit form buttons and the current-position checkbox.
        switch (v.getId()){
            case R.id.editbuttoncancel:
                setWindow(WindowTab.WINDOW_LIST);
                break;
            case R.id.editbuttondelete:
                // Deleting shifts later entries down one index, so the list is redrawn and the
                // service is restarted with the new data.
                if(editItemIndex<groupUnit.size()){
                    groupUnit.remove(editItemIndex);
                }
                saveUnits();
                reDrawDeviceList();
                userStartService();
                setWindow(WindowTab.WINDOW_LIST);
                break;
            case R.id.editbuttonsave:
                if(checkEdits()==false) return;
                groupItem   item;
                // An existing entry is changed in place through its reference in groupUnit; a new
                // entry is appended only after all its fields are filled.
                if(editItemIndex==-1){
                    item = new groupItem();
                } else {
                    item = groupUnit.get(editItemIndex);
                }
                item.name   = tvName.getText().toString();
                item.phone  = tvPhone.getText().toString();
                item.geo    = cbEnGeo.isChecked();
                item.isIP   = cbCallType.isChecked();
                item.simSlot= cbSimSlot.isChecked();
                // Geo and button values are overwritten only when their switch is on, so an entry
                // with geo turned off keeps its old lat, lon and radius in storage.
                if(item.geo){
                    item.lat    = Float.parseFloat(tvLat.getText().toString());
                    item.lon    = Float.parseFloat(tvLon.getText().toString());
                    item.radius = Integer.parseInt(tvRadius.getText().toString());
                }
                item.butMode = enButMode.isChecked();
                if(item.butMode){
                    item.butSize = Integer.parseInt(tvButSize.getText().toString());
                    // The color comes from the sample button's text color, which onColorClick,
                    // loadEditParams and clearEdits set equal to its background.
                    item.butColor= colorButton.getCurrentTextColor();
                }

                if(editItemIndex==-1) groupUnit.add(item);
                saveUnits();
                reDrawDeviceList();
                userStartService();
                setWindow(WindowTab.WINDOW_LIST);
                break;
            case R.id.editCheckCurrentPosition:
                CheckBox  cb = (CheckBox) v;
                // Permission is requested only when neither fine nor coarse location is held. The
                // answer arrives later, so updates start here only if mLocationGranted was already
                // true; after granting, the user has to check the box again.
                if(cb.isChecked() == true){
                    // Проверка разрешения
                    if((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!=
                        PackageManager.PERMISSION_GRANTED) &&
                        (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!=
                        PackageManager.PERMISSION_GRANTED))
                    {
                        ActivityCompat.requestPermissions(this, new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        }, REQUEST_PERMISSION);
                    } else {
                        mLocationGranted = true;
                    }

                    if(mLocationGranted) {
                        // If GPS is off, the system location settings are opened so the user can
                        // turn it on. Updates are requested at most every 1000 ms or 1 m of
                        // movement, and only once the permission is held.
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
                    }
                } else{
                    // Unchecking stops GPS updates, so showLocation stops changing the fields.
                    locationManager.removeUpdates(locationListener);
                }
            default:
        }
    }

// ---------------------------------------------------------------
    CompoundButton  cbEnGeo;
    /**
     * Edit-form widgets bound once in onCreate; clearEdits, the save branch of onClick and
     * showLocation depend on their being set.
     */
    CompoundButton  cbCallType;
    CompoundButton  cbSimSlot;
    TextView    tvLat;
    TextView    tvLon;
    TextView    tvName;
    TextView    tvPhone;
    TextView    tvRadius;
    TextView    tvButSize;
    CheckBox    cbCurrentPosition;
    Button      colorButton;
    CompoundButton enButMode;


    /**
     * Keeps switch captions and form sections in step with switch state. It also runs when code
     * calls setChecked with a new value, as in loadEditParams and clearEdits. A checked SIM switch
     * gets the edit_usedSIM1 caption, matching simSlot true, which callToNumber sends as slot 1.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(buttonView.getId() == R.id.edit_switchEnGeo){
            geoParamVisible(isChecked);
            if(isChecked){
                buttonView.setText(R.string.edit_geoswitchOn);
            } else{
                buttonView.setText(R.string.edit_geoswitchOff);
            }
        }
        if(buttonView.getId() == R.id.edit_switchCallType) {
            if (isChecked) {
                buttonView.setText(R.string.edit_callTypeInternet);
            } else {
                buttonView.setText(R.string.edit_callTypePhone);
            }
        }
        if(buttonView.getId() == R.id.edit_switchSim){
            if(isChecked){
                // used Sim1
                buttonView.setText(R.string.edit_usedSIM1);
            } else{
                // used Sim0
                buttonView.setText(R.string.edit_usedSIM0);
            }
        }
        if(buttonView.getId() == R.id.edit_enButMode){
            // enable button panel
            editButtonParamVisible(isChecked);
        }
    }

    // ----------------------------------------------------------------
    public void onClickCallButton(View v){
        // List Call Button is PRESSED
        groupItem   item = groupUnit.get(v.getId());
        // The call icon's id is the entry index from reDrawDeviceList, so this opens that entry
        // for editing rather than dialing it.
        loadEditParams(item);
        setWindow(WindowTab.WINDOW_EDIT, v.getId());
    }
    // ---------------------------------------------------------------
    private LocationListener locationListener = new LocationListener() {
        // Registered by the current-position checkbox and removed when the box is unchecked and in
        // onDestroy. Only location fixes are used; the provider callbacks do nothing.
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    // --------------------------------------------------------------
    private void showLocation(Location location) {
        // Fills lat and lon only from GPS fixes and only while the checkbox is checked. The format
        // matches loadEditParams: six decimals, with any comma turned into a dot so
        // Float.parseFloat can read the value back.
        if(location==null){
            return;
        }
        if(location.getProvider().equals(LocationManager.GPS_PROVIDER)){
            if(cbCurrentPosition.isChecked()){
                String  locationStr = String.format("%1$.6f", location.getLatitude());
                locationStr = locationStr.replaceAll(",",".");
                tvLat.setText(locationStr);
                locationStr = String.format("%1$.6f", location.getLongitude());
                locationStr = locationStr.replaceAll(",",".");
                tvLon.setText(locationStr);
            }
        }
    }
    // ---------------------------------------------------------------
    private void geoParamVisible(boolean en){
        // GONE, unlike INVISIBLE, frees the section's space so the rest of the form moves up.
        LinearLayout    layout = findViewById(R.id.edit_geo_layer);
        if(en) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }
    // ---------------------------------------------------------------
    private void clearEdits(){
        // Resets the form for a new entry: empty text, all switches off, both sections hidden,
        // button size 300, and the default color on both the background and the text of the sample
        // button so onClick can read it.
        tvName.setText("");
        tvPhone.setText("");
        tvLat.setText("");
        tvLon.setText("");
        tvRadius.setText("");
        cbEnGeo.setChecked(false);
        cbCallType.setChecked(false);
        cbSimSlot.setChecked(false);
        enButMode.setChecked(false);
        cbCurrentPosition.setChecked(false);
        geoParamVisible(false);
        editButtonParamVisible(false);
        tvButSize.setText("300");
        colorButton.setBackgroundColor(0xFF64DD17);
        colorButton.setTextColor(0xFF64DD17);
    }

    public void onClickListItem(View v){
        // Presses during the lockout are ignored. The counter is reloaded from clickTimeout only
        // when a call or an IP request is actually made, so an empty number or a missing
        // permission starts no lockout, and clickTimeout 0 disables the lockout.
        if(clickTimeoutCounter != 0) return;
        int id = v.getId();
        if(groupUnit.get(id).phone.isEmpty()){
           return; // number empty
        }
        // Phone entries need CALL_PHONE as recorded by the permission flow; IP entries go to
        // MyService and need no call permission.
        if(groupUnit.get(id).isIP == false){
            if(mCallingGranted==false){
                showMessage(R.string.message_enCall);
                return;
            }
            clickTimeoutCounter = clickTimeout;
            callToNumber(groupUnit.get(id).phone, groupUnit.get(id).simSlot);
        } else{
            clickTimeoutCounter = clickTimeout;
            activateFromService(groupUnit.get(id).phone);
        }
    }
    // --------------------------------------------------------------
    public void callToNumber(String number, boolean simSlot){
        // Builds an ACTION_CALL intent for "tel:"+number and tags it with every slot key; for
        // example, simSlot true puts 1 under each of the sixteen keys. The call starts only if
        // CALL_PHONE is granted, checked again here through PackageManager; otherwise the method
        // returns without any message.
        if(number.isEmpty()){
            return;
        }
        Intent  intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:"+number));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.phone.force.slot", true);
        intent.putExtra("Cdma_Supp", true);
        //Add all slots here, according to device.. (different device require different key so put all together)
        for (String s : simSlotName)
            intent.putExtra(s, (simSlot) ? 1 : 0); //1 for sim 2

        if(getPackageManager().checkPermission(Manifest.permission.CALL_PHONE, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startActivity(intent);
    }
    // --------------------------------------------------------------
    public void activateFromService(String fromTel){
        // Start foreground service to activate the device over IP
        Intent serviceIntent = new Intent(this, MyService.class);
        // Unlike the intent from userStartService, this one carries no "Users" list. It sends the
        // IP user number, the entry's number as "ipDevNum", and soundEn forced to true.
        serviceIntent.putExtra("ipUser", IPUserPhone);
        serviceIntent.putExtra("ipDevNum", fromTel);
        serviceIntent.putExtra("soundEn",true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }
    // ---------------------------------------------------------------
    private void editButtonParamVisible(boolean en){
        // Same as geoParamVisible, for the button section of the form.
        LinearLayout    layout = findViewById(R.id.edit_button_layer);
        if(en) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }
    // -----------------------------------------------------------------
    public void onColorClick(View v){
        // The pressed swatch's text color becomes the chosen color. Copying it to both background
        // and text keeps it readable through getCurrentTextColor at save time.
        colorButton.setBackgroundColor(((Button)v).getCurrentTextColor());
        colorButton.setTextColor(((Button)v).getCurrentTextColor());
    }
    // ---------------------------------------------------------------
    private void fillButtonsLayer(){
        // Rebuilds the panel from the entries with butMode set. With three or fewer, buttonCount
        // stays 0, so every button goes into the centered left column. With more, buttonCount
        // alternates buttons between the columns and the left column aligns to its end. Example:
        // five buttons go left, right, left, right, left, giving three on the left and two on the
        // right.
        LinearLayout layoutLeft = findViewById(R.id.leftButtonsLayer);
        LinearLayout layoutRight= findViewById(R.id.rightButtonsLayer);
        layoutLeft.removeAllViews();
        layoutRight.removeAllViews();
        // Buttons Layer Processing
        // Check Button to Create
        int num = 0;
        for(int i=0; i<groupUnit.size(); i++){
            groupItem   item = groupUnit.get(i);
            if(item.butMode){
                num++;
            }
        }
        if(num <= 3){
            layoutLeft.setGravity(Gravity.CENTER);
        } else {
            layoutLeft.setGravity(Gravity.END);
        }
        int buttonCount = 0;
        for(int i=0; i<groupUnit.size(); i++){
            groupItem   item = groupUnit.get(i);
            if(item.butMode){
                Button  button = new Button(this);
                // setWidth and setHeight take butSize in pixels, so the same value looks smaller
                // on denser screens.
                button.setWidth(item.butSize);
                button.setHeight(item.butSize);
                button.setBackgroundColor(item.butColor);
                button.setText(item.name);
                // The id is the groupUnit index, which onClickListItem reads to find the entry.
                button.setId(i);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.this.onClickListItem(v);
                    }
                });
                if((buttonCount & 1)==1){
                    // right
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutRight.getLayoutParams();

                    // The button is given the column's own LayoutParams object, with 5-pixel
                    // margins set on it.
                    layoutParams.setMargins(5,5,5,5);
                    button.setLayoutParams(layoutParams);
                    layoutRight.addView(button);
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutLeft.getLayoutParams();

                    layoutParams.setMargins(5, 5, 5, 5);
                    button.setLayoutParams(layoutParams);
                    layoutLeft.addView(button);
                }
                if(num>3) {
                    buttonCount++;
                }
            }
        }
    }

    /**
     * Lockout timer, created in onCreate and cancelled in onDestroy.
     */
    Timer   timer_sec;
    /**
     * Boot receiver. It stays null unless autoStart was on in onCreate, which onDestroy checks
     * before unregistering.
     */
    BroadcastReceiver br;


}
