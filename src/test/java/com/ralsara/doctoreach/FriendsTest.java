/*
 * Tests the friend features: doctors found among the phone's contacts, answering friend requests,
 * adding a friend by mobile, and the error toasts. Other users act through phone, which logs a
 * separate session into the server by SMS code and returns its token, while the test's own session
 * drives the UI. friendStatus reads the server's raw friend records by direction. afterToast
 * clears old toasts, runs an action and waits for the new toast. row, rowText and rowOf build
 * adapter views on demand to read list rows.
 */
package com.ralsara.doctoreach;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralsara.doctoreach.activities.AddFriendActivity;
import com.ralsara.doctoreach.activities.ContactUserActivity;
import com.ralsara.doctoreach.activities.DoctorbaseMainActivity;
import com.ralsara.doctoreach.activities.FriendListActivity;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.net.response.UserResponse;
import com.ralsara.doctoreach.views.DialogConfirm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class FriendsTest extends AppTestCase {
    /**
     * Mobiles of users the server already knows; the tests show their names as 张明, 李华 and 赵敏.
     */
    private static final String ZHANG = "13900000001", LI = "13900000002", ZHAO = "13900000004";

    /** The phone's contacts app: one phone number per row. */
    public static class Contacts extends ContentProvider {
        /**
         * Set by the test after the provider is registered; left empty, queries return a cursor
         * with no rows.
         */
        String[] numbers = {};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and order are ignored, so every query gets all numbers in a
            // single column.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String n : numbers) c.addRow(new Object[]{n});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsShowTheDoctorsAmongThemThenMainScreen() {
        login(ZHANG);
        // One contact is LI's number in a formatted form and the other is an unknown new mobile;
        // only LI is expected in the list.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).numbers =
                new String[]{"+86 139-0000-0002", newMobile()};
        ContactUserActivity a = open(ContactUserActivity.class, null);

        // The screen asks for READ_CONTACTS; the test grants it in the shadow app and then
        // delivers the result by hand, since Robolectric does not call back on its own.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        ListView list = a.findViewById(R.id.listView);
        // Waits for the first rows, then requires exactly one, so the unknown mobile must not be
        // listed.
        waitFor("the doctors among the contacts", () -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("李华", rowText(list, 0, R.id.textView1));
        assertEquals("北京大学第一医院", rowText(list, 0, R.id.textView2));

        click(a, R.id.btn_next);
        assertEquals(DoctorbaseMainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void friendRequestsAreAcceptedOrRejected() {
        User me = login(newMobile());
        // Two stored users send requests to me through their own sessions, so the list should show
        // two incoming requests.
        post("/v1/friends", "to=" + me._id, phone(ZHAO));
        post("/v1/friends", "to=" + me._id, phone(LI));
        FriendListActivity a = open(FriendListActivity.class, null);
        ListView list = a.findViewById(R.id.listView);
        waitFor("two requests", () -> list.getAdapter().getCount() == 2);

        // The left dialog button accepts a request and the middle one rejects it, as the stored
        // statuses show.
        answer(list, "赵敏", R.id.left);
        assertEquals("accepted", friendStatus(ZHAO, me._id));
        // After answering, the row's label changes to show the outcome.
        assertEquals("已同意", rowText(list, rowOf(list, "赵敏"), R.id.text_right));

        answer(list, "李华", R.id.middle);
        assertEquals("rejected", friendStatus(LI, me._id));
        assertEquals("已拒绝", rowText(list, rowOf(list, "李华"), R.id.text_right));
    }

    @Test
    public void addFriendByMobile() {
        User me = login(newMobile());
        AddFriendActivity a = open(AddFriendActivity.class, null);
        View row = search(a, ZHANG);
        assertEquals("张明", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.head)).getDrawable());

        // The request is stored from me to ZHANG with status requested.
        assertEquals("好友成功发送到对方，请耐心等待！", afterToast(() -> row.findViewById(R.id.iv_right).performClick()));
        assertEquals("requested", friendStatus(me.mobile, server.userByMobile(ZHANG).get("_id").getAsString()));
    }

    @Test
    public void friendRequestErrorsAreShownAsToasts() {
        User me = login(newMobile());
        String mine = session.getToken();
        String friend = newMobile(), stranger = newMobile();
        String asked = post("/v1/friends", "to=" + me._id, phone(friend));
        String id = new Gson().fromJson(asked, JsonObject.class).getAsJsonObject("data").get("_id").getAsString();
        request("PUT", "/v1/friends", "id=" + id + "&status=accepted", mine);
        // stranger only logs in, so that a user with this mobile exists; the token is not used.
        phone(stranger);
        AddFriendActivity a = open(AddFriendActivity.class, null);

        // Ten digits is not a valid mobile, so the search is refused on the spot.
        type(a, R.id.editText, "1390000000");
        assertEquals("请输入正确的手机号码", afterToast(() -> click(a, R.id.search)));
        // A well-formed but unregistered mobile finds no user.
        type(a, R.id.editText, newMobile());
        assertEquals("无搜索用户", afterToast(() -> click(a, R.id.search)));

        View self = search(a, me.mobile);
        // Adding myself gets the same toast as repeating a request already sent.
        assertEquals("不能添加自己为好友或请求已发送", afterToast(() -> self.findViewById(R.id.iv_right).performClick()));
        View accepted = search(a, friend);
        assertEquals("对方已在好友列表中", afterToast(() -> accepted.findViewById(R.id.iv_right).performClick()));
        View other = search(a, stranger);
        assertEquals("好友成功发送到对方，请耐心等待！", afterToast(() -> other.findViewById(R.id.iv_right).performClick()));
        // A second tap on the same stranger is refused because the first request is now pending.
        assertEquals("不能添加自己为好友或请求已发送", afterToast(() -> other.findViewById(R.id.iv_right).performClick()));
    }

    /** Another phone of the app logged in as this mobile; returns its token. */
    private static String phone(String mobile) {
        // The SMS code is read from the test server, so no real message is needed.
        post("/v1/authCode", "mobile=" + mobile, null);
        String json = post("/v1/loginAuthCode", "mobile=" + mobile + "&code=" + server.lastSmsCode(mobile), null);
        return new Gson().fromJson(json, UserResponse.class).data.token;
    }

    /**
     * Returns the status of the first record from fromMobile's user to toId, or null if none
     * exists; the direction matters.
     */
    private static String friendStatus(String fromMobile, String toId) {
        String from = server.userByMobile(fromMobile).get("_id").getAsString();
        for (JsonObject f : server.friends()) {
            if (from.equals(f.get("from").getAsString()) && toId.equals(f.get("to").getAsString())) {
                return f.get("status").getAsString();
            }
        }
        return null;
    }

    private static String afterToast(Runnable action) {
        // Resetting first keeps an earlier toast from being read as the result of this action.
        ShadowToast.reset();
        action.run();
        waitFor("a toast", () -> toast() != null);
        return toast();
    }

    /**
     * Builds a fresh view for the position without a convertView, so each read reflects the
     * adapter's current data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * Finds the row whose name label matches, and fails the test if no row has it.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(rowText(list, i, R.id.textView1))) return i;
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the row's 接受 label and answers the dialog with the given button. */
    private static void answer(ListView list, String name, int button) {
        // The row must still be unanswered, showing 接受, before it is tapped.
        TextView label = row(list, rowOf(list, name)).findViewById(R.id.text_right);
        assertEquals("接受", label.getText().toString());
        label.performClick();
        // The dialog must name the requester, and either button ends in the same success toast.
        DialogConfirm dialog = (DialogConfirm) ShadowDialog.getLatestDialog();
        assertEquals("是否接受\"" + name + "\"的好友请求！", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        assertEquals("好友处理成功！", afterToast(() -> dialog.findViewById(button).performClick()));
    }

    private static View search(AddFriendActivity a, String mobile) {
        type(a, R.id.editText, mobile);
        click(a, R.id.search);
        ListView list = a.findViewById(R.id.listView);
        // Waits until the only row's tag is the User with this mobile, so a row left from an
        // earlier search is not taken for the new result.
        waitFor("search result " + mobile, () -> list.getAdapter().getCount() == 1
                && mobile.equals(((User) row(list, 0).findViewById(R.id.iv_right).getTag()).mobile));
        return row(list, 0);
    }
}
