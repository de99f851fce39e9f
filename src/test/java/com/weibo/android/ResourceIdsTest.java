/*
 * Checks that each int field in R's nested classes, except styleable, names an entry of the same
 * type and name in the packaged resources. Ids the resources do not hold are skipped. packaged
 * counts the checked ids, so the test also fails when none are found.
 */
package com.weibo.android;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Every id that R names and the packaged resources hold has R's type and name there. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void packagedResourcesKeepTheIdsOfR() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int packaged = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				// styleable fields hold attribute indices and arrays rather than resource ids, so
				// they are skipped.
				if (field.getType() != int.class || type.getSimpleName().equals("styleable")) {
					continue;
				}
				int id = field.getInt(null);
				String name;
				try {
					// Entry names may contain dots where R's field names have underscores, so the
					// dots are replaced before comparing.
					name = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('.', '_');
				} catch (Resources.NotFoundException notPackaged) {
					continue;
				}
				assertEquals(field.getName() + " at 0x" + Integer.toHexString(id),
						type.getSimpleName() + "/" + field.getName(), name);
				packaged++;
			}
		}
		assertEquals(true, packaged > 0);
	}
}
