/*
 * Robolectric tests of the message centre. Notifications are seeded on the server, the member
 * signs in, and the web page is opened either on the message tab of EHealthActivity or in
 * MessageActivity. Edit mode is then driven through the icon_message button and the page's
 * JavaScript bridge. Each test checks the unread count, page reloads and how many notifications
 * the server still keeps. Every action goes through choose: edit on, edit off, check the dialog
 * items, tell the bridge which element is selected, pick an item, and give the page two seconds to
 * answer.
 */
package com.valdanex.EHealthpay.e_health;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.e_health.new_demand.message.view.MessageActivity;
import com.valdanex.EHealthpay.e_health.new_demand.message.view.MessageWebFragment;
import com.valdanex.EHealthpay.e_health.view.EHealthActivity;
import com.valdanex.EHealthpay.network.ApiConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MessageCentreTest extends SignedInBase {

    /** Edit mode on and off through the edit button; the page selects element; the item is chosen. */
    private void choose(View editButton, WebView page, String element, int item, String... items) {
        // The first click turns edit mode on, and the page must have been told so with edit(true)
        // before anything else happens.
        editButton.performClick();
        assertEquals("edit(true)", shadowOf(page).getLastEvaluatedJavascript());
        // The second click leaves edit mode and opens the action dialog that the rest of this
        // method reads.
        editButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String[] shown = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            // Items arrive as string resource names and are resolved to their ids at run time, so
            // that callers can list them as plain names; the result is then compared with what the
            // dialog shows.
            shown[i] = text(app().getResources().getIdentifier(items[i], "string", app().getPackageName()));
        }
        assertArrayEquals(shown, shadowOf(dialog).getItems());
        // The selection is set on the bridge before the item is clicked, so the chosen action
        // finds the element already selected.
        bridge(page).setSelectedElement(element);
        shadowOf(dialog).clickOnItem(item);
        // the page gets 2 s to answer before the selection is read
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static MessageWebFragment.MessageJsBridge bridge(WebView page) {
        // The page's bridge is the object the fragment registered with the WebView under the name
        // messageView.
        return (MessageWebFragment.MessageJsBridge) shadowOf(page).getJavascriptInterface("messageView");
    }

    private static boolean progressShown() {
        // Pending main-looper work runs first, so a dismiss or show that was just posted is
        // reflected before the dialogs are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing);
    }

    @Test
    public void messageTabMarksTappedAndSelectedNewsReadAndCountDrops() throws Exception {
        String first = server.addNotification(ACCOUNT, "news");
        String second = server.addNotification(ACCOUNT, "news");
        server.addNotification(ACCOUNT, "news");
        signIn();
        EHealthActivity screen = tab(14);
        WebView page = web(screen, "message");
        assertEquals(MessageWebFragment.NEWS_URL, loaded(page));
        // Three news items were seeded, so the count starts at 3 and drops by one for each item
        // marked read.
        idleUntil(() -> screen.getUnreadCount() == 3);

        // in edit mode a tapped item is marked read at once
        View edit = screen.findViewById(R.id.icon_message);
        edit.performClick();
        // This calls the bridge the way the page itself would when an item is tapped in edit mode.
        bridge(page).selectElement(first);
        idleUntil(() -> screen.getUnreadCount() == 2);
        edit.performClick();
        // The dialog opened by leaving edit mode is dismissed, so that the next choose reads a
        // dialog of its own.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // On the news tab the dialog offers only message_read, so item 0 marks the second item
        // read and the count falls to 1.
        choose(edit, page, second, 0, "message_read");
        idleUntil(() -> screen.getUnreadCount() == 1);
        // The test expects the page to have been reloaded twice over the two markings.
        assertEquals(2, shadowOf(page).getReloadInvocations());
        // Marking an item read deletes nothing: all three notifications stay on the server.
        assertEquals(3, notices());
    }

    @Test
    public void messageActivityDeletesSelectedMessage() throws Exception {
        String first = server.addNotification(ACCOUNT, "msg");
        server.addNotification(ACCOUNT, "msg");
        signIn();
        MessageActivity screen = open(MessageActivity.class, new Intent(app(), MessageActivity.class).putExtra("get_ad", true));
        assertEquals(text(R.string.title_message), title(screen));
        WebView page = web(screen, "message");
        assertEquals(MessageWebFragment.MESSAGE_URL, loaded(page));

        // a failed or impossible request closes the progress dialog
        for (String path : new String[]{"/api/auth", "/api/notifyState"}) {
            server.failNext(path, 500);
            choose(screen.findViewById(R.id.icon_message), page, first, 1, "message_read", "message_delete");
            idleUntil(() -> !progressShown());
        }
        String root = ApiConfig.getRootUrl();
        System.setProperty(ApiConfig.ROOT_PROPERTY, "not a server");
        choose(screen.findViewById(R.id.icon_message), page, first, 1, "message_read", "message_delete");
        assertFalse(progressShown());
        System.setProperty(ApiConfig.ROOT_PROPERTY, root);
        // None of the failed attempts removed a message, so both seeded messages remain.
        assertEquals(2, notices());

        choose(screen.findViewById(R.id.icon_message), page, first, 1, "message_read", "message_delete");
        // Item 1 is message_delete, which makes the page run a delete action for the msg type.
        assertEquals("dataAction('delete','msg')", shadowOf(page).getLastEvaluatedJavascript());
        // The server drops from 2 to 1 notification once the delete has gone through.
        idleUntil(() -> notices() == 1);
    }
}
