/*
 * Robolectric tests drive MyConsultActivity against a server that they prepare over HTTP. They use
 * visit helpers from ConsultFlowTest and screen helpers from AppTestCase (login, open, waitFor,
 * nextStarted). The first test fills one group past its first page and pulls to load more, then
 * checks that each visit appears exactly once. It also checks that a returned visit opens the
 * create screen, and that a broadcast reloads the returned group after a server-side change. The
 * second test puts one visit in each status and checks the group headers and counts for both the
 * base and the upper side. It also checks which screen a row opens.
 */
package com.ralsara.doctoreach;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ralsara.doctoreach.activities.ConsultCreateActivity;
import com.ralsara.doctoreach.activities.ConsultFeedbackActivity;
import com.ralsara.doctoreach.activities.MyConsultActivity;
import com.ralsara.doctoreach.activities.PatientConfirmActivity;
import com.ralsara.doctoreach.models.Visit;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.ralsara.doctoreach.ConsultFlowTest.freshUser;
import static com.ralsara.doctoreach.ConsultFlowTest.header;
import static com.ralsara.doctoreach.ConsultFlowTest.moveTo;
import static com.ralsara.doctoreach.ConsultFlowTest.newVisit;
import static com.ralsara.doctoreach.ConsultFlowTest.put;
import static com.ralsara.doctoreach.ConsultFlowTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J15: a fresh base doctor's consults in MyConsultActivity, set up over HTTP with a fresh upper doctor. */
public class MyConsultTest extends AppTestCase {

    @Test
    public void loadMoreShowsEachVisitOnceAndPushReloadsReturned() throws Exception {
        // Index 0 of each pair is what login takes, and index 1 is what the HTTP helpers take as
        // the user's credential.
        String[] upper = freshUser("上级医生"), base = freshUser("基层医生");
        List<String> sent = new ArrayList<>();
        // Eleven visits is one more than the first page's ten rows, so the pull below has exactly
        // one visit left to bring.
        for (int i = 0; i < 11; i++) {
            sent.add(newVisit(base[1]));
            moveTo(sent.get(i), "visitCommitted", base[1], upper);
        }
        // A twelfth visit is moved to upperRetreated so that the returned group has a row to tap,
        // and a count of one for the reload below to raise.
        moveTo(newVisit(base[1]), "upperRetreated", base[1], upper);
        login(base[0]);
        MyConsultActivity a = open(MyConsultActivity.class, null);
        ExpandableListView list = a.findViewById(R.id.list_visit);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        SwipyRefreshLayout swipe = a.findViewById(R.id.layout_swipe);
        // At this point the header already counts all eleven while the group holds only ten rows.
        // The check also waits for the refresh spinner to stop before the pull starts.
        waitFor("first page", () -> header(list, 2).equals("反馈中(11条)") && adapter.getChildrenCount(2) == 10
                && !swipe.isRefreshing());

        // A negative dy drags upward: with -400, the ten moves step -40, -80 … down to -400.
        pull(swipe, -400);
        // The wait is "at least 11" so that a duplicated row still ends the wait, and then fails
        // the exact count below instead of timing out.
        waitFor("next page", () -> adapter.getChildrenCount(2) >= 11);
        Set<String> shown = new HashSet<>();
        // Ids go into a set, so duplicates collapse. The count of eleven, together with set
        // equality, proves that each sent visit is shown once and none is shown twice.
        for (int i = 0; i < adapter.getChildrenCount(2); i++) shown.add(((Visit) adapter.getChild(2, i))._id);
        assertEquals(11, adapter.getChildrenCount(2));
        assertEquals(new HashSet<>(sent), shown);

        // Child position -1 is used for the group header before row 0 is tapped, the same pattern
        // the second test follows before it waits for rows.
        tap(list, 4, -1);
        tap(list, 4, 0);
        Intent open = nextStarted();
        assertEquals(ConsultCreateActivity.class.getName(), open.getComponent().getClassName());
        // The visit travels to the create screen as the serializable "extra_params" extra, with
        // its returned status kept.
        assertEquals("upperRetreated", ((Visit) open.getSerializableExtra("extra_params")).status);

        // The upper doctor returns the first committed visit on the server alone. The app learns
        // of it only through the broadcast that follows.
        put("/v1/visit/upper/retreat", "id=" + sent.get(0), upper[1]);
        // The "extra_page" value names the status whose group should reload, so the returned count
        // goes from one to two.
        app.sendBroadcast(new Intent("action_newhealth").putExtra("extra_page", "upperRetreated"));
        waitFor("returned reloaded", () -> header(list, 4).equals("已退回(2条)") && adapter.getChildrenCount(4) == 2);
    }

    @Test
    public void statusGroupsAndCountsForEachSide() {
        String[] upper = freshUser("上级医生"), base = freshUser("基层医生");
        // One visit is made for each of the eight statuses.
        for (String status : new String[]{"visitCreated", "visitProcessed", "visitCommitted", "upperAccepted",
                "upperFeedbacked", "baseProcessed", "baseFeedbacked", "upperRetreated"}) {
            moveTo(newVisit(base[1]), status, base[1], upper);
        }
        login(base[0]);
        ExpandableListView list = open(MyConsultActivity.class, null).findViewById(R.id.list_visit);
        // On the base side the eight statuses fold into five groups whose counts add to eight. The
        // committed visits sit in the third group, as in the first test, and the returned one sits
        // in the last.
        waitFor("counts", () -> headers(list).equals("[创建中(2条), 待反馈(2条), 反馈中(2条), 已反馈(1条), 已退回(1条)]"));
        tap(list, 0, -1);
        waitFor("creating rows", () -> list.getExpandableListAdapter().getChildrenCount(0) == 2);
        for (int i = 0; i < 2; i++) {
            Visit visit = (Visit) list.getExpandableListAdapter().getChild(0, i);
            tap(list, 0, i);
            // Row order within the group is not fixed, so the expected screen is chosen from each
            // row's own status: created visits open the patient confirmation, and the other opens
            // the create screen.
            Class<?> screen = visit.status.equals("visitCreated") ? PatientConfirmActivity.class : ConsultCreateActivity.class;
            assertEquals(screen.getName(), nextStarted().getComponent().getClassName());
        }
        tap(list, 1, -1);
        waitFor("waiting rows", () -> list.getExpandableListAdapter().getChildrenCount(1) == 2);
        tap(list, 1, 0);
        assertEquals(ConsultFeedbackActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The same visits seen by the upper doctor add up to five: none are creating or returned,
        // and three are counted as handled.
        login(upper[0]);
        ExpandableListView upperList = open(MyConsultActivity.class, null).findViewById(R.id.list_visit);
        waitFor("upper counts", () -> headers(upperList).equals("[创建中(0条), 待处理(1条), 处理中(1条), 已处理(3条), 已退回(0条)]")
                && upperList.getExpandableListAdapter().getChildrenCount(1) == 1);
        tap(upperList, 1, -1);
        tap(upperList, 1, 0);
        // Tapping a pending row on the upper side starts no activity at all.
        assertNull(nextStarted());
    }

    /**
     * Collects every group's header and joins them with List.toString, as "[a, b, …]", so that all
     * counts compare as one string.
     */
    private static String headers(ExpandableListView list) {
        List<String> all = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) all.add(header(list, g));
        return all.toString();
    }

    /**
     * The finger's drag over the list (dy < 0 pulls up at the bottom: load more). The layout then runs its spinner's
     * animation, which ends only on a drawn display; its end is delivered to the layout's own listener.
     */
    private static void pull(View layout, float dy) throws Exception {
        // All events share one down time t. Ten moves arrive 16 ms apart, at t+16 through t+160,
        // and the up comes 16 ms after the last move.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f, y = layout.getHeight() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x, y + dy, 0));
        // The private listener is read by reflection and its onAnimationEnd is called directly,
        // since the spinner's animation never finishes without a drawn display.
        Field end = SwipyRefreshLayout.class.getDeclaredField("mRefreshListener");
        end.setAccessible(true);
        ((Animation.AnimationListener) end.get(layout)).onAnimationEnd(null);
        // Idling the main looper runs whatever the listener posted, such as the load-more request
        // and its row update.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
