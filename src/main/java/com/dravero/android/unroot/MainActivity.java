/*
 * Checks at startup that /system/xbin/su, /system/xbin/daemonsu and
 * /system/etc/install-recovery.sh all exist and /system/xbin/sugote does not, and only then offers
 * a button that deletes those three files through a su shell. A background thread reads
 * /proc/mounts through su, and getPartitionInfo picks the mount entry covering /system. The result
 * is stored in pi and handed to the UI thread through mHandler. On confirmation,
 * removeTowelRootConfirmed builds a script that remounts the partition read-write when it is
 * mounted "ro", then runs it on another thread. Shell failures come back as text starting with
 * "*".
 */
package com.dravero.android.unroot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class MainActivity extends Activity {

	/**
	 * Characters trimmed from the end of shell output in sendSingleShellRequest.
	 */
	private static String specialchars = "\r\n \t";
	/**
	 * Set by getPartitionInfo when it returns null; onCreate looks for "Timeout!" here to tell a
	 * su shell that gave no output from other failures.
	 */
	private String lastGetPartitionInfoError = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final Button btn = findViewById(R.id.unrootButton);
		final TextView tv = findViewById(R.id.textView1);
		if (btn != null && tv != null) {
			File sugoteFile = new File("/system/xbin/sugote");
			if (sugoteFile.exists()) {
				btn.setVisibility(View.GONE);
				tv.setText(getString(R.string.supersu_installed));
			} else {
				File suFile = new File("/system/xbin/su");
				boolean exists = suFile.exists();
				// Each check runs only if the previous file existed, so exists ends true only when
				// su, daemonsu and install-recovery.sh are all present.
				if (exists) {
					suFile = new File("/system/xbin/daemonsu");
					exists = suFile.exists();
				}
				if (exists) {
					File recoveryScript = new File("/system/etc/install-recovery.sh");
					exists = recoveryScript.exists();
				}
				if (!exists) {
					btn.setVisibility(View.GONE);
					tv.setText(getString(R.string.only_for_towelroot));
				} else {
					Thread thread = new Thread(new Runnable() {
						public void run() {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
							// The su call can wait several seconds, so it runs on this thread; the
							// result lands in the pi field that removeTowelRootConfirmed later
							// reads.
							pi = getPartitionInfo("/system", true);
							mHandler.post(new Runnable() {
								public void run() {
									if (pi == null) {
										btn.setVisibility(View.GONE);
										// A "*Timeout!" reply reaches this field with its star
										// stripped, meaning su started but sent nothing within the
										// wait.
										if (lastGetPartitionInfoError.contains("Timeout!"))
											tv.setText(getString(R.string.rooted_but_no_access));
										else
											tv.setText(getString(R.string.device_not_rooted) + lastGetPartitionInfoError);
									} else {
										// The button is enabled only on this path, where pi is
										// non-null, so the click handler can read pi.mountType.
										btn.setEnabled(true);
										btn.setOnClickListener(new View.OnClickListener() {
											public void onClick(View view) {
												removeTowelRoot();
											}
										});
									}
								}
							});
						}
					});
					thread.start();
				}
			}
		}
	}

	protected void removeTowelRoot() {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

		dlgAlert.setMessage(getString(R.string.want_unroot));
		dlgAlert.setTitle(getString(R.string.title_warning));
		dlgAlert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				removeTowelRootConfirmed();
			}
		});
		dlgAlert.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}

	protected void removeTowelRootConfirmed() {
		Button btn = findViewById(R.id.unrootButton);
		final TextView tv = findViewById(R.id.textView2);

		if (tv != null && btn != null) {
			btn.setEnabled(false);

			String command = "";
			// mountType holds the first two characters of the mount options; for a line "dev
			// /system ext4 ro,seclabel 0 0" the script starts with "mount -o remount,rw -t ext4
			// dev /system".
			if (pi.mountType.toLowerCase().equals("ro")) {
				command = getMountCommand("rw", pi);
				command += "\n";
			}
			command += "rm /system/xbin/su\n";
			command += "rm /system/xbin/daemonsu\n";
			command += "rm /system/etc/install-recovery.sh\n";
			// Gives the script visible output even when every rm succeeds silently.
			command += "echo complete!";
			tv.setText("Running:\n" + command);
			// The shell request can block for 5 seconds or more, so it runs off the UI thread. The
			// reply goes back through mHandler.
			final String commands = command;
			new Thread(new Runnable() {
				public void run() {
					final String reply = sendSingleShellRequest(commands, true);
					mHandler.post(new Runnable() {
						public void run() {
							if (reply != null)
								tv.setText(commands + "\n\n" + getString(R.string.result) + ":\n" + reply);
						}
					});
				}
			}).start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == R.id.action_about) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

			dlgAlert.setMessage(getString(R.string.about_box));
			dlgAlert.setTitle(getString(R.string.app_name));
			dlgAlert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
		} else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	/**
	 * Drops one trailing slash but keeps a lone root: "/system/" gives "/system", "/" stays "/".
	 */
	public static String cutlastslash(String dir) {
		int l = dir.length();

		if (l > 1 && dir.endsWith("/"))
			return dir.substring(0, l - 1);
		else
			return dir;
	}

	/**
	 * Appends a slash to non-empty paths so a prefix test with "/sys/" cannot match "/system/"; an
	 * empty string stays empty.
	 */
	public static String strcatslash(String dir) {
		if (dir.length() > 0 && !dir.endsWith("/"))
			return dir + "/";
		else
			return dir;
	}

	/**
	 * Fields from one /proc/mounts line: device, mount point with a trailing slash, filesystem
	 * type, and the first two characters of the options.
	 */
	public class PartInfo {
		String mountPath;
		String device;
		String fileSys;
		String mountType;
	}

	/**
	 * Returns the mount entry with the longest mount point that is a prefix of curdir, or null
	 * with lastGetPartitionInfoError set; refresh false reuses the cached partitionTable.
	 */
	public PartInfo getPartitionInfo(String curdir, boolean refresh) {
		lastGetPartitionInfoError = "";
		if (curdir == null) {
			return null;
		} else {
			File dirFile = new File(curdir);
			String canonicalDir = null;
			try {
				// Resolves symlinks so the prefix match uses the real path; on failure the given
				// path is kept.
				canonicalDir = dirFile.getCanonicalPath();
			} catch (Throwable ex) {
			}
			if (canonicalDir != null)
				curdir = canonicalDir;
			curdir = strcatslash(curdir);

			if (refresh || partitionTable == null) {
				partitionTable = sendSingleShellRequest("cat /proc/mounts", true);
				if (partitionTable == null)
					return null;
				// A leading "*" is sendSingleShellRequest's error marker; the rest is kept as the
				// error text.
				if (partitionTable.startsWith("*")) {
					lastGetPartitionInfoError = partitionTable.substring(1);
					return null;
				}
			}

			try {
				String partitionTableLocal = partitionTable;
				if (partitionTableLocal != null && partitionTableLocal.length() > 0) {
					PartInfo res = null;
					int len = partitionTableLocal.length();
					int pos;
					int eol;
					int maxmatchlen = 0;

					// Each pass handles one line; pos is set to that line's newline and the loop's
					// pos++ steps past it.
					for (pos = 0; pos < len; pos++) {
						char ch = partitionTableLocal.charAt(pos);
						eol = partitionTableLocal.indexOf('\n', pos);
						if (eol < 0)
							eol = len;

						if (ch != '\n') {
							String device = "";
							String mountPath = "";
							String fileSys = "";
							String mountType = "";
							String rest = partitionTableLocal.substring(pos, eol);
							int sep = rest.indexOf(' ');
							if (sep > 0) {
								device = rest.substring(0, sep);
								rest = rest.substring(sep + 1);
							}

							sep = rest.indexOf(' ');
							if (sep > 0) {
								mountPath = rest.substring(0, sep);
								rest = rest.substring(sep + 1);
							}

							mountPath = strcatslash(mountPath);
							// Only strictly longer matches replace the current one: for curdir
							// "/system/", "/" (length 1) is taken first, then "/system/" (length
							// 8) replaces it, and a later "/" is ignored.
							if (mountPath.length() > maxmatchlen && curdir.startsWith(mountPath)) {
								sep = rest.indexOf(' ');
								if (sep > 0) {
									fileSys = rest.substring(0, sep);
									rest = rest.substring(sep + 1);
								}

								sep = rest.indexOf(' ');
								if (sep > 0) {
									mountType = rest.substring(0, sep);
									rest = rest.substring(sep + 1);
								}

								// Lines with fewer than four space-separated fields leave
								// mountType empty and are skipped.
								if (mountType.length() > 0) {
									maxmatchlen = mountPath.length();
									if (res == null)
										res = new PartInfo();
									res.device = device;
									res.fileSys = fileSys;
									res.mountPath = mountPath;
									// "ro,relatime" becomes "ro", which removeTowelRootConfirmed
									// compares against.
									res.mountType = mountType.substring(0, 2);
								}
							}
						}
						pos = eol;
						if (pos < 0)
							break;
					}

					return res;
				}
			} catch (Throwable e) {
			}

			// Reached when the table is empty or parsing threw.
			lastGetPartitionInfoError = "Partition not found";
			return null;
		}
	}

	public String getMountCommand(String mnttype, PartInfo res) {
		// The mount point is passed without its trailing slash.
		String path = cutlastslash(res.mountPath);

		return "mount -o remount," + mnttype + " -t " + res.fileSys + " " + res.device + " " + path;
	}

	Handler mHandler = new Handler();
	/**
	 * Written by the startup thread, read later by the click path.
	 */
	private PartInfo pi = null;
	Process process = null;
	DataOutputStream outputStream = null;
	DataInputStream inputStream = null;
	DataInputStream errorStream = null;

	public String partitionTable = null;

	private void writeUtf8(DataOutputStream stream, String string) throws IOException {
		byte[] cmd = EncodingUtils.getBytes(string, "UTF-8");

		stream.write(cmd);
	}

	/**
	 * Starts su, writes the command and "exit", then polls stdout every 100 ms; 50 idle polls (5
	 * seconds) end the wait, and each chunk of data resets the count. Failures return text
	 * starting with "*", and a timeout adds a "*Timeout!" line in front.
	 */
	private String sendSingleShellRequest(String command, boolean superUser) {
		int waitsteps = 5 * 10; // 5 seconds
		String res = "*"; // Default text: Error!

		try {
			process = Runtime.getRuntime().exec("su");
		} catch (Exception e) {
			res += "Exception: " + e.getMessage();
		} catch (OutOfMemoryError e) {
			res += "Out of memory";
		} catch (Error e) {
			res += "Error: " + e.getMessage();
		}

		// res still being exactly "*" means exec succeeded.
		if (res.length() <= 1) {
			try {
				outputStream = new DataOutputStream(process.getOutputStream());
				inputStream = new DataInputStream(process.getInputStream());
				errorStream = new DataInputStream(process.getErrorStream());

				writeUtf8(outputStream, command + "\n");
				outputStream.flush();
				writeUtf8(outputStream, "exit\n");
				outputStream.flush();

				int len;
				String line;
				byte[] buffer = new byte[8192];

				res = "";
				while (true) {
					int avail;

					avail = inputStream.available();
					if (avail <= 0)
						try {
							// exitValue throws while su is still running; once it has exited,
							// reading continues until read returns -1.
							process.exitValue();
							avail = 1; // process has exited, read until EOF
						} catch (Throwable ex) {
						}
					if (avail > 0) {
						len = inputStream.read(buffer);
						if (len >= 0) {
							line = EncodingUtils.getString(buffer, 0, len, "UTF-8");
							res += line;
							waitsteps = 5 * 10;
						} else
							break;
					} else {
						Thread.sleep(100);
						// After 50 empty polls waitsteps reaches -1, which triggers the timeout
						// prefix below.
						if (--waitsteps < 0)
							break;
					}
				}

				String err = "";
				// Reads only the stderr bytes already available, so this loop does not block.
				while (errorStream.available() > 0) {
					len = errorStream.read(buffer);
					if (len >= 0) {
						line = EncodingUtils.getString(buffer, 0, len, "UTF-8");
						err += line;
					} else
						break;
				}

				err = removeFakeErrors(err);
				err = removeLineBreaks(err);
				
				if (err.length() > 0) {
					res += err;
				}

				// Strips trailing CR, LF, space and tab so callers show no blank tail.
				while (res.length() > 0 && specialchars.indexOf(res.charAt(res.length() - 1)) >= 0) {
					res = res.substring(0, res.length() - 1);
				}
				outputStream.close();
				inputStream.close();
				errorStream.close();

				process.destroy();
			} catch (Exception e) {
				res = "*Exception: " + e.getMessage();
			} catch (OutOfMemoryError e) {
				res = "*Out of memory";
			} catch (Error e) {
				res = "*Error: " + e.getMessage();
			}
			try {
				process.destroy();
			} catch (Throwable e) {
			}
			if (waitsteps < 0)
				res = "*Timeout!\n" + res;
		}
		return res;
	}

	private String removeFakeErrors(String str) {
		// Removes each leading line beginning with "__bionic_open_tzdata", so such lines are not
		// reported as shell errors.
		while (str.startsWith("__bionic_open_tzdata")) {
			int nl = str.indexOf('\n');
			
			if (nl > 0)
				str = str.substring(nl + 1);
			else
				str = "";
		}
		return str;
	}

	/**
	 * Trims only leading and trailing newlines: "\n\nabc\n" becomes "abc".
	 */
	private String removeLineBreaks(String str) {
		int l = str.length();
		int l2 = l;

		while (l > 0 && str.charAt(l - 1) == '\n')
			l--;
		
		int start = 0;
		while (start < l && str.charAt(start) == '\n')
			start++;
		
		if (start > 0 || l < l2)
			return str.substring(start, l);
		else
			return str;
	}
}
