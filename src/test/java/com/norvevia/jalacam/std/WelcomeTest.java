/*
 * Drives the app from a fresh start as a user would: Home must open on its list tab with the
 * empty-list sentence, the phone must register in the background, and the Info page must then read
 * Online. A second test checks that recreating Home keeps a single fragment.
 */
package com.norvevia.jalacam.std;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.bronci.jalacam.R;
import com.bronci.jalacam.StartApp;
import com.norvevia.c2c.C2CHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void welcomeOpensHomeWithEmptyListAndRegisters() throws Exception {
        Activity home = StartApp.home();
        assertTrue(home instanceof HomeActivity);
        assertTrue(home.findViewById(R.id.home_btn_list).isSelected());
        assertTrue(StartApp.shows(home.getString(R.string.sentence_not_any_profile)));

        // Registration is answered asynchronously, so the app runs for a while before the check.
        StartApp.settle(300);
        assertTrue(C2CHandle.getInstance().isRegistrationDone());
        StartApp.user("Info");
        TextView state = (TextView) home.findViewById(R.id.info_reg_state);
        assertEquals(home.getString(R.string.Online), state.getText().toString());
    }

    @Test
    public void homeShowsOneListWhenRotated() throws Exception {
        StartApp.newProcess();
        // recreate() stands for a rotation; a list fragment re-added on top of the restored one
        // would make the count 2.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().recreate().get();
        assertEquals(1, home.getFragmentManager().getFragments().size());
    }
}
