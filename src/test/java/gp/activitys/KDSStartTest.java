/*
 * Checks the first screen after a fresh start, and that every id compiled into R equals the one
 * the runtime resolves by name and type.
 */
package gp.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import views.LoginLHView;
import views.RootLayout;

@RunWith(RobolectricTestRunner.class)
public class KDSStartTest {

	@Test
	public void startsOnThePhoneLogin() throws Exception {
		KDS kds = AppRun.start();
		assertEquals("手机证券", AppRun.title());
		assertTrue(RootLayout.getCurrView() instanceof LoginLHView);
		assertNotNull(kds.findViewById(R.id.edit_my_phone));
		assertNotNull(kds.findViewById(R.id.btn_about));
	}

	@Test
	public void everyResourceWrittenHasItsRJavaId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		// Every nested R class is walked by reflection; names the runtime cannot resolve give 0
		// and are skipped, so only known resources are compared.
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				int id = res.getIdentifier(f.getName(), type.getSimpleName(), "gp.activitys");
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
					found++;
				}
			}
		}
		// Requiring more than 100 matches keeps the loop from passing when nothing resolved at
		// all.
		assertTrue(found > 100);
		// The id resource EVENT_BACK also carries an integer value, which must equal
		// ViewTool.EVENT_BACK.
		assertEquals(views.ViewTool.EVENT_BACK, res.getInteger(R.id.EVENT_BACK));
	}
}
