/*
 * Drives the app from its splash screen to the About screen and checks the version fields it
 * shows. It then checks that ten taps shared between the version and logo views turn on engineer
 * mode, with the toast appearing only on the tenth. Finally it reopens About and checks that the
 * phone's id line ends in a dash and is the clip placed on the clipboard.
 */
package com.drabelix.easyicam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.bronci.jalacam.R;
import com.bronci.jalacam.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutAppTest {

    @Test
    public void showsTheVersionsAndTenTapsTurnOnEngineerMode() throws Exception {
        StartApp.launch("splash");
        StartApp.follow(10000);
        StartApp.user("About");
        assertEquals("1.0-1", ((TextView) StartApp.top().findViewById(R.id.txtVersion)).getText().toString());
        assertEquals("0.0.0.0", ((TextView) StartApp.top().findViewById(R.id.txtAVAPIs)).getText().toString());

        // Nine taps alternate by parity: even i taps txtVersion and odd i taps txtLogo, so five go
        // to the version and four to the logo. The toast check below shows both views feed one
        // count.
        for (int i = 0; i < 9; i++) {
            StartApp.user(i % 2 == 0 ? "txtVersion" : "txtLogo");
        }
        // No toast may appear before the count reaches ten; a null here proves the nine taps gave
        // none.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The tenth tap, on the logo, completes the count and is the one that raises the Engineer
        // Mode toast.
        StartApp.user("txtLogo");
        assertEquals("Engineer Mode", ShadowToast.getTextOfLatestToast());

        StartApp.user("Back");
        StartApp.user("About"); // engineer mode copies the phone's id line
        String line = ((TextView) StartApp.top().findViewById(R.id.txtMobileUUID)).getText().toString();
        ClipboardManager clipboard = (ClipboardManager) StartApp.top().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the text of the shown line, so the comparison is against
        // the field's own string rather than a literal.
        assertTrue(line.endsWith("-"));
        assertEquals(line, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
