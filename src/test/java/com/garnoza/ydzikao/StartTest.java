/*
 * Checks MainActivity's first launch, which opens on the agreement dialog. Accepting it with a
 * device id set gives a temporary user named after that device, starts CourseActivity and fills
 * the pager with three fragments. Declining finishes the activity before any fragment is made.
 */
package com.garnoza.ydzikao;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.business.MainActivity;
import com.garnoza.ydzikao.business.me.CourseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends ServerTestCase {

    @Test
    public void acceptingTheAgreementGetsATemporaryUserAndOpensCourseChoice() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The temporary user's name is checked against this exact device id below.
        shadowOf(telephony).setDeviceId("device-start-1");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        press("同意");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(CourseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("device-start-1", BaseApplication.getCurrentUser().getName());
        // A login type of 0 marks the temporary user, and isLogin stays false for it even though a
        // user is held.
        assertEquals(0, BaseApplication.getCurrentUser().getLoginType());
        assertFalse(BaseApplication.isLogin());
        assertEquals(3, activity.mFragments.size());
        assertEquals(3, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.mVp)).getAdapter().getCount());
    }

    @Test
    public void decliningTheAgreementClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Declining closes the app before the fragments are built, so mFragments stays empty.
        press("暂不使用");
        assertTrue(activity.isFinishing());
        assertTrue(activity.mFragments.isEmpty());
    }
}
