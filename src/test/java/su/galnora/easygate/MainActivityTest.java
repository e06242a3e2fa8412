/*
 * Drives MainActivity under Robolectric the way a user would, through menu items, view ids and
 * clicks, and checks the screens it shows, the intents it starts and what it keeps between
 * launches. Calling start() again in the same test builds a fresh activity over the same stored
 * application state, so a second start shows whether entries and settings were saved. The small
 * helpers wrap view lookups and clicks. settings is static so MyServiceTest can reuse it with its
 * own activity. Tests that place calls or read the position first grant the four PERMISSIONS,
 * since without them a tap only shows a message.
 */
package su.galnora.easygate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are the permissions the activity must request at start. Tests that call or read the
     * position grant all four, and MyServiceTest grants the same set.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.CALL_PHONE};

    /**
     * Robolectric keeps stored preferences across activities within one test and resets them
     * between tests, so each test begins with no entries.
     */
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    void start() {
        // setup takes the activity through create, start and resume until it is visible, so its
        // menu and views can be used at once. Each call replaces controller and activity, so the
        // helpers act on the newest one.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * setChecked notifies listeners only when the state changes, so setting the current state does
     * nothing.
     */
    void check(int id, boolean on) {
        ((CompoundButton) activity.findViewById(id)).setChecked(on);
    }

    /**
     * This fires onOptionsItemSelected for the item id without opening the menu.
     */
    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    /**
     * INVISIBLE and GONE both count as not shown.
     */
    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    ViewGroup list() {
        return activity.findViewById(R.id.devlist);
    }

    /**
     * Looks the id up inside one row of the entry list; rows appear in the order the entries were
     * added.
     */
    String rowText(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The row's image button, the last of its views, opens the editor. */
    void openEditor(int row) {
        ViewGroup item = (ViewGroup) list().getChildAt(row);
        item.getChildAt(item.getChildCount() - 1).performClick();
    }

    /** Menu Add, fill the editor, Save; butSize 0 leaves button mode off. */
    void addEntry(String name, String phone, boolean ip, boolean sim2, int butSize) {
        menu(R.id.action_add);
        type(R.id.editName, name);
        type(R.id.editPhone, phone);
        check(R.id.edit_switchCallType, ip);
        check(R.id.edit_switchSim, sim2);
        if (butSize > 0) {
            check(R.id.edit_enButMode, true);
            type(R.id.editButtonSize, Integer.toString(butSize));
        }
        // Save returns to the list only when validation passes; otherwise the editor stays open
        // with a message.
        click(R.id.editbuttonsave);
    }

    /** Menu Settings, fill them, Back. */
    static void settings(MainActivity activity, boolean background, boolean autoStart, String ipPhone,
                         String clickTimeout) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        ((CompoundButton) activity.findViewById(R.id.swBackGround)).setChecked(background);
        ((CompoundButton) activity.findViewById(R.id.swAutoStart)).setChecked(autoStart);
        ((TextView) activity.findViewById(R.id.edIPUserPhone)).setText(ipPhone);
        ((TextView) activity.findViewById(R.id.edClickTimeout)).setText(clickTimeout);
        // Back is the step that validates and stores the settings; an invalid IP phone keeps the
        // pane open instead.
        activity.onBackPressed();
    }

    void dialogMessage(int stringId) {
        // Reads the most recent dialog shown in this test and compares its message with the string
        // resource.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a message shows", dialog);
        assertEquals(app.getString(stringId), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void startOpensListWithSavedEntriesAndAsksPermissions() {
        start();
        assertTrue(shown(R.id.devscroll));
        assertFalse(shown(R.id.changescroll) || shown(R.id.setting_layout) || shown(R.id.buttonListLayer));
        // The last permission request must contain all four, in any order.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(PERMISSIONS)));
        addEntry("Gate", "5551234", false, true, 0);

        // The second start rebuilds the list from what Save stored, so the entry must have
        // persisted. SIM2 without IP is labelled SIM2.
        start();
        assertEquals(1, list().getChildCount());
        assertEquals("Gate", rowText(0, R.id.tvName));
        assertEquals("5551234", rowText(0, R.id.tvNumber));
        assertEquals("SIM2", rowText(0, R.id.textIP));
    }

    @Test
    public void addEntryWithGeoPointAndButton() {
        start();
        menu(R.id.action_add);
        assertTrue(shown(R.id.changescroll));
        // A new entry has nothing to delete, so the Delete button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.editbuttondelete).getVisibility());
        type(R.id.editName, "Yard");
        type(R.id.editPhone, "700");
        check(R.id.edit_switchCallType, true);
        check(R.id.edit_switchEnGeo, true);
        // Turning geo on reveals the latitude, longitude and radius fields.
        assertTrue(shown(R.id.edit_geo_layer));
        type(R.id.editLat, "55.75");
        type(R.id.editLon, "37.62");
        type(R.id.editRadius, "150");
        check(R.id.edit_enButMode, true);
        type(R.id.editButtonSize, "250");
        click(R.id.editbuttonsave);

        assertTrue(shown(R.id.devscroll));
        assertEquals("IP", rowText(0, R.id.textIP));
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.imagegeoEn).getVisibility());
        // Reopening in a fresh activity proves the geo values and button size were stored.
        // Latitude comes back with six decimals, so 55.75 reads 55.750000.
        start();
        openEditor(0);
        assertEquals("55.750000", ((TextView) activity.findViewById(R.id.editLat)).getText().toString());
        assertEquals("150", ((TextView) activity.findViewById(R.id.editRadius)).getText().toString());
        assertEquals("250", ((TextView) activity.findViewById(R.id.editButtonSize)).getText().toString());
    }

    @Test
    public void emptyRequiredFieldShowsCheckAndSavesNothing() {
        start();
        // An empty name fails validation with message_msgcheck and leaves the editor open.
        addEntry("", "100", false, false, 0);
        dialogMessage(R.string.message_msgcheck);
        assertTrue(shown(R.id.changescroll));

        type(R.id.editName, "Gate");
        // Geo turned on with latitude and longitude but no radius must also be refused.
        check(R.id.edit_switchEnGeo, true);
        type(R.id.editLat, "55.75");
        type(R.id.editLon, "37.62");
        click(R.id.editbuttonsave); // radius is empty
        assertTrue(shown(R.id.changescroll));

        check(R.id.edit_switchEnGeo, false);
        // Button mode with an empty size is refused too; after three refusals the list is still
        // empty.
        check(R.id.edit_enButMode, true);
        type(R.id.editButtonSize, "");
        click(R.id.editbuttonsave);
        assertTrue(shown(R.id.changescroll));
        assertEquals(0, list().getChildCount());
    }

    @Test
    public void editEntrySavesChangesAndCancelLeavesIt() {
        start();
        addEntry("Gate", "100", false, false, 0);
        openEditor(0);
        assertTrue(shown(R.id.changescroll));
        assertTrue(shown(R.id.editbuttondelete));
        assertEquals("Gate", ((TextView) activity.findViewById(R.id.editName)).getText().toString());
        // Saving an opened entry changes it in place rather than adding a second row.
        type(R.id.editName, "Back gate");
        click(R.id.editbuttonsave);
        assertEquals(1, list().getChildCount());
        assertEquals("Back gate", rowText(0, R.id.tvName));

        openEditor(0);
        type(R.id.editName, "Other");
        // Cancel drops the typed name and returns to the list.
        click(R.id.editbuttoncancel);
        assertTrue(shown(R.id.devscroll));
        assertEquals("Back gate", rowText(0, R.id.tvName));
    }

    @Test
    public void deleteRemovesTheEditedEntry() {
        start();
        addEntry("First", "100", false, false, 0);
        addEntry("Second", "200", false, false, 0);
        openEditor(0);
        // Deleting the first entry leaves the second at row 0, and the restart shows the deletion
        // was stored.
        click(R.id.editbuttondelete);
        assertEquals(1, list().getChildCount());
        assertEquals("Second", rowText(0, R.id.tvName));
        start();
        assertEquals(1, list().getChildCount());
    }

    @Test
    public void tapOnPhoneEntryCallsFromChosenSim() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        start();
        // The test taps two entries in a row, so the timeout from the first tap must not block the
        // second.
        settings(activity, false, false, "", "0"); // no click timeout
        addEntry("Gate", "5551234", false, true, 0);
        addEntry("Yard", "700", false, false, 0);
        // Row 0 is Gate, on SIM2, so the call carries slot index 1 under three different extra
        // names.
        list().getChildAt(0).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        assertTrue(call.getBooleanExtra("com.android.phone.force.slot", false));
        assertEquals(1, call.getIntExtra("com.android.phone.extra.slot", -1));
        assertEquals(1, call.getIntExtra("slotIdx", -1));

        list().getChildAt(1).performClick();
        // Yard is on SIM1, so its simslot extra is 0.
        assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("simslot", -1));
    }

    /**
     * Sleeps 1.3 s in real time, longer than the default click timeout of 1, then idles the main
     * looper so anything the timer posted there runs before the next tap.
     */
    void waitForClickTimeout() throws InterruptedException {
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clickTimeoutBlocksSecondPress() throws InterruptedException {
        shadowOf(app).grantPermissions(PERMISSIONS);
        start();
        addEntry("Gate", "100", false, false, 0);
        list().getChildAt(0).performClick();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // The second tap falls within the default timeout and starts nothing.
        list().getChildAt(0).performClick();
        assertNull("blocked within the timeout", shadowOf(app).getNextStartedActivity());
        waitForClickTimeout();
        list().getChildAt(0).performClick();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // Destroying the activity cancels its Timer, and a cancelled java.util.Timer throws
        // IllegalStateException on schedule.
        controller.destroy();
        assertThrows("the timer ends with the activity", IllegalStateException.class,
                () -> activity.timer_sec.schedule(new TimerTask() { public void run() {} }, 0));
    }

    @Test
    public void callWithoutPermissionShowsMessage() {
        start();
        addEntry("Gate", "100", false, false, 0);
        // Clearing the queue means only what this tap starts is checked.
        shadowOf(app).clearNextStartedActivities();
        list().getChildAt(0).performClick();
        dialogMessage(R.string.message_enCall);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingsAreSavedOnBackWithDefaults() {
        start();
        // 12345 is rejected as the IP phone. The empty click timeout entered here stays in the
        // field until the later Back saves it.
        settings(activity, false, false, "12345", "");
        dialogMessage(R.string.message_checkIpPhone);
        assertTrue("the pane stays open", shown(R.id.setting_layout));

        check(R.id.swSoundEn, true);
        type(R.id.edIPUserPhone, "9001234567");
        // When saved, an empty update time falls back to 1000 and the empty click timeout to 1.
        type(R.id.edUpdateTime, "");
        activity.onBackPressed();
        assertTrue(shown(R.id.devscroll));

        start();
        menu(R.id.action_settings);
        assertTrue(((CompoundButton) activity.findViewById(R.id.swSoundEn)).isChecked());
        assertEquals("9001234567", ((TextView) activity.findViewById(R.id.edIPUserPhone)).getText().toString());
        assertEquals("1000", ((TextView) activity.findViewById(R.id.edUpdateTime)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.edClickTimeout)).getText().toString());
    }

    @Test
    public void buttonsScreenShowsButtonEntriesAndIsKept() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        start();
        // Only the entry with a button size appears on the button screen, and its minimum width
        // equals that size, 200.
        addEntry("Gate", "100", false, false, 200);
        addEntry("No button", "200", false, false, 0);
        menu(R.id.buttons_mode);
        assertTrue(shown(R.id.buttonListLayer));
        LinearLayout left = activity.findViewById(R.id.leftButtonsLayer);
        assertEquals(1, left.getChildCount());
        Button button = (Button) left.getChildAt(0);
        assertEquals("Gate", button.getText().toString());
        assertEquals(200, button.getMinWidth());

        // The button screen choice survives a restart, and its buttons call just as list rows do.
        start();
        assertTrue("the choice is kept", shown(R.id.buttonListLayer));
        ((LinearLayout) activity.findViewById(R.id.leftButtonsLayer)).getChildAt(0).performClick();
        assertEquals("tel:100", shadowOf(app).getNextStartedActivity().getDataString());
        // Switching back to the list is kept as well.
        menu(R.id.buttons_mode);
        assertTrue(shown(R.id.devscroll));
        start();
        assertTrue(shown(R.id.devscroll));
    }

    @Test
    public void buttonsChoiceSurvivesSavingSettings() {
        start();
        menu(R.id.buttons_mode);
        // Saving settings while on the button screen must not lose the choice.
        settings(activity, false, false, "", "1");
        start();
        assertTrue(shown(R.id.buttonListLayer));
    }

    @Test
    public void buttonsScreenTakesTwoColumnsBeyondThree() {
        start();
        // Three buttons fit in one centred column, and the right column stays empty.
        for (int i = 0; i < 3; i++) addEntry("B" + i, "10" + i, false, false, 100);
        menu(R.id.buttons_mode);
        LinearLayout left = activity.findViewById(R.id.leftButtonsLayer);
        LinearLayout right = activity.findViewById(R.id.rightButtonsLayer);
        assertEquals(3, left.getChildCount());
        assertEquals(0, right.getChildCount());
        assertEquals(Gravity.CENTER, left.getGravity());

        // This returns to the list before two more entries are added.
        menu(R.id.buttons_mode);
        addEntry("B3", "103", false, false, 100);
        addEntry("B4", "104", false, false, 100);
        menu(R.id.buttons_mode);
        assertEquals(3, left.getChildCount());
        assertEquals(2, right.getChildCount());
        // With five entries, three go left and two right. B1 heading the right column shows the
        // left column is not filled first. The left column then leans to its end, toward the right
        // one.
        assertEquals("B1", ((Button) right.getChildAt(0)).getText().toString());
        assertEquals(Gravity.END, left.getGravity() & Gravity.END);
    }

    @Test
    public void colourSwatchSetsTheButtonColour() {
        start();
        menu(R.id.action_add);
        Button colour = activity.findViewById(R.id.editButtonColor);
        // 0xFF is full alpha, so the default green is opaque.
        assertEquals("the default colour is opaque", 0xFF64DD17, colour.getCurrentTextColor());
        // The swatch row is the third child of the button layer. Its second swatch sets both the
        // text colour and the background.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.edit_button_layer)).getChildAt(2);
        swatches.getChildAt(1).performClick();
        assertEquals(0xFF2962FF, colour.getCurrentTextColor());
        assertEquals(0xFF2962FF, ((ColorDrawable) colour.getBackground()).getColor());
        type(R.id.editName, "Blue");
        type(R.id.editPhone, "100");
        check(R.id.edit_enButMode, true);
        click(R.id.editbuttonsave);

        menu(R.id.buttons_mode);
        View button = ((ViewGroup) activity.findViewById(R.id.leftButtonsLayer)).getChildAt(0);
        // The chosen colour is stored and applied to the button on the button screen.
        assertEquals(0xFF2962FF, ((ColorDrawable) button.getBackground()).getColor());
    }

    @Test
    public void currentPositionFillsLatitudeAndLongitude() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        start();
        menu(R.id.action_add);
        check(R.id.edit_switchEnGeo, true);
        // The position button waits for a fix; the simulated one is delivered when the main looper
        // idles.
        click(R.id.editCheckCurrentPosition);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7512);
        fix.setLongitude(-37.6184);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Coordinates are written with six decimals, and the sign is kept.
        assertEquals("55.751200", ((TextView) activity.findViewById(R.id.editLat)).getText().toString());
        assertEquals("-37.618400", ((TextView) activity.findViewById(R.id.editLon)).getText().toString());
    }

    @Test
    public void autostartOpensAppOnBoot() {
        start();
        // With the activity destroyed, only the manifest BootReceiver can answer BOOT_COMPLETED;
        // with autostart off it starts nothing.
        controller.destroy();
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("autostart is off", shadowOf(app).getNextStartedActivity());

        start();
        settings(activity, false, true, "", "1");
        controller.destroy(); // the device reboots: no activity is left
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("StartUp"));
        // Exactly one start: the destroyed activity's receiver no longer reacts.
        assertNull("started once", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void exitStopsServiceAndBackClosesOrHides() {
        start();
        menu(R.id.action_add);
        // Back from the editor returns to the list; Back from the list finishes when background
        // mode is off.
        activity.onBackPressed();
        assertTrue("Back leaves the editor", shown(R.id.devscroll));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        start();
        // With background on, Back keeps the activity alive; only Exit finishes it and stops
        // MyService.
        settings(activity, true, false, "", "1");
        activity.onBackPressed();
        assertFalse("kept in the background", activity.isFinishing());
        menu(R.id.action_exit);
        assertTrue(activity.isFinishing());
        assertEquals(MyService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
