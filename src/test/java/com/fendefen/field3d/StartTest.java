/*
 * Checks that the notes database follows the activity lifecycle: it is open once setup() has run
 * create, start and resume, and closed after destroy. The controller holding it is read from the
 * private m_couchBaseController field by reflection.
 */
package com.fendefen.field3d;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void notesDatabaseOpensOnCreateAndClosesOnDestroy() {
        ActivityController<field3dActivity> controller = Robolectric.buildActivity(field3dActivity.class).setup();
        CouchBaseController couchBase = ReflectionHelpers.getField(controller.get(), "m_couchBaseController");
        assertTrue(couchBase.m_database.isOpen());
        controller.pause().stop().destroy();
        assertFalse(couchBase.m_database.isOpen());
    }
}
