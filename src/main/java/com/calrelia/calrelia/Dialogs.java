/*
 * Builds the app's settings, file, download and device dialogs as a chain of AlertDialogs. A row
 * click cancels the current dialog and opens the next one, and many Cancel or Back buttons reopen
 * the parent menu. Changes are written straight into AppSettings fields as controls move.
 * AppSettings.saveSettings persists them when one of several Cancel or Back buttons is pressed,
 * the main menu's Back among them. The static field dialog holds the dialog created last: list-row
 * listeners cancel it and applyDividers styles it. selectedFile carries a chosen name into the
 * file, download and delete dialogs, drFileName1 names the recording for playback, and network
 * work runs on new threads that report back through runOnUiThread.
 */
package com.calrelia.calrelia;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import app.common.AppSettings;
import app.common.CommonUtils;
import app.common.ConnectionUtils;

/**
 * Has only static members and is declared abstract, so it cannot be instantiated directly. Callers
 * use it as Dialogs.showX(activity), and all navigation state lives in the static fields below and
 * in AppSettings.
 */
public abstract class Dialogs {
	/**
	 * Name of the file picked by a long press in the shared-record, csv or xff list. The download,
	 * rename, share, upload and delete paths read it, and whether it contains ".xff" or ".csv"
	 * decides which list is reopened afterwards.
	 */
	public static String selectedFile;
	/**
	 * Last dialog built by a show method. Listeners that get no DialogInterface, such as list-row
	 * clicks, cancel the open dialog through this field, and applyDividers styles it. Each show
	 * method must assign it before either of those can run.
	 */
	public static AlertDialog dialog;
	/**
	 * Internal-storage name of the recording to play. The demo and xff-list paths set it just
	 * before activity.startPlayback().
	 */
	public static String drFileName1;

	/**
	 * Raw server reply for the shared-record list. The fetch thread in showSourceMenu writes it
	 * and showRecordsDialog parses it, so showRecordsDialog needs a fetch to have happened first.
	 * The download confirmation reopens the list from this same cached text without fetching
	 * again.
	 */
	private static String syResponse;
	/**
	 * One flag per list (xff recordings, csv tracks, shared records). The dr_demo toast appears
	 * the first time that list opens and is not repeated while these static fields keep their
	 * values.
	 */
	private static boolean demoShownForRecordings;
	private static boolean demoShownForTracks;
	private static boolean demoShownForSharedRecords;

	/* **********************************************************************************************
	 * Диалог задания режима измерения
	 * **********************************************************************************************
	 */
	public static void showMeasureModeDialog(final MainActivity activity)
	{
			// Row order defines the stored value: index 0 is meters and 1 is feet, matching the
			// lengthUnits == 0 checks in showDepthDialog.
			String[] lengthUnitNames = {
					CommonUtils.getStringResource(R.string.str_units_meters, activity),
					CommonUtils.getStringResource(R.string.str_units_feet, activity)
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(CommonUtils.getStringResource(R.string.str_units_title,activity)).setIcon(R.drawable.ic_settings_ruler_black_24dp).setCancelable(true).setSingleChoiceItems(lengthUnitNames, AppSettings.lengthUnits,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						// The choice is kept in memory only. It reaches storage when a later
						// Cancel or Back calls AppSettings.saveSettings, for example the main
						// menu's Back.
						AppSettings.lengthUnits = item;
						dialog.cancel();
						showSettingsMenu(activity);
					}
				}
		).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				AppSettings.saveSettings(activity);
				showSettingsMenu(activity);
			}
		});
		dialog = builder.create();
		// Called after dialog has been assigned, because applyDividers reads that static field
		// instead of taking a parameter.
		applyDividers();
		dialog.show();
	}
	

	/** *********************************************************************************************
	 * Стартовое меню
	 * **********************************************************************************************
	 */
	public static void showMainMenu(final MainActivity activity)
	{
		// Row order must match the case numbers in onMainMenuItemChosen: row 0 opens the
		// activity's settings menu and row 12 the about dialog.
		String[] settings_main_items =
				{
				CommonUtils.getStringResource(R.string.str_settings_title,activity) + " >",
				CommonUtils.getStringResource(R.string.str_tools_view,activity) + " >",
				CommonUtils.getStringResource(R.string.str_tools_title,activity) + " >",
				CommonUtils.getStringResource(R.string.str_levels_title,activity) + " >",
				CommonUtils.getStringResource(R.string.str_view_title,activity) + " >",
				CommonUtils.getStringResource(R.string.str_settings,activity) + " >",
				CommonUtils.getStringResource(R.string.str_screen_timeout_title,activity) + " >",
				CommonUtils.getStringResource(R.string.str_history,activity) + " >",
				CommonUtils.getStringResource(R.string.set_lang_button,activity) + " >",
				CommonUtils.getStringResource(R.string.download,activity) + " >",
				CommonUtils.getStringResource(R.string.manual, activity),
				CommonUtils.getStringResource(R.string.premium_title, activity),
				CommonUtils.getStringResource(R.string.str_app_info, activity)
		};

		AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.settings_black_24dp).setTitle(R.string.str_app_title).setCancelable(true).setItems(settings_main_items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						dialog.cancel();
						onMainMenuItemChosen(activity, item);
					}
				}
		).setNegativeButton(R.string.str_back, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						// Leaving the main menu by Back is where many in-memory changes made in
						// the submenus get persisted.
						AppSettings.saveSettings(activity);
					}
				}
		);
		dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	/** *********************************************************************************************
	 * Меню настроек
	 * **********************************************************************************************
	 */

	private static void onMainMenuItemChosen(MainActivity activity, int item)
	{
		// Dispatches on the row index only; an index outside 0 to 12 falls through the switch and
		// does nothing.
		switch (item)
		{
			case 0:
				activity.openSettingsMenu();
				break;
			case 1:
				showViewModeDialog(activity);
// View mode
				break;
			case 2:
				showToolsMenu(activity);
				break;
			case 3:
				showCalibrationDialog(activity);
// Fish and Depths warning
				break;
			case 4:
				showViewOptionsDialog(activity);
				break;
			case 5:
				showSettingsMenu(activity);
				break;
			case 6:
				showScreenTimeoutDialog(activity);
// Screen timeout
				break;
			case 7:
				// The history list is refused with a toast unless maps and depth maps are both on
				// and the flasher is off. The return skips showCsvFiles.
				if (!AppSettings.maps || !AppSettings.depthMaps || AppSettings.flasher) { Toast.makeText(activity, R.string.str_off_trs_lin, Toast.LENGTH_LONG).show(); return; }
				showCsvFiles(activity);
				break;
			case 8:
				showLanguageDialog(activity);
				break;
			case 9:
				showSourceMenu(activity);
				break;
			case 10: // Manual
				Intent mIntent = new Intent(activity, ManualActivity.class);
				// An empty AppSettings.language means follow the system, so the code from
				// CommonUtils.getLanguageCode() is passed instead.
				if(AppSettings.language.equals("")) mIntent.putExtra("lng", CommonUtils.getLanguageCode());
				else mIntent.putExtra("lng", AppSettings.language);
				activity.startActivity(mIntent);
				break;
			case 11:
				// The query is built by plain concatenation from the language, an optional serial
				// and the device name. With language "de" and connectivity 0 it becomes
				// "language=de&device=" plus getDeviceName(). Connectivity 4 adds the serial from
				// getFf916SerialNumber, and 3 or 5 add the one from getBluetoothSerialNumber.
				String url = "http://sonar-app.example/buy?", query;
				if(AppSettings.language.equals("")) query = "language=" + CommonUtils.getLanguageCode();
				else query = "language=" + AppSettings.language;

				if(AppSettings.deviceConnectivity == 4){
					query += "&serial=" + activity.getFf916SerialNumber();
				} else if(AppSettings.deviceConnectivity == 5 || AppSettings.deviceConnectivity == 3){
					query += "&serial=" + activity.getBluetoothSerialNumber();
				}
				query += "&device=" + getDeviceName();
				// The combined address is opened through an ACTION_VIEW intent, so whichever app
				// handles such intents on the device shows the page.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url + query)));
				break;
			case 12:
				showAboutDialog(activity);
				break;
		}
	}

	/** *********************************************************************************************
	 * Диалог задания режима работы сонара
	 * **********************************************************************************************
	 */
	public static void showViewModeDialog(final MainActivity activity)
	{
		// Shows the record, play and stop buttons with their enabled state taken from
		// activity.drRecordState and the connection flags. The dialog has a custom view and no
		// list, so applyDividers is not called.
		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.xff_view_mode_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_tools_view).setIcon(R.drawable.sonar_black_24dp).setView(view);

		ImageButton btRecord = view.findViewById(R.id.btRecord);
		ImageButton btPlay = view.findViewById(R.id.btPlay);
		ImageButton btStop = view.findViewById(R.id.btStop);

		// With drRecordState 0, record is enabled only while the USB, BLE or WiFi connection flag
		// is set, play is disabled and stop is enabled. Any other state enables play alone.
		if(activity.drRecordState == 0){
			btRecord.setEnabled(activity.drUsbConnected || activity.drBleConnected || activity.drWifiConnected);
			btPlay.setEnabled(false);
			btStop.setEnabled(true);
		} else {
			btRecord.setEnabled(false);
			btPlay.setEnabled(true);
			btStop.setEnabled(false);
		}

		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				showMainMenu(activity);
			}
		});
		dialog = builder.create();
		dialog.show();
	}

	public static void showRangeLengthDialog(final MainActivity activity)
	{
		final String[] sonarRanges = {
				CommonUtils.getStringResource(R.string.str_range_100, activity),
				CommonUtils.getStringResource(R.string.str_range_300, activity),
				CommonUtils.getStringResource(R.string.str_range_1000, activity),
				CommonUtils.getStringResource(R.string.str_range_3000, activity)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// sonarRange is 1-based while list positions are 0-based, hence the -1 here and the +1 on
		// click. A stored 3 checks the third row, and tapping the first row stores 1.
		builder.setTitle(R.string.str_range_title).setIcon(R.drawable.ic_map_black_24dp).setCancelable(true).setSingleChoiceItems(sonarRanges, AppSettings.sonarRange - 1, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				AppSettings.sonarRange = which + 1;
				// googleMap is null while no map is open. In that case only the setting changes,
				// and the range is applied to the map when one exists.
				if (activity.googleMap != null)
				{
                    activity.googleMap.setViewByRange(AppSettings.sonarRange);
                }
                dialog.cancel();
                showViewOptionsDialog(activity);
			}
		}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				AppSettings.saveSettings(activity);
				showViewOptionsDialog(activity);
			}
		});
		dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	public static void showBackgroundModeDialog(final MainActivity activity)
	{
		// The row index is stored as backgroundMode: 0 none, 1 black, 2 white.
		String[] backgroundModes = {
				CommonUtils.getStringResource(R.string.bg_none, activity),
				CommonUtils.getStringResource(R.string.bg_black, activity),
				CommonUtils.getStringResource(R.string.bg_white, activity)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_background_title).setIcon(R.drawable.ic_background_black_24dp).setCancelable(true).setSingleChoiceItems(backgroundModes, AppSettings.backgroundMode, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				AppSettings.backgroundMode = item;
				activity.applyBackgroundMode(item);
				dialog.cancel();
				// Drawing is paused while the sonar bitmap is cleared
				activity.drawingPaused = true;
				// The 500 ms sleep runs on the UI thread inside the click handler, so the screen
				// is frozen for that time before the bitmap is erased.
				CommonUtils.sleepQuietly(500);
				Bitmap bitmap = activity.sonarBitmap;
				// sonarBitmap may not exist yet. In that case only the mode change and the view
				// update are applied.
				if (bitmap != null)
				{
					// Mode 0 erases to transparent. Every other mode fills with the activity's
					// background colour.
					if (AppSettings.backgroundMode == 0) bitmap.eraseColor(Color.TRANSPARENT);
					else bitmap.eraseColor(activity.backgroundColor);
				}
				activity.drawingPaused = false;
				activity.updateSonarView(null, 0.0F, 0, 0);
				showViewOptionsDialog(activity);
			}
		}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				AppSettings.saveSettings(activity);
				showViewOptionsDialog(activity);
			}
		});
		dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	public static void showScreenTimeoutDialog(final MainActivity activity)
	{
		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.xff_timeout_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_screen_timeout_title).setIcon(R.drawable.ic_timer_black_24dp).setView(view);

		SeekBar timeout = view.findViewById(R.id.sbTimeout);
		final TextView timeoutLabel = view.findViewById(R.id.tvTimeoutLabel);

		// The stored seconds are turned into a bar position 0 to 6 before the listener is
		// attached, so filling in the current value does not write back to
		// AppSettings.screenTimeout. A stored 45 s lands on position 2. The label still shows 45
		// seconds, but the value becomes 30 s once the bar is moved.
		timeout.setProgress(getTimeoutIndex(AppSettings.screenTimeout));
		timeoutLabel.setText(formatTimeoutLabel(AppSettings.screenTimeout,activity));

		timeout.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Each bar step writes the mapped seconds at once. For example, position 4 stores
				// 120 and is labelled as 2 minutes. The value is persisted only when Cancel is
				// pressed.
				AppSettings.screenTimeout = getTimeoutSeconds(progress);
				timeoutLabel.setText(formatTimeoutLabel(AppSettings.screenTimeout, activity));
				Log.d("myLog", "stScreenTimeout: " + AppSettings.screenTimeout);
			}

		});

		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
                dialog.cancel();
				AppSettings.saveSettings(activity);
				showMainMenu(activity);
			}
		});
        dialog = builder.create();
		dialog.show();
	}

	/**
	 * Builds the label text. A value of 0 gives the timeout name plus the "off" string. Values of
	 * 60 seconds or more are shown as whole minutes by integer division, and smaller ones as
	 * seconds: 120 gives 2 minutes, 45 gives 45 seconds and 90 gives 1 minute.
	 */
	public static String formatTimeoutLabel(int seconds,MainActivity activity)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(CommonUtils.getStringResource(R.string.str_timeout_name,activity)).append(" ");
		if (seconds == 0){
			sb.append(CommonUtils.getStringResource(R.string.str_off,activity)); // off
		}
		else{
			sb.append(CommonUtils.getStringResource(R.string.str_timeout,activity)).append(" ").append(seconds > 59 ? seconds / 60 : seconds).append(" ");
			sb.append(seconds > 59 ? CommonUtils.getStringResource(R.string.str_min,activity) : CommonUtils.getStringResource(R.string.str_sec,activity));
		}

		return sb.toString();
	}

	/**
	 * Maps seconds to the highest bar position whose step does not exceed them. Anything below 15,
	 * negatives included, gives 0; 30 to 59 gives 2; 600 or more gives 6.
	 */
	public static int getTimeoutIndex(int seconds)
	{
		if (seconds < 15)
			return 0;
		if (seconds < 30)
			return 1;
		if (seconds < 60)
			return 2;
		if (seconds < 120)
			return 3;
		if (seconds < 300)
			return 4;
		if (seconds < 600)
			return 5;

		return 6;
	}

	/**
	 * Inverse of getTimeoutIndex for the steps 15, 30, 60, 120, 300 and 600 seconds. Position 0,
	 * and any value outside 1 to 6, returns 0, which formatTimeoutLabel shows as off.
	 */
	public static int getTimeoutSeconds(int index)
	{
		switch (index)
		{
			case 1:
				return 15;
			case 2:
				return 30;
			case 3:
				return 60;
			case 4:
				return 120;
			case 5:
				return 300;
			case 6:
				return 600;
			default:
				return 0;
		}
	}

	/** *********************************************************************************************
	 * Диалог выбора языка приложения
	 * **********************************************************************************************
	 */
	public static void showLanguageDialog(final MainActivity activity)
	{
		// Row order must match the switch below. Row 0 stores an empty code, meaning the system
		// language, and rows 1 to 9 store two-letter codes.
		String[] langs = {
				CommonUtils.getStringResource(R.string.lang_def,activity),
				CommonUtils.getStringResource(R.string.lang_en,activity),
				CommonUtils.getStringResource(R.string.lang_ru,activity),
				CommonUtils.getStringResource(R.string.lang_de,activity),
				CommonUtils.getStringResource(R.string.lang_es,activity),
				CommonUtils.getStringResource(R.string.lang_fr,activity),
				CommonUtils.getStringResource(R.string.lang_pt,activity),
				CommonUtils.getStringResource(R.string.lang_ms,activity),
				CommonUtils.getStringResource(R.string.lang_in,activity),
				CommonUtils.getStringResource(R.string.lang_zh,activity)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_app_title).setIcon(R.drawable.ic_translate_black_24dp).setCancelable(true).setItems(langs,new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				dialog.cancel();
				switch(item){
					case 0: AppSettings.language = ""; break;
					case 1: AppSettings.language = "en"; break;
					case 2: AppSettings.language = "ru"; break;
					case 3: AppSettings.language = "de"; break;
					case 4: AppSettings.language = "es"; break;
					case 5: AppSettings.language = "fr"; break;
					case 6: AppSettings.language = "pt"; break;
					case 7: AppSettings.language = "ms"; break;
					case 8: AppSettings.language = "in"; break;
					case 9: AppSettings.language = "zh"; break;
				}
				// Unlike the single-choice dialogs here, this choice is persisted at once, before
				// the locale is switched.
				AppSettings.saveSettings(activity);
				Locale myLocale;

				if(AppSettings.language.equals("")) {

					// An empty code is resolved to the language of the system configuration taken
					// from Resources.getSystem().
					myLocale = new Locale(Resources.getSystem().getConfiguration().locale.getLanguage());

				}else{
					myLocale = new Locale(AppSettings.language);

				}
				// No menu is reopened after the locale is set; only Cancel returns to the main
				// menu.
				CommonUtils.setLocale(myLocale, activity);
			}
		}
        ).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				showMainMenu(activity);
			}
		});
		dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	public static void showToolsMenu(final MainActivity activity)
	{
		// Rows 0 to 3 are shared with the longer list below, and both arrays must keep the same
		// order.
		final String[] settings_tools_items = new String[]{
				CommonUtils.getStringResource(R.string.depth,activity) + " >",
				CommonUtils.getStringResource(R.string.str_model_name,activity) + " >",
				CommonUtils.getStringResource(R.string.str_tools_display,activity) + " >",
				CommonUtils.getStringResource(R.string.str_access_code,activity) + " >"
		};

        final String[] settings_tools_wifi_items = new String[]{
				CommonUtils.getStringResource(R.string.depth,activity) + " >",
				CommonUtils.getStringResource(R.string.str_model_name,activity) + " >",
				CommonUtils.getStringResource(R.string.str_tools_display,activity) + " >",
				CommonUtils.getStringResource(R.string.str_access_code,activity) + " >",
				CommonUtils.getStringResource(R.string.str_wifi_router_name,activity) + " >"
		};

		// The router row exists only for connectivity 5, so case 4 in onToolsMenuItemChosen is
		// reachable only then. Row order must match the cases there.
		final String[] toolsItems = (AppSettings.deviceConnectivity == 5) ? settings_tools_wifi_items : settings_tools_items;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_tools_title).setIcon(R.drawable.ic_tools_black_24dp).setCancelable(true).setItems(toolsItems, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
		    {
				// The current dialog is cancelled before dispatch, so the next dialog opens in its
				// place instead of on top of it.
				dialog.cancel();
				onToolsMenuItemChosen(activity, item);
		    }
		}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				showMainMenu(activity);
			}
		});
		dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	/**
	 * Cases follow the row order of the tools lists; case 4 opens the router options dialog.
	 */
	private static void onToolsMenuItemChosen(MainActivity activity, int item) {
        switch (item) {
        	//Глубина
			case 0:
				showDepthDialog(activity);
				break;
			case 1:
				showDeviceTypeDialog(activity);
				break;
			//Настройки экрана
			case 2:
				showDisplaySettingsDialog(activity);
				break;
			//Настройка подключения
			case 3:
				showSerialDialog(activity);
				break;
			case 4:
				showOptionsDialog(activity);
				break;
        }
    }
	/**
	 * Shared Cancel path: closes the dialog, persists AppSettings and returns to the main menu.
	 * showViewOptionsDialog uses it.
	 */
	private static void saveAndReturn(MainActivity activity, DialogInterface dialog, int id) {
		dialog.cancel();
		AppSettings.saveSettings(activity);
		showMainMenu(activity);
	}

	public static void showDeviceTypeDialog(final MainActivity activity)
	{
		// The row index equals AppSettings.deviceConnectivity (0 to 5), so the stored type is the
		// row shown as checked.
		String[] deviceTypes = {
				CommonUtils.getStringResource(R.string.str_device_usb, activity),
				CommonUtils.getStringResource(R.string.str_device_wifi, activity),
				CommonUtils.getStringResource(R.string.str_device_bluetooth, activity),
				CommonUtils.getStringResource(R.string.str_device_sensor, activity),
				CommonUtils.getStringResource(R.string.str_device_ff916, activity),
				CommonUtils.getStringResource(R.string.str_device_xa02, activity)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_model_name).setIcon(R.drawable.ic_tools_black_24dp).setCancelable(true).setSingleChoiceItems(deviceTypes, AppSettings.deviceConnectivity, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				onDeviceTypeChosen(activity, dialog, item);
			}
		}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				AppSettings.saveSettings(activity);
				showToolsMenu(activity);
			}
		});
		dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	/**
	 * Applies a chosen connection type. Types 0, 1 and 4 start a connection and then reopen the
	 * tools menu. Types 2, 3 and 5 open the Bluetooth picker and return early, so the tools menu
	 * is not shown again from here.
	 */
	private static void onDeviceTypeChosen(MainActivity activity, DialogInterface dialog, int item)
	{
		// Stored first, so that getCompatibleAppName in the toasts and getDeviceName in the
		// Bluetooth picker already see the new type. For example, choosing 1 stores connectivity
		// 1, which getCompatibleAppName maps to its default name.
		AppSettings.deviceConnectivity = item;
		dialog.cancel();
		if (item == 0)
		{
			// The existing connection is reset and stopped before the default one is started, in
			// that order.
			activity.resetConnection();
			activity.stopConnection();
			activity.startDefaultConnection();
		}
		else if (item == 1)
		{
			Toast.makeText(activity, CommonUtils.getStringResource(R.string.str_wifi_hint, activity) + " " + getCompatibleAppName(), Toast.LENGTH_SHORT).show();
			activity.startNetworkConnection();
		}
		else if (item == 2 || item == 3)
		{
			// Not persisted here; the Bluetooth picker saves the settings once a device is tapped.
			showBluetoothDevices(activity);
			return;
		}
		else if (item == 4)
		{
			Toast.makeText(activity, CommonUtils.getStringResource(R.string.str_ff916_hint, activity) + " " + getCompatibleAppName(), Toast.LENGTH_SHORT).show();
			activity.startFf916Connection();
		}
		else if (item == 5)
		{
			showBluetoothDevices(activity);
			return;
		}
		showToolsMenu(activity);
	}

	/** *********************************************************************************************
	 * Диалог настройки отрисовки сонарограммы
	 * **********************************************************************************************
	 */

	public static void showDepthDialog(final MainActivity activity)
	{
		// Edits the manual depth range. Both bars work in the unit chosen by lengthUnits: meters
		// when it is 0, feet otherwise. Both branches write the stored depths in meters.
		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.xff_gain_dialog , null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
		builder.setTitle(R.string.depth).setIcon(R.drawable.ic_format_vertical_valign_check_black_24dp).setCancelable(true).setView(view);

		SeekBar maxDepth = view.findViewById(R.id.sbDepth);
		final TextView maxDepthLabel = view.findViewById(R.id.tvDepthLabel);

		SeekBar upperDepth = view.findViewById(R.id.sbUpperDepth);
		final TextView upperDepthLabel = view.findViewById(R.id.tvUpperDepthLabel);

		final SwitchCompat swAutoSetting = view.findViewById(R.id.swAutoSetting);
		swAutoSetting.setChecked(AppSettings.depthAuto);

		// Meters path: the depth bar runs from 0 to depthLimit / 100, so a depthLimit of 3000
		// gives 0 to 30. The upper bar runs to the manual depth minus one, which keeps the upper
		// value below the manual depth.
		if(AppSettings.lengthUnits == 0) {
			maxDepthLabel.setText(CommonUtils.getStringResource(R.string.re_schedule_depth,activity) + " " + AppSettings.depthManualDepth);
			maxDepth.setMax(activity.depthLimit / 100);
			maxDepth.setProgress(AppSettings.depthManualDepth);

			upperDepthLabel.setText(CommonUtils.getStringResource(R.string.re_max_depth,activity) + " " + AppSettings.depthManualDepthUp);
			upperDepth.setMax(AppSettings.depthManualDepth - 1);
			upperDepth.setProgress(AppSettings.depthManualDepthUp);
		} else {
			// Feet path: the same values are converted with metersToFeet and cut to int.
			// depthLimit is divided by 100.0 here, so its fraction survives until the conversion.
			maxDepthLabel.setText(CommonUtils.getStringResource(R.string.re_schedule_depth,activity) + " " + (int)CommonUtils.metersToFeet(AppSettings.depthManualDepth));
			maxDepth.setMax((int)CommonUtils.metersToFeet(activity.depthLimit / 100.0));
			maxDepth.setProgress((int)CommonUtils.metersToFeet(AppSettings.depthManualDepth));
			upperDepthLabel.setText(CommonUtils.getStringResource(R.string.re_max_depth,activity) + " " + (int)CommonUtils.metersToFeet(AppSettings.depthManualDepthUp));
			upperDepth.setMax((int)CommonUtils.metersToFeet(AppSettings.depthManualDepth - 1));
			upperDepth.setProgress((int)CommonUtils.metersToFeet(AppSettings.depthManualDepthUp));
		}
		
		// With auto depth on, both bars are disabled but still show the stored manual values.
		maxDepth.setEnabled(!AppSettings.depthAuto);
		upperDepth.setEnabled(!AppSettings.depthAuto);

		swAutoSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					Log.d("myLog","ku");
					maxDepth.setEnabled(!isChecked);
					upperDepth.setEnabled(!isChecked);
					AppSettings.depthAuto = isChecked;
				}
		});

		maxDepth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Position 0 is ignored. On the meters path this keeps the manual depth at 1 or
				// more, so the upper bar's maximum, the manual depth minus one, stays at 0 or
				// above.
				if(progress > 0) {
                    maxDepthLabel.setText(CommonUtils.getStringResource(R.string.re_schedule_depth,activity) + " " + progress);

                    if(AppSettings.lengthUnits == 0) {
							AppSettings.depthManualDepth = progress;
						Log.d("myLog","stDepthManualDepth: " + AppSettings.depthManualDepth + " stDepthAuto1: " + AppSettings.depthAuto);
						// The upper depth is clamped before the upper bar's maximum shrinks. With
						// manual depth 10 and upper 9, moving the bar to 6 sets upper to 5, moves
						// the upper bar to 5 and caps it at 5.
						if(AppSettings.depthManualDepthUp > AppSettings.depthManualDepth - 1) {
							AppSettings.depthManualDepthUp = AppSettings.depthManualDepth - 1;
							upperDepth.setProgress(AppSettings.depthManualDepthUp);
						}
						upperDepth.setMax(AppSettings.depthManualDepth - 1);
					} else {
							// Feet are converted back to meters and cut to int before storing,
							// while the label above still shows the raw feet position.
							AppSettings.depthManualDepth = (int)CommonUtils.feetToMeters(progress);
						Log.d("myLog","stDepthManualDepth: " + AppSettings.depthManualDepth + " stDepthAuto1: " + AppSettings.depthAuto);
						if(AppSettings.depthManualDepthUp > AppSettings.depthManualDepth - 1) {
							AppSettings.depthManualDepthUp = AppSettings.depthManualDepth - 1;
							upperDepth.setProgress((int)CommonUtils.metersToFeet(AppSettings.depthManualDepthUp));
						}
						upperDepth.setMax((int)CommonUtils.metersToFeet(AppSettings.depthManualDepth - 1));
					}
				}
			}
		});

		upperDepth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// A new upper value is accepted only while it is below the manual depth in the
					// current unit. The label shows the bar position in either case.
					if(AppSettings.lengthUnits == 0) {
							if(progress < AppSettings.depthManualDepth) AppSettings.depthManualDepthUp = progress;
					} else {
							if(progress < (int)CommonUtils.metersToFeet(AppSettings.depthManualDepth)) AppSettings.depthManualDepthUp = (int)CommonUtils.feetToMeters(progress);
					}
					Log.d("myLog","stDepthManualDepthUpper: " + AppSettings.depthManualDepthUp);
					upperDepthLabel.setText(CommonUtils.getStringResource(R.string.re_max_depth,activity) + " " + progress);
				}

			});

		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				AppSettings.saveSettings(activity);
				showToolsMenu(activity);
			}
		});
        dialog = builder.create();
		dialog.show();
	}
	
	public static void showSourceMenu(final MainActivity activity)
	{

		// Row 0 requests the xff record list and row 1 the csv list; the choice only changes the
		// ext query parameter.
		final String[] settings_source_items = new String[]{
				CommonUtils.getStringResource(R.string.str_press_download_xff,activity) + " >",
				CommonUtils.getStringResource(R.string.str_history,activity) + " >"
		};


		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_xff_black_24dp).setTitle(R.string.str_app_title).setCancelable(true).setItems(settings_source_items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				dialog.cancel();
				final String ext = (item == 0) ? "xff" : "csv";
				// The request runs on a new thread because Android rejects network access on the
				// UI thread. The reply is handed over through the static syResponse.
				Thread thread = new Thread(new Runnable()
				{
					public void run()
					{
						Dialogs.syResponse = ConnectionUtils.httpGetText("https://sonar-app.example/inf.php?ext=" + ext);
						Log.d("myLog", "Net.getUrlHttpURLConnection: " + Dialogs.syResponse.length());

						// Toasts and dialogs must be created on the UI thread, so the content
						// check and showRecordsDialog are posted back with runOnUiThread.
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The reply must contain all of "lt=", "ln=" and "dp=" before it is
								// parsed as a record list; otherwise the failure toast is shown. An
								// exception while building the records dialog shows the failure
								// toast too.
								if (Dialogs.syResponse.contains("lt=") && Dialogs.syResponse.contains("ln=") && Dialogs.syResponse.contains("dp="))
								{
									try
									{
										Dialogs.showRecordsDialog(activity);
									} catch (Exception e)
									{
										Toast.makeText(activity, CommonUtils.getStringResource(R.string.download,activity) + " " + CommonUtils.getStringResource(R.string.key_failed,activity), Toast.LENGTH_LONG).show();
									}
								} else Toast.makeText(activity, CommonUtils.getStringResource(R.string.download,activity) + " " + CommonUtils.getStringResource(R.string.key_failed,activity), Toast.LENGTH_LONG).show();
							}
						});

					}
				});
				thread.start();
			}
		}
		).setNegativeButton(R.string.str_back, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	/** *********************************************************************************************
	 * Диалог для информации о записях
	 * **********************************************************************************************
	 */

	public static void showRecordsDialog(final MainActivity activity)
	{
		// Parses the cached syResponse with IniParser into named sections, one row per section. An
		// empty result shows the failure toast and opens no dialog.
		ArrayList<IniParser.Section> records = IniParser.parseSections(Dialogs.syResponse);
		if(records.size() == 0){
			Toast.makeText(activity, CommonUtils.getStringResource(R.string.download,activity) + " " + CommonUtils.getStringResource(R.string.key_failed,activity), Toast.LENGTH_LONG).show();
			return;
		}
		
		final ArrayAdapter<String> xffFilesAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
		for (IniParser.Section record : records)
		{
			Log.d("myLog", "record.Section: " + record.name);
			Log.d("myLog", "record.KeyAndValue: " + record.entries);
			String strDate = "";

			// The tm entry is read as whole seconds, and 0 leaves the time blank. A non-numeric
			// value throws NumberFormatException out of this method, which both callers in this
			// class catch.
			if (record.entries.containsKey("tm"))
			{
				String strSeconds = (String) record.entries.get("tm");
				if (strSeconds != null)
				{
					int iSeconds = Integer.parseInt(strSeconds);
					if (iSeconds != 0)
					{
						strDate = CommonUtils.formatTimestamp(iSeconds, "yyyy-MM-dd HH:mm:ss");
					}
				}
			}
			// Each row is built as label, ": ", value and "\r\n" for every line, and the click
			// handlers below find values by these labels. The layout and the two-character ": "
			// separator must therefore stay in step with that parsing. A missing key is
			// concatenated as the text null.
			String rowText = CommonUtils.getStringResource(R.string.file,activity) + ": " + record.name + "\r\n" +
					CommonUtils.getStringResource(R.string.lat,activity) + ": " + record.entries.get("lt") + "\r\n" +
					CommonUtils.getStringResource(R.string.lng,activity) + ": " + record.entries.get("ln") + "\r\n" +
					CommonUtils.getStringResource(R.string.depth,activity) + ": " + record.entries.get("dp") + "\r\n" +
					CommonUtils.getStringResource(R.string.temperature,activity) + ": " + record.entries.get("tp") + "\r\n" +
					CommonUtils.getStringResource(R.string.size,activity) + ": " + record.entries.get("sz") + "\r\n" +
					CommonUtils.getStringResource(R.string.time,activity) + ": " + strDate + "\r\n";
			xffFilesAdapter.add(rowText);
		}

		if (xffFilesAdapter.getCount() == 0){
			Toast.makeText(activity, CommonUtils.getStringResource(R.string.download,activity) + " " + CommonUtils.getStringResource(R.string.key_failed,activity), Toast.LENGTH_LONG).show();
			return;
		}

		if (Dialogs.demoShownForSharedRecords == false)
		{
			Toast.makeText(activity, R.string.dr_demo, Toast.LENGTH_LONG).show();
			Dialogs.demoShownForSharedRecords = true;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.dr_play_track).setIcon(R.drawable.ic_xff_black_24dp);
		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.xff_file_list_dialog, null);

		builder.setView(view);

		final ListView listViewXffFiles = view.findViewById(R.id.listViewPlayFiles);
		listViewXffFiles.setAdapter(xffFilesAdapter);

		listViewXffFiles.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position is cut out of the row text. In a row containing "Lat: 55.5\r\nLng:
				// 37.25\r\n", the latitude runs from just past the lat label and its ": " up to
				// the lng label. trim then drops the line break, giving 55.5.
				String row = (String) ((TextView)view).getText();
				int latStart = row.indexOf(CommonUtils.getStringResource(R.string.lat, activity));
				int lngStart = row.indexOf(CommonUtils.getStringResource(R.string.lng, activity));
				int depthStart = row.indexOf(CommonUtils.getStringResource(R.string.depth, activity));
				double fileLat, fileLon;
				try
				{
					fileLat = Double.parseDouble(row.substring(latStart + CommonUtils.getStringResource(R.string.lat, activity).length() + 2, lngStart).trim());
					fileLon = Double.parseDouble(row.substring(lngStart + CommonUtils.getStringResource(R.string.lng, activity).length() + 2, depthStart).trim());
				} catch (NumberFormatException e)
				{
					// A record without a position shows "null" there and has no place on the map.
					return;
				}
				Log.d("myLog", "Click download file: Lat=" + fileLat + " Lon:" + fileLon);
				LatLng newLoc = new LatLng(fileLat, fileLon);
				// The map is recentred only if the record lies off screen, and then the position
				// marker is moved to it.
				activity.centerMapIfOffscreen(newLoc);
				activity.updatePositionMarker(newLoc);
			}
		});

		listViewXffFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// At this point the static dialog is the record list, so the list closes before
				// the confirmation opens.
				dialog.cancel();

				String row = (String) ((TextView) view).getText();
				int fileStart = row.indexOf(CommonUtils.getStringResource(R.string.file, activity));
				int latStart = row.indexOf(CommonUtils.getStringResource(R.string.lat, activity));
				// The file name is the text between the file label plus its ": " and the lat
				// label, trimmed of the line break.
				selectedFile = row.substring(fileStart + CommonUtils.getStringResource(R.string.file, activity).length() + 2, latStart).trim();
				showDownloadConfirm(activity);

				return true;
			}
		});

		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				showMainMenu(activity);
			}
		});
        dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	/**
	 * Asks before downloading selectedFile. Both buttons reopen the record list from the cached
	 * syResponse, and any exception raised while doing so is swallowed.
	 */
	public static void showDownloadConfirm(final MainActivity activity)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(CommonUtils.getStringResource(R.string.download,activity)).setIcon(R.drawable.ic_xff_black_24dp).setMessage(CommonUtils.getStringResource(R.string.download,activity) + " " + selectedFile + " ?").setCancelable(true).setPositiveButton(CommonUtils.getStringResource(R.string.download,activity), new DialogInterface.OnClickListener()
		{
				@Override
				public void onClick(DialogInterface dialog1, int which)
				{
                    dialog1.cancel();
					Log.d("myLog", "Click Downloade file: " + selectedFile);
					Thread thread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// The && short-circuits, so a name that is not a plain file name is
							// never requested and is reported as a failure.
							final boolean ok = isPlainFileName(selectedFile) && ConnectionUtils.downloadFile("https://sonar-app.example/share_files/" + selectedFile, selectedFile, activity);
							Log.d("myLog", "Net.downloadFileHttpURLConnection " + ok);
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(activity, CommonUtils.getStringResource(R.string.download,activity) + " " + ((ok) ? CommonUtils.getStringResource(R.string.str_ok,activity) : CommonUtils.getStringResource(R.string.key_failed,activity)), Toast.LENGTH_LONG).show();
								}
							});
						}
					});
					thread.start();

					// The list is rebuilt right after the thread starts, without waiting for the
					// download; the result toast arrives later on the UI thread.
					try
					{
						showRecordsDialog(activity);
					} catch (Exception e)
					{

					}
				}

		}).setNegativeButton(CommonUtils.getStringResource(R.string.str_back,activity), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				try
				{
					showRecordsDialog(activity);
				} catch (Exception e)
				{

				}
			}
		});
		dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	/**
	 * Accepts only a single path component. Null, empty, "." and ".." are refused, and
	 * File.getName must return the whole name: "b.xff" passes, while "a/b.xff" yields getName
	 * "b.xff" and fails.
	 */
	private static boolean isPlainFileName(String name)
	{
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	private static void showShareResult(MainActivity activity, boolean success)
	{
		Toast.makeText(activity, success ? R.string.str_ok : R.string.key_failed, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Blocking upload of selectedFile. onFileActionChosen runs it on its own thread, and the
	 * result is posted back to the UI thread for the toast.
	 */
	private static void uploadFile(final MainActivity activity)
	{

        boolean success = ConnectionUtils.uploadFile("https://sonar-app.example/upload.php", selectedFile, activity);
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showShareResult(activity, success);
			}
		});
	}

	public static void showCsvFiles(final MainActivity activity)
	{
		// Lists the app's internal files directory and keeps the names containing ".csv". Tapping
		// a row toggles that track on the map, and a long press opens the file actions.
		File drDir = activity.getFilesDir();
		Log.d("myLog", "getFilesDir " + (drDir != null) + "");

		if (drDir == null)
		{
			return;
		}

		String[] drFiles1 = drDir.list();
		// File.list returns null when the directory cannot be listed, which is treated the same as
		// an empty history.
		if (drFiles1 == null){
			Toast.makeText(activity, R.string.no_history, Toast.LENGTH_SHORT).show();
			return;
		}
		// Names are sorted in descending string order, so names that start with a zero-padded
		// year, month, day and time stamp appear newest first.
		Arrays.sort(drFiles1, Collections.reverseOrder());
		// The multichoice row layout produces CheckedTextView rows, which both listeners below
		// cast to.
		ArrayAdapter<String> drTrackFiles = new ArrayAdapter<>(activity, android.R.layout.select_dialog_multichoice);
		for (String temp : drFiles1)
			if (temp.contains(".csv")) drTrackFiles.add(temp);

		if (drTrackFiles.getCount() == 0) {
            Toast.makeText(activity, R.string.no_history, Toast.LENGTH_SHORT).show();
            return;
        }

		if (Dialogs.demoShownForTracks == false)
        {
            Toast.makeText(activity, R.string.dr_demo, Toast.LENGTH_LONG).show();
            Dialogs.demoShownForTracks = true;
        }
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_history).setIcon(R.drawable.ic_map_black_24dp);
		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.xff_file_list_dialog, null);

		builder.setView(view);

		final ListView listView = view.findViewById(R.id.listViewPlayFiles);
		listView.setAdapter(drTrackFiles);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Each row starts checked when its name is a key in activity.polygonCache.
        for (int i = 0; i < drTrackFiles.getCount(); i++)
            listView.setItemChecked(i, activity.polygonCache.containsKey(drTrackFiles.getItem(i)));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				CheckedTextView ctv = (CheckedTextView)view;
				String trackName = (String) ctv.getText();
				// In multiple-choice mode the ListView flips the row's check state before calling
				// this listener, so isChecked is already the new state: checked loads the track
				// and unchecked removes it. A failed load unchecks the row again and shows a
				// toast.
				if(ctv.isChecked()){
					if(!activity.loadTrack(trackName)) {
						listView.setItemChecked(position, false);
						Toast.makeText(activity, R.string.spb_ts, Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					activity.removeTrack(trackName);
				}
				Log.d("myLog", "Click on HistoryFile: " + trackName + " check:" + ctv.isChecked());
			}
	

		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
				// Closes the track list, which is the current static dialog, before the file
				// actions open.
				dialog.cancel();

				CheckedTextView ctv = (CheckedTextView)view;
				selectedFile = ctv.getText().toString();
				showFileActionsDialog(activity);

                Log.d("myLog", "Click on Long ");

				return true;
			}
		});

		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				showMainMenu(activity);
			}

		});

		dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	/**
	 * Deletes selectedFile from internal storage and reopens the list that matches its extension,
	 * or the main menu for any other name.
	 */
	private static void deleteFile(MainActivity activity, DialogInterface dialog, int which)
	{
		dialog.cancel();
		CommonUtils.deleteInternalFile(selectedFile, activity);
		Log.d("myLog", "Delete file: " + selectedFile);
		if (selectedFile.contains(".xff"))
			showXffFiles(activity);
			else if (selectedFile.contains(".csv")) showCsvFiles(activity);
				else showMainMenu(activity);
	}

	/**
	 * Renames selectedFile to the typed text as entered and shows a toast when File.renameTo
	 * returns false. The list to reopen is chosen from the old name, so renaming "a.xff" to
	 * "b.csv" returns to the xff list, and a name with neither extension reopens nothing.
	 */
	private static void renameFile(EditText et, final MainActivity activity, DialogInterface dialog, int which)
	{
		dialog.cancel();
		String str = et.getText().toString();
		if(!CommonUtils.getInternalFile(selectedFile, activity).renameTo(CommonUtils.getInternalFile(str, activity)))
			Toast.makeText(activity, R.string.str_file_nrus, Toast.LENGTH_SHORT).show();
		if (selectedFile.contains(".xff"))
			showXffFiles(activity);
			else if (selectedFile.contains(".csv")) showCsvFiles(activity);
	}

	/** *********************************************************************************************
	 *   Диалог для переименования файла
	 * **********************************************************************************************
	 */
	public static void showRenameDialog(final MainActivity activity)
	{
		// The dialog's only view is a plain EditText prefilled with the current name.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_rename_file).setIcon(R.drawable.ic_file_black_24dp).setCancelable(true);
		final EditText et = new EditText(activity);
		et.setText(selectedFile);
		builder.setView(et);

		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				renameFile(et, activity, dialog, which);
			}

		});

		builder.setNegativeButton(R.string.str_back, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				if (selectedFile.contains(".xff"))
					showXffFiles(activity);
					else if (selectedFile.contains(".csv")) showCsvFiles(activity);
			}
		});

        dialog = builder.create();
		dialog.show();
	}

	/** *********************************************************************************************
	 * Диалог управлением файлами
	 * **********************************************************************************************
	 */
	public static void showFileActionsDialog(final MainActivity activity)
	{
		// Row order must match the cases in onFileActionChosen: rename, share, upload, delete.
		String[] settings_file_actions =
		{
			CommonUtils.getStringResource(R.string.str_rename_file,activity),
			CommonUtils.getStringResource(R.string.menu_share,activity),
			CommonUtils.getStringResource(R.string.str_upload_file,activity),
			CommonUtils.getStringResource(R.string.str_delete_file,activity)
		};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.file).setIcon(R.drawable.ic_file_black_24dp).setCancelable(true).setItems(settings_file_actions, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
                onFileActionChosen(activity, dialog, item);
            }
		}).setNegativeButton(R.string.str_back, new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int id)
			{
                // Back returns to the list that matches the extension in selectedFile.
                refreshFileList(activity, dialog, id);
            }
		});

		dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	private static void onFileActionChosen(MainActivity activity, DialogInterface dialog, int which) {
		dialog.cancel();
		switch (which) {
			case 0:
				showRenameDialog(activity);
				break;
			case 1:
				CommonUtils.shareFile(selectedFile, activity);
				break;
			case 2:
				// Uploading blocks on the network, so it runs on a new thread and reports through
				// runOnUiThread.
				new Thread(() -> uploadFile(activity)).start();
				break;
			case 3:
				showDeleteConfirm(activity);
				break;
		}
	}

	public static void showDeleteConfirm(final MainActivity activity)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(CommonUtils.getStringResource(R.string.key_deleting,activity)).setIcon(R.drawable.ic_file_black_24dp).setMessage(CommonUtils.getStringResource(R.string.str_delete_file,activity) + " " + selectedFile + " ?").setCancelable(true)
				.setPositiveButton(CommonUtils.getStringResource(R.string.key_delete,activity), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
	                    deleteFile(activity, dialog, which);
	                }

		}).setNegativeButton(CommonUtils.getStringResource(R.string.str_back,activity), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				if (selectedFile.contains(".xff"))
					showXffFiles(activity);
					else if (selectedFile.contains(".csv")) showCsvFiles(activity);
						else showMainMenu(activity);
            }

		});
		dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	private static void refreshFileList(MainActivity activity, DialogInterface dialog, int id) {
		dialog.cancel();
		if (selectedFile.contains(".xff")) {
			showXffFiles(activity);
		} else if (selectedFile.contains(".csv")) {
			showCsvFiles(activity);
		}
	}

	public static void showDemoFilesDialog(final MainActivity activity)
	{
		// Row order must match the cases in onDemoFileChosen, and each name is also the asset that
		// is copied and played.
		String[] demoFiles = {"CalreLia Demo.xff", "Wireless Sonar Sensor Demo.xff", "Erchang XA02 Demo.xff",
				"Lucky FF916 Demo.xff"};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_press_download_xff).setCancelable(true).setIcon(R.drawable.ic_file_black_24dp).setItems(demoFiles, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				dialog.cancel();
				onDemoFileChosen(activity, item);
			}
		}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				showMainMenu(activity);
			}
		});

		dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	/**
	 * Copies the chosen demo asset into internal storage and starts playback only if the copy
	 * succeeded; otherwise a toast is shown.
	 */
	private static void onDemoFileChosen(MainActivity activity, int item)
	{
		switch (item)
		{
			case 0:
				// Row 0 also copies two csv tracks, so they appear in the history list; the
				// results of these two copies are not checked.
				CommonUtils.copyAssetToInternal("2018_07_12_10_39_12.csv", activity);
				CommonUtils.copyAssetToInternal("2018_07_12_14_11_24.csv", activity);
				// Set before the copy because startPlayback reads drFileName1.
				drFileName1 = "CalreLia Demo.xff";
				if (CommonUtils.copyAssetToInternal("CalreLia Demo.xff", activity))
				{
					Log.d("myLog", "Click Start Demo Play: " + drFileName1 + " length:" + CommonUtils.getInternalFile(drFileName1, activity).length());
					activity.startPlayback();
				}
				else Toast.makeText(activity, R.string.str_demo_copy_failed, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				drFileName1 = "Wireless Sonar Sensor Demo.xff";
				if (CommonUtils.copyAssetToInternal("Wireless Sonar Sensor Demo.xff", activity))
				{
					Log.d("myLog", "Click Start Demo Play: " + drFileName1 + " length: " + CommonUtils.getInternalFile(drFileName1, activity).length());
					activity.startPlayback();
				}
				else Toast.makeText(activity, R.string.str_demo_copy_failed, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				drFileName1 = "Erchang XA02 Demo.xff";
				if (CommonUtils.copyAssetToInternal("Erchang XA02 Demo.xff", activity))
				{
					Log.d("myLog", "Click Start Demo Play: " + drFileName1 + " length: " + CommonUtils.getInternalFile(drFileName1, activity).length());
					activity.startPlayback();
				}
				else Toast.makeText(activity, R.string.str_demo_copy_failed, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				drFileName1 = "Lucky FF916 Demo.xff";
				if (CommonUtils.copyAssetToInternal("Lucky FF916 Demo.xff", activity))
				{
					Log.d("myLog", "Click Start Demo Play: " + drFileName1 + " length: " + CommonUtils.getInternalFile(drFileName1, activity).length());
					activity.startPlayback();
				}
				else Toast.makeText(activity, R.string.str_demo_copy_failed, Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/** *********************************************************************************************
	 * Диалог для выбора записи для playback чтения списка файлов из внутренней памяти
	 * **********************************************************************************************
	 */
	public static void showXffFiles(final MainActivity activity)
	{
		// Lists internal files containing ".xff", newest name first as in showCsvFiles. A tap
		// plays the file and a long press opens the file actions.
		File drDir = activity.getFilesDir();
		Log.d("myLog", "getFilesDir " + (drDir != null));
		
		if (drDir == null) return;
		
		String[] drFiles1 = drDir.list();
		if(drFiles1 == null) {

            Toast.makeText(activity, R.string.no_records, Toast.LENGTH_SHORT).show();
            return;
		}

		Arrays.sort(drFiles1, Collections.reverseOrder());
		// simple_list_item_1 rows are plain TextViews, which the listeners cast to when reading
		// the tapped name.
		ArrayAdapter<String> xffFilesAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);

		for (String temp : drFiles1) if (temp.contains(".xff")) xffFilesAdapter.add(temp);
		if(xffFilesAdapter.getCount() == 0) {

            Toast.makeText(activity, R.string.no_records, Toast.LENGTH_SHORT).show();
            return;
        }
		
		if(demoShownForRecordings == false)
		{
			Toast.makeText(activity, R.string.dr_demo, Toast.LENGTH_LONG).show();
			demoShownForRecordings = true;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_press_download_xff).setIcon(R.drawable.ic_file_black_24dp);

		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.xff_file_list_dialog, null);
		builder.setView(view);

		final ListView listView = view.findViewById(R.id.listViewPlayFiles);
		listView.setAdapter(xffFilesAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The list closes and the tapped name becomes drFileName1 before playback starts,
				// since startPlayback reads that field.
				dialog.cancel();
				drFileName1 = (String) ((TextView) view).getText();
				Log.d("myLog", "Click Start Play: " + drFileName1 + " length:" + CommonUtils.getInternalFile(drFileName1, activity).length());
				activity.startPlayback();
			}
	

		});
		
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				dialog.cancel();
				selectedFile = (String) ((TextView) view).getText();
				showFileActionsDialog(activity);

				return true;
			}
		});

        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				showViewModeDialog(activity);
			}
		});

		dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	/** *********************************************************************************************
	 *   Диалог предпочтений настроек
	 * **********************************************************************************************
	 */
	public static void showOrientationDialog(final MainActivity activity)
	{
		String[] orientations = new String[]
		{
			CommonUtils.getStringResource(R.string.str_orientation_horizontal, activity),
			CommonUtils.getStringResource(R.string.str_orientation_vertical, activity)
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The row index is stored as AppSettings.orientation: 0 horizontal, 1 vertical.
		builder.setTitle(CommonUtils.getStringResource(R.string.str_settings_prfs,activity)).setIcon(R.drawable.ic_cellphone_screenshot_black_24dp).setCancelable(true).setSingleChoiceItems(orientations, AppSettings.orientation, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				AppSettings.orientation = item;
				dialog.cancel();
				showSettingsMenu(activity);
			}
		}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				AppSettings.saveSettings(activity);
				showSettingsMenu(activity);
			}
		});

		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Two-row settings submenu; row order matches the cases in onSettingsChosen.
	 */
	private static void showSettingsMenu(final MainActivity activity)
	{
		String[] settings_items = {
				CommonUtils.getStringResource(R.string.str_units_title,activity) + " >",
				CommonUtils.getStringResource(R.string.str_settings_prfs,activity) + " >"
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_settings).setIcon(R.drawable.ic_tune_black_24dp).setCancelable(true).setItems(settings_items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				dialog.cancel();
				onSettingsChosen(activity, item);
			}
		}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				showMainMenu(activity);
			}
		});

        dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	private static void onSettingsChosen(MainActivity activity, int item) {
        switch (item) {
            case 0:
                showMeasureModeDialog(activity);
                break;
			case 1:
                showOrientationDialog(activity);
                break;
        }
    }

	/**
	 * Picks the name shown in the hint toasts of onDeviceTypeChosen from deviceConnectivity. Types
	 * 3, 4 and 5 each have their own name, and every other value, 0 to 2 included, gets the
	 * default.
	 */
	public static String getCompatibleAppName()
	{
		int connectivity = AppSettings.deviceConnectivity;
		if (connectivity == 3) return "Fish Helper";
		if (connectivity == 4) return "FF916";
		if (connectivity == 5) return "Fish Rada";
		return "CalreLia";
	}

	/**
	 * Same mapping shape as getCompatibleAppName, with different names. Its result fills the
	 * device parameter of the main-menu row 11 query and the Bluetooth connect toast.
	 */
	public static String getDeviceName()
	{
		int connectivity = AppSettings.deviceConnectivity;
		if (connectivity == 3) return "Wireless Sonar Sensor";
		if (connectivity == 4) return "FF916";
		if (connectivity == 5) return "Erchang XA02";
		return "CalreLia";
	}

	/**
	 * Edits the fish and depth alarms. The alarm bar runs from 0 to depthLimit / 100 with no unit
	 * conversion, and it starts enabled only when the depth alarm is on.
	 */
	public static void showCalibrationDialog(final MainActivity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_levels_title).setIcon(R.drawable.ic_alarm_black_24dp);
		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.xff_levels_dialog, null);
		builder.setView(view);

		SwitchCompat swFishAlarm = view.findViewById(R.id.swFishAlarm);
		SwitchCompat swDepthAlarm = view.findViewById(R.id.swDepthAlarm);
		final SeekBar depthAlarmBar = view.findViewById(R.id.sbDepthAlarm);
		final TextView depthAlarmLabel = view.findViewById(R.id.tvDepthAlarmLabel);

		swFishAlarm.setChecked(AppSettings.fishWarning);
		swDepthAlarm.setChecked(AppSettings.depthWarning);
		// The label shows the bare number. Moving the bar rewrites both the setting and the label.
		depthAlarmLabel.setText(String.valueOf(AppSettings.depthWarningDepth));
		depthAlarmBar.setMax(activity.depthLimit / 100);
		depthAlarmBar.setProgress(AppSettings.depthWarningDepth);
		depthAlarmBar.setEnabled(AppSettings.depthWarning);

		swFishAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				AppSettings.fishWarning = isChecked;
			}
		});

		swDepthAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				AppSettings.depthWarning = isChecked;
				depthAlarmBar.setEnabled(isChecked);
			}
		});

		depthAlarmBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				AppSettings.depthWarningDepth = progress;
				depthAlarmLabel.setText("" + AppSettings.depthWarningDepth);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				AppSettings.saveSettings(activity);
				showMainMenu(activity);
			}
		});
		dialog = builder.create();
		dialog.show();
	}

	public static void showOptionsDialog(final MainActivity activity)
	{
		LayoutInflater li = LayoutInflater.from(activity);
        View view = li.inflate(R.layout.xff_options_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.str_wifi_router_name).setIcon(R.drawable.ic_router_black_24dp).setCancelable(true).setView(view);

        SwitchCompat swLightFish = view.findViewById(R.id.swLightFish);
        SwitchCompat swLightNight = view.findViewById(R.id.swLightNight);

        swLightFish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Log.d("myLog", "swLightFish: " + isChecked);
			}
		});

        swLightNight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Log.d("myLog", "swLightNight: " + isChecked);
			}
		});

        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                showToolsMenu(activity);
            }
		});
        dialog = builder.create();
        dialog.show();
	}

	/** *********************************************************************************************
	 * Диалог режима вывода информации на экран
	 * **********************************************************************************************
	 */
	public static void showDisplaySettingsDialog(final MainActivity activity)
	{
		// Minimum fish width uses an offset of 2: bar positions 0 to 8 store 2 to 10, so position
		// 3 stores 5. The noise filter bar stores its position 0 to 100 directly, and 0 is
		// labelled as off.
		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.xff_gaindisplay_dialog , null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(R.string.str_tools_display).setIcon(R.drawable.ic_display_black_24dp).setCancelable(true).setView(view);

		SeekBar barMinFishWidth = view.findViewById(R.id.sbMinFishWidth);
		final TextView labelMinFishWidth = view.findViewById(R.id.tvMinFishWidthLabel);

		SeekBar barNoiseFilter = view.findViewById(R.id.sbNoiseFilter);
		final TextView labelNoiseFilter = view.findViewById(R.id.tvNoiseFilterLabel);

		labelMinFishWidth.setText(CommonUtils.getStringResource(R.string.str_set_min_fishwidth,activity) + " " + AppSettings.minFishWidth);
		barMinFishWidth.setMax(8);
		barMinFishWidth.setProgress(AppSettings.minFishWidth - 2);

		labelNoiseFilter.setText(CommonUtils.getStringResource(R.string.str_sonar_filter,activity) + " " + ((AppSettings.noiseFilter == 0) ? CommonUtils.getStringResource(R.string.str_off,activity) : AppSettings.noiseFilter));
		barNoiseFilter.setMax(100);
		barNoiseFilter.setProgress(AppSettings.noiseFilter);

		barMinFishWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Adding 2 undoes the offset subtracted when the bar was filled in.
				AppSettings.minFishWidth = progress + 2;
				Log.d("myLog", "stMinFishWidth: " + AppSettings.minFishWidth);
				labelMinFishWidth.setText(CommonUtils.getStringResource(R.string.str_set_min_fishwidth,activity) + " " + AppSettings.minFishWidth);
			}
		});

		barNoiseFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				AppSettings.noiseFilter = progress;
				Log.d("myLog", "NoiseFilter: " + AppSettings.noiseFilter);
				labelNoiseFilter.setText(CommonUtils.getStringResource(R.string.str_sonar_filter,activity) + " " + ((AppSettings.noiseFilter == 0) ? CommonUtils.getStringResource(R.string.str_off,activity) : AppSettings.noiseFilter));
			}
		});

		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				AppSettings.saveSettings(activity);
				showToolsMenu(activity);
			}
		});
        dialog = builder.create();
		dialog.show();
	}

	/**
	 * Gives the list of the current static dialog one-pixel gray dividers. getListView returns
	 * null for dialogs without a built-in list, and those are left untouched.
	 */
	public static void applyDividers()
	{
		ListView listView = dialog.getListView();
		if (listView == null)
		{
			return;
		}
		listView.setDivider(new ColorDrawable(Color.GRAY));
		listView.setDividerHeight(1);
	}

	/**
	 * Groups the display toggles. Flasher mode overrides the map controls: while it is on, the
	 * maps switch, depth maps, the detail bar and its label, and the clear button are disabled.
	 */
	public static void showViewOptionsDialog(final MainActivity activity)
	{
		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.xff_view_options_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_view_title).setIcon(R.drawable.ic_border_color_black_24dp).setView(view);

		SwitchCompat swDepthValue = view.findViewById(R.id.swDepthValue);
		swDepthValue.setChecked(AppSettings.verticalIndicator);
		swDepthValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				AppSettings.verticalIndicator = isChecked;
			}
		});

		SwitchCompat swFishBadges = view.findViewById(R.id.swFishBadges);
		swFishBadges.setChecked(AppSettings.fishBadges);
		swFishBadges.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				AppSettings.fishBadges = isChecked;
			}
		});

		final SeekBar depthMapsDetail = view.findViewById(R.id.sbDepthMapsDetail);
		final TextView depthMapsDetailLabel = view.findViewById(R.id.tvDepthMapsDetailLabel);

		final SwitchCompat depthMaps = view.findViewById(R.id.swDepthMaps);

		final SwitchCompat maps = view.findViewById(R.id.swMaps);
		final Button clearMaps = view.findViewById(R.id.bnClearMaps);

		final SwitchCompat flasher = view.findViewById(R.id.swFlasher);
		flasher.setChecked(AppSettings.flasher);

		depthMaps.setChecked(AppSettings.depthMaps);
		depthMaps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				AppSettings.depthMaps = isChecked;
				depthMapsDetail.setEnabled(isChecked);
			}
		});
		// Detail uses an offset of 1. Positions 0 to 9 store 1 to 10, and the label shows ten
		// times that value as a percentage, so position 4 stores 5 and reads 50%.
		depthMapsDetail.setMax(9);
		depthMapsDetail.setProgress(AppSettings.depthMapsDetail - 1);

		depthMapsDetailLabel.setText(CommonUtils.getStringResource(R.string.str_map_detail,activity) + " " + (AppSettings.depthMapsDetail * 10) + "%");
		depthMapsDetail.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				AppSettings.depthMapsDetail = progress + 1;
				Log.d("myLog", "stDepthMapsDetail: " + AppSettings.depthMapsDetail);
				depthMapsDetailLabel.setText(CommonUtils.getStringResource(R.string.str_map_detail,activity) + " " + (AppSettings.depthMapsDetail * 10) + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		});

		maps.setChecked(AppSettings.maps);
		maps.setEnabled(!AppSettings.flasher);
		// Initial enabled states: depth maps and the clear button need maps on, the detail bar and
		// its label also need depth maps on, and all of them need flasher off.
		depthMaps.setEnabled(AppSettings.maps && !AppSettings.flasher);
		depthMapsDetail.setEnabled(AppSettings.maps && AppSettings.depthMaps && !AppSettings.flasher);
		clearMaps.setEnabled(AppSettings.maps && !AppSettings.flasher);
		depthMapsDetailLabel.setEnabled(AppSettings.maps && AppSettings.depthMaps && !AppSettings.flasher);
		maps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Flasher is not rechecked here because this switch is disabled while flasher is
				// on. Turning maps on shows the playback panel and opens the map. Turning them off
				// hides the panel, waits 200 ms on the UI thread and closes the map.
				AppSettings.maps = isChecked;
				depthMaps.setEnabled(isChecked);
				depthMapsDetail.setEnabled(AppSettings.maps && AppSettings.depthMaps);
				clearMaps.setEnabled(AppSettings.maps);
				if(AppSettings.maps) {
					activity.playbackPanel.setVisibility(View.VISIBLE);
					activity.openGoogleMap();
					Toast.makeText(activity, R.string.map_access, Toast.LENGTH_LONG).show();
				}
				else
				{
					activity.playbackPanel.setVisibility(View.GONE);
					CommonUtils.sleepQuietly(200);
					activity.closeGoogleMap();
				}
			}
		});
		flasher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Every dependent control is re-derived from both flags. The map is opened only
				// when maps are on and flasher is off; in every other case the panel is hidden and
				// closeGoogleMap is called.
				AppSettings.flasher = isChecked;
				Log.d("myLog", "Setting.stFlasher: " + (AppSettings.flasher ? "true" : "false"));
				depthMaps.setEnabled(AppSettings.maps && !AppSettings.flasher);
				depthMapsDetail.setEnabled(AppSettings.maps && AppSettings.depthMaps && !AppSettings.flasher);
				clearMaps.setEnabled(AppSettings.maps && !AppSettings.flasher);
				maps.setEnabled(!AppSettings.flasher);
				depthMapsDetailLabel.setEnabled(AppSettings.maps && AppSettings.depthMaps && !AppSettings.flasher);
				if (AppSettings.maps && !AppSettings.flasher) {
					activity.playbackPanel.setVisibility(View.VISIBLE);
					activity.openGoogleMap();
					Toast.makeText(activity, R.string.map_access, Toast.LENGTH_LONG).show();
				}
				else
				{
					activity.playbackPanel.setVisibility(View.GONE);
					CommonUtils.sleepQuietly(200);
					activity.closeGoogleMap();
				}
			}
		});

        builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				saveAndReturn(activity, dialog, id);
			}
		});
        dialog = builder.create();
		dialog.show();
	}

	public static void showPlaySpeedDialog(final MainActivity activity)
	{
		// The row index is stored as AppSettings.playBackSpeed: 0 is 1x, 1 is 2x and 2 is 4x.
		final String[] playSpeeds = new String[]{"1x", "2x", "4x"};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_play_speed).setIcon(R.drawable.ic_map_search_black_24dp).setCancelable(true).setSingleChoiceItems(playSpeeds, AppSettings.playBackSpeed, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				AppSettings.playBackSpeed = item;
				dialog.cancel();
                showViewModeDialog(activity);
			}
		}).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				refreshMenu(activity, dialog, id);
			}
		});

        dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	/**
	 * Cancel path of the speed dialog: closes it, persists AppSettings and returns to the view
	 * mode dialog.
	 */
	private static void refreshMenu(MainActivity activity, DialogInterface dialog, int which) {
		dialog.cancel();
		AppSettings.saveSettings(activity);
		showViewModeDialog(activity);
	}


	public static void showAboutDialog(final MainActivity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_app_info).setIcon(R.drawable.ic_xff_about_black_24dp).setCancelable(true);
		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.appversion, null);

		builder.setView(view);
		
		final TextView tv = view.findViewById(R.id.appversion);
		tv.setText("3.5");

		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				showMainMenu(activity);
			}
		});

        dialog = builder.create();
		dialog.show();
	}

	/** *********************************************************************************************
	 * Диалог выбора bluetooth устройства
	 * **********************************************************************************************
	 */
	public static void showBluetoothDevices(final MainActivity activity)
	{
		// Lets the user pick a paired Bluetooth device. Without an adapter a toast is shown. With
		// Bluetooth off, the activity is asked to prompt for it and this method returns, so the
		// list has to be opened again afterwards.
		BluetoothAdapter mBtAdapter = CommonUtils.getBluetoothAdapter(activity);
		if (mBtAdapter == null)
		{
			Toast.makeText(activity, R.string.drmsg_bluetooth_not_present, Toast.LENGTH_LONG).show();
			return;
		}
		if (!mBtAdapter.isEnabled())
		{
            activity.promptEnableBluetooth();
            return;
		}

		// Only bonded devices are listed; this method starts no discovery.
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

		if (pairedDevices.size() == 0) {
			Toast.makeText(activity, R.string.drmsg_no_devices, Toast.LENGTH_LONG).show();
			return;
		}

		ArrayAdapter<String> bluetoothDevicesAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
		// Each row is the device name and address separated by "\r\n", and the click handler
		// splits on that separator.
		for (BluetoothDevice bt : pairedDevices) bluetoothDevicesAdapter.add(bt.getName() + "\r\n" + bt.getAddress());
		
		if (bluetoothDevicesAdapter.getCount() == 0) {
            Toast.makeText(activity, R.string.drmsg_no_devices, Toast.LENGTH_LONG).show();
            return;
        }

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.connect_to_hc).setIcon(R.drawable.ic_notification_bluetooth_black_24dp);
		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.xff_file_list_dialog, null);
		builder.setView(view);

		final ListView listViewBluetoothDevices = view.findViewById(R.id.listViewPlayFiles);
		listViewBluetoothDevices.setAdapter(bluetoothDevicesAdapter);

		listViewBluetoothDevices.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				dialog.cancel();
				String data = (String) ((TextView)view).getText();
				// The first "\r\n" splits the row: the name is the text before it and the address
				// is the text starting two characters after it, both trimmed.
				int separator = data.indexOf("\r\n");
				AppSettings.bluetoothDeviceName = data.substring(0, separator).trim();
				AppSettings.bluetoothDeviceAddress = data.substring(separator + 2).trim();
				Log.d("myLog", "Click Select Bluetooth Device. stBluetoothDeviceName:" + AppSettings.bluetoothDeviceName + " stBluetoothDeviceAddress:" + AppSettings.bluetoothDeviceAddress);
				// The chosen device is persisted before startBluetooth is called.
				AppSettings.saveSettings(activity);
				Toast.makeText(activity,CommonUtils.getStringResource(R.string.connect_to,activity) + " " + getDeviceName(), Toast.LENGTH_SHORT).show();
				activity.startBluetooth();
			}
    	});

        builder.setNegativeButton(R.string.str_back, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
        dialog = builder.create();
		applyDividers();
		dialog.show();
	}

	/**
	 * Edits the serial number and access code. The watchers copy each edit into AppSettings at
	 * once. Cancel saves, returns to the tools menu and then reports the activation state for the
	 * current connection type.
	 */
	public static void showSerialDialog(final MainActivity activity)
	{
		LayoutInflater li = LayoutInflater.from(activity);
		View view = li.inflate(R.layout.xff_serial_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.str_access_code).setIcon(R.drawable.ic_pen_black_24dp).setCancelable(true).setView(view);

		final EditText edSerialNumber = view.findViewById(R.id.edSerialNumber);
		final EditText edAccessCode = view.findViewById(R.id.edAccessCode);

		// The fields are filled before the watchers are attached, so this initial setText does not
		// trigger them.
		edSerialNumber.setText(AppSettings.serialNumber);
		edAccessCode.setText(AppSettings.accessCode);

		edSerialNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				Log.d("myLog","edSerialNumber()");
				AppSettings.serialNumber = edSerialNumber.getText().toString();
			}
		});

		edAccessCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				Log.d("myLog","edAccessCode()");
				AppSettings.accessCode = edAccessCode.getText().toString();
			}
		});

		builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				AppSettings.saveSettings(activity);
				showToolsMenu(activity);
				// Types 3, 4 and 5 use validateActivation: a positive result is formatted as a
				// yyyy-MM-dd date, and 0 or less is shown as expired. Types 1 and 2 use
				// isActivationValid, and type 0 shows no toast.
				if(AppSettings.deviceConnectivity == 3 || AppSettings.deviceConnectivity == 4 || AppSettings.deviceConnectivity == 5){
					int daysLeft = activity.validateActivation();
					if(daysLeft > 0) Toast.makeText(activity, CommonUtils.getStringResource(R.string.str_model_valid_thru,activity) + " " + CommonUtils.formatTimestamp(daysLeft, "yyyy-MM-dd"), Toast.LENGTH_SHORT).show();
					else Toast.makeText(activity, R.string.str_model_expired, Toast.LENGTH_SHORT).show();
				} else if(AppSettings.deviceConnectivity == 1 || AppSettings.deviceConnectivity == 2){
					if(activity.isActivationValid()) Toast.makeText(activity, R.string.str_model_valid_thru, Toast.LENGTH_SHORT).show();
					else Toast.makeText(activity, R.string.str_model_expired, Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog = builder.create();
		dialog.show();
	}

}
