/*
 * Robolectric tests that drive MainActivity through AppHost and inspect its dialogs through
 * ShadowDialog and the fragment manager. Each click or back press is followed by AppHost.idle()
 * before asserting, so that posted work such as fragment transactions has run. Popup links are
 * located by the words their ClickableSpans cover, and the exit dialog is found by type among the
 * attached fragments.
 */
package com.pm.pixelart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pm.pixelart.activities.MainActivity;
import com.pm.pixelart.fragments.ExitFragment;
import com.pm.pixelart.fragments.PrivacyFragment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The terms popup on the main screen, its links, and the exit dialog behind back. */
@RunWith(RobolectricTestRunner.class)
public class TermsAndExitTest {

    @Test
    public void termsPopupShowsUntilAcceptedAndBackDeclines() {
        // First start: the popup shows; back on it closes the app without accepting.
        MainActivity first = AppHost.startMain(false);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue("terms popup on first start", popup.isShowing());
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue("back on the popup closes the app", first.isFinishing());

        // Next start: shown again; accept closes it.
        AppHost.startMain(false);
        popup = ShadowDialog.getLatestDialog();
        assertTrue("not accepted yet, so shown again", popup.isShowing());
        popup.findViewById(R.id.button_accept).performClick();
        AppHost.idle();
        assertFalse(popup.isShowing());

        // Next start: no popup.
        int shown = ShadowDialog.getShownDialogs().size();
        MainActivity third = AppHost.startMain(false);
        assertEquals("no popup after accepting", shown, ShadowDialog.getShownDialogs().size());
        assertFalse(third.isFinishing());
    }

    @Test
    public void popupLinksOpenTheirTexts() {
        MainActivity activity = AppHost.startMain(false);
        TextView legal = ShadowDialog.getLatestDialog().findViewById(R.id.legal_text);

        assertLinkOpens(activity, legal, R.string.popup_eula, R.string.eula_title, R.string.eula_text);
        assertLinkOpens(activity, legal, R.string.popup_privacy, R.string.privacy_title, R.string.privacy_text);
    }

    /** Clicks the link over the words linkText and checks the PrivacyFragment it opens; closes it. */
    private static void assertLinkOpens(MainActivity activity, TextView legal, int linkText, int title, int text) {
        Spanned spanned = (Spanned) legal.getText();
        ClickableSpan link = null;
        // Every span is checked, and the last one whose covered text, trimmed of surrounding
        // spaces, equals the link words wins; spans over other words are ignored.
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            String covered = spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().trim();
            if (covered.equals(activity.getString(linkText))) link = span;
        }
        assertNotNull("a link over " + activity.getString(linkText), link);
        // The span's onClick is called directly with the TextView, skipping touch handling.
        link.onClick(legal);
        AppHost.idle();

        // The fragment is looked up by the tag "xxx", so a null here means the link opened nothing
        // under that tag.
        PrivacyFragment shown = (PrivacyFragment) activity.getSupportFragmentManager().findFragmentByTag("xxx");
        assertNotNull(shown);
        View view = shown.requireView();
        assertEquals(activity.getString(title), ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals(activity.getString(text), ((TextView) view.findViewById(R.id.privacy_text)).getText().toString());

        // Closing is checked as well, so the second link check starts with no PrivacyFragment left
        // under that tag.
        view.findViewById(R.id.close_button).performClick();
        AppHost.idle();
        assertNull("close dismisses it", activity.getSupportFragmentManager().findFragmentByTag("xxx"));
    }

    @Test
    public void backOpensExitDialogWithTheAdYesFinishesCancelStays() {
        MainActivity activity = AppHost.startMain(true);

        View exit = pressBack(activity);
        ArrayList<View> ad = new ArrayList<>();
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches views whose text contains the
        // string, ignoring case, so exactly one such view must be in the dialog.
        exit.findViewsWithText(ad, "Placeholder ad", View.FIND_VIEWS_WITH_TEXT);
        assertEquals("the loaded native ad is shown", 1, ad.size());
        exit.findViewById(R.id.button_cancel).performClick();
        AppHost.idle();
        assertNull("cancel closes the dialog", exitFragment(activity));
        assertFalse("cancel keeps the app open", activity.isFinishing());

        // pressBack asserts that the dialog shows again after cancel, and yes is then clicked in
        // that new dialog.
        pressBack(activity).findViewById(R.id.button_yes).performClick();
        AppHost.idle();
        assertTrue("yes closes the app", activity.isFinishing());
    }

    @Test
    public void theExitDialogComesBackWhenTheActivityIsRecreated() {
        ActivityController<MainActivity> controller = AppHost.mainController(true);
        pressBack(controller.get());
        // recreate destroys the activity and builds a new instance, and the exit fragment is
        // expected to come back through the fragment manager's saved state.
        controller.recreate();
        AppHost.idle();
        // After recreate, controller.get() returns the new activity, so the reference taken before
        // recreate must not be used.
        MainActivity activity = controller.get();
        exitFragment(activity).requireView().findViewById(R.id.button_yes).performClick();
        AppHost.idle();
        assertTrue("yes still closes the app", activity.isFinishing());
    }

    private static View pressBack(MainActivity activity) {
        // onBackPressed is called directly rather than sending a key event.
        activity.onBackPressed();
        AppHost.idle();
        ExitFragment fragment = exitFragment(activity);
        assertNotNull("back opens the exit dialog", fragment);
        assertTrue(fragment.getDialog().isShowing());
        // The fragment's view is returned so callers can search it for the yes and cancel buttons
        // and the ad.
        return fragment.requireView();
    }

    private static ExitFragment exitFragment(MainActivity activity) {
        // The search goes by type rather than tag, so it works whatever tag the activity uses, and
        // null means no exit dialog fragment is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ExitFragment) return (ExitFragment) f;
        }
        return null;
    }
}
