package com.quareno.yesliveclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.animation.AnimationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /** The numeric anim ids that StreamerPostMainActivity and ServerApi name load as anims (type 0x01). */
    @Test
    public void codeAnimIdsLoad() {
        Context context = RuntimeEnvironment.getApplication();
        int[] ids = {2130771980, 2130771983, 2130772020, 2130772021, 2130772022, 2130772023, 2130772024,
                2130772025, 2130772026, 2130772027, 2130772028};
        for (int id : ids) {
            assertEquals("anim", context.getResources().getResourceTypeName(id));
            assertNotNull(AnimationUtils.loadAnimation(context, id));
        }
        assertEquals("room_enter", context.getResources().getResourceEntryName(2130771983));
        // attr moved to 0x02: the AppCompat theme still resolves its attributes.
        assertEquals("attr", context.getResources().getResourceTypeName(R.attr.colorPrimary));
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(R.style.AppTheme, true);
        assertTrue(theme.resolveAttribute(R.attr.colorPrimary, new TypedValue(), true));
    }
}
