/*
 * Robolectric tests that build their objects by hand and call them directly: the content-commit
 * wrapper, ToggleHolder enabling, and the emoji background loader. Lambdas record each call into
 * lists and counters, and one-element arrays hold state that a test changes between calls.
 */
package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputContentInfo;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiCompatInitializer;

import com.sanpro.app.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import callbacks.CallbackHolder;
import content.CommittedContent;
import hosts.Host;
import inputconnection.CommitContentConnection;
import support.ToggleItem;

/** Public parts that the app's own flow does not reach. */
@RunWith(RobolectricTestRunner.class)
public class DetachedPartsTest {
    /**
     * Robolectric's application context, used for the View and the emoji loader.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void commitContentGoesToHandlerFirst() {
        List<InputContentInfo> passedOn = new ArrayList<>();
        BaseInputConnection target = new BaseInputConnection(new View(context), false) {
            @Override
            public boolean commitContent(InputContentInfo info, int flags, Bundle opts) {
                passedOn.add(info);
                return true;
            }
        };
        List<CommittedContent> seen = new ArrayList<>();
        // The handler reads this flag on every call, so the test can switch it from consuming to
        // declining.
        boolean[] consume = {true};
        CommitContentConnection connection = new CommitContentConnection(target, (content, flags, options) -> {
            seen.add(content);
            return consume[0];
        });
        Uri gif = Uri.parse("content://keyboard/sticker.gif");
        // Wraps a content URI with a GIF description, as a keyboard sticker would arrive.
        InputContentInfo info = new InputContentInfo(gif, new ClipDescription("sticker", new String[]{"image/gif"}));

        // While the handler consumes, commitContent returns true, the handler sees a wrapper with
        // the same URI and raw info, and the target is never called.
        assertTrue(connection.commitContent(info, 0, null));
        assertEquals(gif, seen.get(0).contentInfo.getContentUri());
        assertSame(info, seen.get(0).contentInfo.getContentInfo());
        assertTrue(passedOn.isEmpty());

        // Once the handler declines, the same info goes on to the target, and the target's true is
        // returned.
        consume[0] = false;
        assertTrue(connection.commitContent(info, 0, null));
        assertEquals(List.of(info), passedOn);

        // A null info still reaches the handler, as a null entry that is third in the seen list.
        connection.commitContent(null, 0, null);
        assertNull(seen.get(2));
    }

    @Test
    public void setEnabledActivatesEnabledItemsAndNotifiesChanges() {
        int[] notified = {0};
        ToggleItem item = new ToggleItem();
        item.enabled = true;
        item.callbackHolder = new CallbackHolder();
        item.callbackHolder.notifier = (observers.Notifier) () -> notified[0]++;
        // A new item starts disabled, so it must stay inactive when the holder turns on.
        ToggleItem disabled = new ToggleItem();

        // A holder built from a plain Host starts disabled.
        ToggleHolder holder = new ToggleHolder(new Host() {
        });
        assertFalse(holder.enabled);
        holder.items.add(item);
        holder.items.add(disabled);
        // Turning the holder on activates only the enabled item and notifies it exactly once.
        holder.setEnabled(true);
        assertTrue(item.active);
        assertFalse(disabled.active);
        assertEquals(1, notified[0]);

        // Setting the same state again sends no notification; turning the holder off deactivates
        // the item and notifies a second time.
        holder.setEnabled(true);
        assertEquals(1, notified[0]);
        holder.setEnabled(false);
        assertFalse(item.active);
        assertEquals(2, notified[0]);
        // A holder built from a MainActivity starts enabled, even when the activity is null.
        assertTrue(new ToggleHolder((MainActivity) null).enabled);
    }

    @Test
    public void emojiLoaderWithoutFontProviderReportsAndShutsDown() {
        // A single-thread pool, so the test can check afterwards that the task shut it down.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        EmojiCompat.MetadataRepoLoaderCallback callback = new EmojiCompat.MetadataRepoLoaderCallback();
        // Robolectric offers no emoji font provider, so the load fails; the task must pass the
        // failure to the callback and shut the executor down.
        new BackgroundTask(new EmojiCompatInitializer.BackgroundDefaultLoader(context), callback, executor, 2).run();
        assertEquals("EmojiCompat font provider not available on this device.", callback.failure.getMessage());
        assertTrue(executor.isShutdown());
    }
}
