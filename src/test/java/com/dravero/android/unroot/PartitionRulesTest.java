/*
 * Feeds mount-table text straight into MainActivity.partitionTable and checks what
 * getPartitionInfo picks for /system and the remount command getMountCommand builds from it. The
 * activity is built without setup(), so no lifecycle method runs and no su call fills the table.
 */
package com.dravero.android.unroot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How the app reads the mount table that su gives it, and the remount line it builds from it. */
@RunWith(RobolectricTestRunner.class)
public class PartitionRulesTest {

	private final MainActivity app = Robolectric.buildActivity(MainActivity.class).get();

	private MainActivity.PartInfo lookup(String table) {
		app.partitionTable = table;
		return app.getPartitionInfo("/system", false);
	}

	/**
	 * Both / and /system hold the path, and the longer /system wins; its mount point comes back
	 * with a trailing slash and the mount type is the first option.
	 */
	@Test
	public void longestMountPointHoldingThePathWins() {
		MainActivity.PartInfo info = lookup("/dev/block/system /system ext4 ro,relatime 0 0\n"
				+ "rootfs / rootfs rw 0 0\n/dev/block/data /data ext4 rw 0 0\n");
		assertEquals("/dev/block/system", info.device);
		assertEquals("/system/", info.mountPath);
		assertEquals("ro", info.mountType);
		assertEquals("mount -o remount,rw -t ext4 /dev/block/system /system", app.getMountCommand("rw", info));
	}

	/**
	 * /sys is a string prefix of /system but not a folder holding it, so the root line is chosen.
	 */
	@Test
	public void sysIsNotTakenForSystem() {
		MainActivity.PartInfo info = lookup("sysfs /sys sysfs rw,nosuid 0 0\nrootfs / rootfs ro 0 0\n");
		assertEquals("rootfs", info.device);
		assertEquals("/", info.mountPath);
		assertEquals("ro", info.mountType);
	}

	/**
	 * An options field of one character, "r", yields no partition and sets the private error
	 * message.
	 */
	@Test
	public void optionsShorterThanTwoCharactersFindNoPartition() throws Exception {
		assertNull(lookup("/dev/block/system /system ext4 r 0 0\n"));
		Field error = MainActivity.class.getDeclaredField("lastGetPartitionInfoError");
		error.setAccessible(true);
		assertEquals("Partition not found", error.get(app));
	}
}
