/*
 * Robolectric tests, run against the game's launch activity, for two ad-rendering pieces: a close
 * listener that must show a verification dialog and be confirmed before the content closes, and a
 * text-view binder that shows a string asset and hides the view for any other asset. Both report
 * through callbacks that append to the shared calls list, and each test compares that list to an
 * exact expected sequence.
 */
package com.yandex.mobile.ads.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.alrero.creamaster.DeqpUnityActivity;
import com.alrero.creamaster.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdRenderingTest {

    /**
     * Created fresh with each test instance, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(DeqpUnityActivity.class).setup().get();
    }

    @Test
    public void closeIsVerifiedBeforeTheContentCloses() {
        CloseVerificationListener listener = new CloseVerificationListener(activity,
                new CloseVerificationDialogController(), () -> calls.add("content closed"));

        // The first close only shows the dialog; calls stays empty, proving the content-close
        // callback was held back.
        listener.onClose();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.close_verification_message), shadowOf(dialog).getMessage().toString());
        assertEquals(List.of(), calls);

        // Confirming dismisses the dialog, and only after that does a second onClose reach the
        // content callback, exactly once.
        listener.confirmVerification();
        assertFalse(dialog.isShowing());
        listener.onClose();
        assertEquals(List.of("content closed"), calls);
    }

    /**
     * Binds the asset to a new TextView wrapped in UiElements; the configurer records the view's
     * text and the asset's value, so one entry proves both the text that was set and the asset
     * passed through.
     */
    private TextView bind(Asset<?> asset) {
        TextView textView = new TextView(activity);
        new TextViewBinder(asset, (view, clicked) -> calls.add(view.getText() + " configured for " + clicked.getValue()))
                .bind(new UiElements(textView));
        return textView;
    }

    @Test
    public void stringAssetFillsTheTextView() {
        TextView textView = bind(new Asset<>("Install now"));
        assertEquals("Install now", textView.getText().toString());
        assertEquals(View.VISIBLE, textView.getVisibility());
        assertEquals(List.of("Install now configured for Install now"), calls);
    }

    @Test
    public void anythingElseHidesTheTextView() {
        // A null asset, an asset holding null and a non-string asset must each leave the view
        // GONE.
        assertEquals(View.GONE, bind(null).getVisibility());
        assertEquals(View.GONE, bind(new Asset<>(null)).getVisibility());
        assertEquals(View.GONE, bind(new Asset<>(42)).getVisibility());
        // With no TextView in UiElements the binder must not call the configurer at all, which the
        // empty calls list confirms.
        new TextViewBinder(new Asset<>("text"), (view, clicked) -> calls.add("configured")).bind(new UiElements(null));
        assertEquals(List.of(), calls);
    }
}
