/*
 * Covers the server list screen. openList taps the current server name and collects the adapter's
 * items. pick taps a row and waits until the app is connected to that region with its name shown.
 * pullDown drags the list to refresh. The test checks that only free regions are listed in free
 * mode and that a second refresh right after the first is refused. It also checks that after the
 * premium switch four regions appear and Germany can be chosen.
 */
package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The server list (free regions in free mode, all in premium), pull to refresh, a pick reconnects there. */
public class ServerChoiceTest extends AppTest {

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String[] openList() {
        click(R.id.current_server_name);
        assertEquals(R.id.navigation_server_list, destination());
        // Items are read from the adapter, not from the list's child views, so each item counts
        // whether drawn or not.
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listview)).getAdapter();
        String[] names = new String[adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            // Each item is the region's display name; an item of another type would throw here.
            names[i] = (String) adapter.getItem(i);
        }
        return names;
    }

    private void pick(int position, String code, String name) {
        ListView list = activity.findViewById(R.id.listview);
        // getChildAt matches the row index only while the list's first visible row is row 0.
        list.performItemClick(list.getChildAt(position), position, position);
        idleFor(200);
        assertEquals(R.id.navigation_connect, destination());
        assertEquals(code, model.getSelectedRegionCode());
        // The selected region changes at once, but the reconnect and the shown name come later, so
        // they are awaited together.
        assertTrue(waitUntil(() -> model.getIsConnected() && !model.getConnecting()
                && code.equals(activity.mJni.getStrParam("connected_region"))
                && text(R.id.current_server_name).equals(name), 15000));
    }

    /**
     * Drags the list down as a finger pulls to refresh. The spinner's animation never ends under
     * Robolectric, so its end, which tells the listener, is played by hand.
     */
    private void pullDown() throws ReflectiveOperationException {
        SwipeRefreshLayout layout = activity.findViewById(R.id.pullToRefresh);
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Fifty moves of 20 pixels down to y 1000 from the touch at 10.
        for (int y = 20; y <= 1000; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
        // Checked first, so a gesture that failed to start a refresh is not hidden by calling
        // onRefresh by hand.
        assertTrue(layout.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // The screen's handler stops the spinner within onRefresh.
        assertFalse(layout.isRefreshing());
        idleFor(200);
    }

    @Test
    public void listsRegionsRefreshesAndReconnectsToThePickedOne() throws ReflectiveOperationException {
        launchConnected();
        assertTrue(waitUntil(() -> activity.findViewById(R.id.nav_view).getVisibility() == View.VISIBLE, 10000));
        assertEquals("[USA (free), Japan (free)]", Arrays.toString(openList()));
        assertEquals("Select a server", text(R.id.toolbar_title));

        // The store has no refresh time until the first pull sets it.
        assertNull(activity.mJni.getStore().get("refresh_timestamp"));
        pullDown();
        assertNotNull(activity.mJni.getStore().get("refresh_timestamp"));
        pullDown();
        // The second pull follows the first at once, inside the wait, so the refusal is the latest
        // toast.
        assertEquals("Please wait a moment before trying again.", ShadowToast.getTextOfLatestToast());

        // Japan is row 1 of the free list.
        pick(1, "jp-free", "Japan (free)");

        click(R.id.premium_switch);
        assertTrue(waitUntil(() -> model.getIsConnected() && !model.getConnecting()
                && "us-west".equals(activity.mJni.getStrParam("connected_region")), 15000));
        assertEquals("[USA (free), Japan (free), USA West, Germany]", Arrays.toString(openList()));
        // Germany is row 3, as the premium regions follow the free ones.
        pick(3, "de", "Germany");
    }
}
