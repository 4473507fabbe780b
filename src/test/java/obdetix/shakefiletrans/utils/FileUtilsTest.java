/*
 * Checks FileUtils archive handling and the size text from ObdeTixUtils under Robolectric, using
 * files made through the Phone test helper. The archive test mounts storage and creates the app's
 * external directory before writing anything. Both zip and unzip are then run against that
 * directory.
 */
package obdetix.shakefiletrans.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obdetix.shakefiletrans.Phone;

/** Archives in the app folder, and the size text. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	@Test
	public void zipRefusesTwoInputsWithOneNameAndUnzipKeepsEntriesInsideTheFolder() throws Exception {
		Phone.mountStorageWithMediaStore();
		new File(ObdeTixUtils.getAppExternalDirectory()).mkdirs();
		File a = Phone.file("x/same.txt", 5, 0);
		File b = Phone.file("y/same.txt", 5, 0);
		// Both inputs are named same.txt, so they would clash as entries in one archive, and zip
		// is expected to return null instead.
		assertNull(FileUtils.zip(new ArrayList<String>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()))));

		File archive = Phone.file("in.zip", 0, 0);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
		// This entry name climbs one folder up with "..". The test checks that unzip writes
		// nothing for it outside the target folder.
		zip.putNextEntry(new ZipEntry("../outside.txt"));
		zip.write(new byte[3]);
		zip.putNextEntry(new ZipEntry("inner.txt"));
		zip.write(new byte[4]);
		zip.close();
		FileUtils.unzip(archive.getAbsolutePath());
		// Unzip is expected to put inner.txt, with its 4 bytes, in the app's external directory.
		assertEquals(4, new File(ObdeTixUtils.getAppExternalDirectory(), "inner.txt").length());
		assertFalse(new File(archive.getParentFile(), "outside.txt").exists());
	}

	@Test
	public void sizesAreKilobytesUpToOneMillionBytesThenMegabytes() {
		// The boundary is exactly one million bytes. 999999 is cut to 999KB, 1000000 still shows
		// as 1000KB, and 1000001 switches to megabytes with two decimals.
		assertEquals("999KB", ObdeTixUtils.getFileSizeString(999999));
		assertEquals("1000KB", ObdeTixUtils.getFileSizeString(1000000));
		assertEquals("1.00MB", ObdeTixUtils.getFileSizeString(1000001));
	}
}
