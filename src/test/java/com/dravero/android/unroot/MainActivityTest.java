/*
 * Drives MainActivity under Robolectric against real files under /system and the host's own su,
 * checking the status text, the unroot button and the dialogs. Each test plants files with put,
 * launches the app through StartApp.launch, and reads the screen back through text and shows. put
 * records every file and folder it creates in made, and removeFiles deletes them after each test,
 * so tests never see each other's files. The unroot test only passes where su on the host actually
 * runs the commands.
 */
package com.dravero.android.unroot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's jobs, run through MainActivity with the real layout and the machine's own su. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Files planted to look like a towelroot install; the unroot test expects each to be removed
	 * by an rm line.
	 */
	private static final String[] TOWELROOT = { "/system/xbin/su", "/system/xbin/daemonsu",
			"/system/etc/install-recovery.sh" };

	/** Files and folders this test made under /system, removed after it in reverse order. */
	private final List<File> made = new ArrayList<>();

	/**
	 * Walks up from each path to the first ancestor that exists and records the missing ones
	 * parent first. For example, if /system exists but /system/xbin does not, made gains
	 * /system/xbin, then /system/xbin/su. Anything that already existed is never recorded, so it
	 * is never deleted.
	 */
	private void put(String... paths) throws IOException {
		for (String path : paths) {
			List<File> missing = new ArrayList<>();
			for (File f = new File(path); !f.exists(); f = f.getParentFile())
				missing.add(0, f);
			made.addAll(missing);
			new File(path).getParentFile().mkdirs();
			new File(path).createNewFile();
		}
	}

	/**
	 * Deletes in reverse order so each folder is already empty when its turn comes; File.delete
	 * fails on a folder that still holds files.
	 */
	@After
	public void removeFiles() {
		for (int i = made.size() - 1; i >= 0; i--)
			made.get(i).delete();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shows(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * No root files are planted, so the status reads only_for_towelroot and the unroot button
	 * stays hidden.
	 */
	@Test
	public void withoutRootFilesTheAppIsOnlyForTowelroot() throws Exception {
		MainActivity activity = StartApp.launch();
		assertEquals(activity.getString(R.string.only_for_towelroot), text(activity, R.id.textView1));
		assertFalse(shows(activity, R.id.unrootButton));
	}

	/**
	 * sugote alone is enough for the supersu_installed status, with no unroot button.
	 */
	@Test
	public void sugoteShowsSuperSuInstalled() throws Exception {
		put("/system/xbin/sugote");
		MainActivity activity = StartApp.launch();
		assertEquals(activity.getString(R.string.supersu_installed), text(activity, R.id.textView1));
		assertFalse(shows(activity, R.id.unrootButton));
	}

	/**
	 * launch only returns once the button is no longer shown-but-disabled, so here it must have
	 * become enabled.
	 */
	@Test
	public void towelrootFilesEnableUnrootOnceSuAnswers() throws Exception {
		put(TOWELROOT);
		MainActivity activity = StartApp.launch();
		assertTrue(shows(activity, R.id.unrootButton));
		assertTrue(activity.findViewById(R.id.unrootButton).isEnabled());
	}

	@Test
	public void unrootAsksThenRemovesTheFilesThroughSu() throws Exception {
		put(TOWELROOT);
		MainActivity activity = StartApp.launch();
		Button btn = activity.findViewById(R.id.unrootButton);

		// The first click is cancelled with the negative button; idling the looper runs anything
		// the cancel posted, and the files must all survive.
		btn.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.want_unroot), shadowOf(dialog).getMessage().toString());
		assertEquals(activity.getString(R.string.title_warning), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (String path : TOWELROOT)
			assertTrue(path, new File(path).exists());

		btn.performClick();
		// Idling lets the new dialog appear before it is fetched as the latest one.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click returns at once with the commands shown; the shell answers from its own thread.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Only the command list is shown yet, before su has answered.
		assertTrue(text(activity, R.id.textView2).startsWith("Running:\n"));
		// Polls the looper for up to 30 seconds until the shell's output replaces the "Running:"
		// text.
		StartApp.waitWhile(() -> text(activity, R.id.textView2).startsWith("Running:"));
		String shown = text(activity, R.id.textView2);
		for (String path : TOWELROOT) {
			assertTrue(shown, shown.contains("rm " + path + "\n"));
			assertFalse(path, new File(path).exists());
		}
		// The output must close with a blank line, the result label and "complete!".
		assertTrue(shown, shown.endsWith("\n\n" + activity.getString(R.string.result) + ":\ncomplete!"));
	}

	@Test
	public void menuOpensTheAboutBox() throws Exception {
		MainActivity activity = StartApp.launch();
		// Selects the about item by its id, as a tap in the options menu would; true means the
		// activity handled it.
		assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_about, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.about_box), shadowOf(dialog).getMessage().toString());
	}
}
