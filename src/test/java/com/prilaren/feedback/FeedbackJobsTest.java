/*
 * Tests the feedback chat, the unread badges, the refund form and the refund progress screens end
 * to end against a local StubServer loaded from stubs/server/data. The server is one static
 * instance that other test classes reuse. The tests seed it (reply, applyRefund, decide), switch
 * its availability, and read back what it kept per user. They drive the screens through AppDriver
 * and read them with the text, rows and holder helpers, which run on the main thread. Server
 * answers arrive asynchronously, so checks on remote state go through waitUntil, which other test
 * classes also import.
 */
package com.prilaren.feedback;

import static com.prilaren.indie.testing.AppDriver.click;
import static com.prilaren.indie.testing.AppDriver.onMain;
import static com.prilaren.indie.testing.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.feedback.message.FeedbackUser;
import com.prilaren.feedback.message.holder.MessageImageHolder;
import com.prilaren.feedback.message.holder.MessageOptionHolder;
import com.prilaren.feedback.message.holder.MessageTextHolder;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.StubServer;

/** The feedback page, the unread badges, the refund form and the refund progress. */
public class FeedbackJobsTest extends AppTest {

    public static final StubServer SERVER = FeedbackJobsTest.startServer();

    /**
     * Called from the static field's initializer. A failure to start is rethrown as an
     * AssertionError carrying the cause, so the class fails as soon as it is initialized.
     */
    static StubServer startServer() {
        try {
            return StubServer.startLocal(new File("stubs/server/data"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void feedbackPageShowsConversationAndServerUnreadCount() throws Exception {
        String user = FeedbackUser.getUserId();
        SERVER.reply(user, "您好，您反馈的问题已经修复");
        // The unread count is read after the reply is added, so both badges must show a figure
        // that includes it.
        String unread = String.valueOf(SERVER.unread(user));
        // n is the number of messages the server keeps for this user. The list must show exactly
        // that many rows once loaded.
        int n = SERVER.kept("messages", user).size();
        Activity main = AppDriver.startApp();
        waitUntil(() -> unread.equals(text(main, R.id.tv_unread)));

        Activity page = openFeedbackPage(main, unread);
        RecyclerView list = page.findViewById(R.id.rv_messages);
        waitUntil(() -> rows(list) == n);
        // Row n - 1 is the seeded reply. Opening the page must also clear the server's unread
        // count.
        assertEquals("您好，您反馈的问题已经修复", text(holder(list, n - 1).itemView, R.id.chat_item_content_text));
        assertEquals(0, SERVER.unread(user));

        send(page, "你好");
        // Sending adds two rows. The second, at n + 1, holds the question options.
        waitUntil(() -> rows(list) == n + 2);
        MessageOptionHolder options = holder(list, n + 1);
        RecyclerView questions = options.itemView.findViewById(R.id.rv_options);
        // Picking the second option (child 1) adds two more rows, and the answer text is at n + 3.
        click(onMain(() -> questions.getChildAt(1)));
        waitUntil(() -> rows(list) == n + 4);
        assertEquals("导出的视频保存在系统相册中。", text(((MessageTextHolder) holder(list, n + 3)).itemView, R.id.chat_item_content_text));

        click(page, R.id.tv_pick_image);
        pickImage(page);
        // The image adds two rows as well, with the image message at n + 4. The server must keep
        // all n + 6 messages, with the image stored under its files/ path.
        waitUntil(() -> rows(list) == n + 6);
        assertTrue(holder(list, n + 4) instanceof MessageImageHolder);
        List<Map<String, Object>> kept = SERVER.kept("messages", user);
        assertEquals(n + 6, kept.size());
        assertTrue(String.valueOf(kept.get(n + 4).get("imageUrl")).startsWith(SERVER.getBaseUrl() + "files/"));
    }

    @Test
    public void refundButtonOpensFormThatRemindsThenSubmits() throws Exception {
        String user = FeedbackUser.getUserId();
        Activity page = openFeedbackPage(AppDriver.startApp(), null);
        RecyclerView list = page.findViewById(R.id.rv_messages);
        waitUntil(() -> rows(list) > 0);
        // n is the number of rows already shown, whatever history this user has.
        int n = rows(list);
        send(page, "我要退款");
        waitUntil(() -> rows(list) == n + 2);
        // The last row, the answer to the refund request, must show the refund button.
        View refund = holder(list, rows(list) - 1).itemView.findViewById(R.id.tv_refund);
        assertEquals(View.VISIBLE, refund.getVisibility());
        SERVER.setAvailable(false);
        click(refund);
        RefundFormActivity offline = waitFor(RefundFormActivity.class);
        AppDriver.pause(500);
        // Offline the reason menu has 5 entries. Online below it has 6, and server availability is
        // the only difference between the two.
        assertEquals(5, (int) onMain(() -> ((ViewGroup) offline.findViewById(R.id.ll_refund_reason_menu_add)).getChildCount()));
        AppDriver.pause(600);
        // Submitting the empty form shows all three reminders instead of sending.
        click(offline, R.id.tv_submit);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.tv_remind_reason).getVisibility());
        assertEquals(offline.getString(R.string.text_remind), text(offline, R.id.tv_remind_details));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.tv_remind_order_details).getVisibility());
        onMain(offline::onBackPressed);
        waitFor(FeedbackActivity.class);

        SERVER.setAvailable(true);
        click(refund);
        RefundFormActivity form = waitFor(RefundFormActivity.class);
        ViewGroup reasons = form.findViewById(R.id.ll_refund_reason_menu_add);
        waitUntil(() -> onMain(reasons::getChildCount) == 6);
        AppDriver.pause(600);
        click(form, R.id.rl_reason_bar);
        AppDriver.pause(600);
        // Child 0 is the reason the checks expect. Choosing it also shows the order-details tip.
        click(reasons.getChildAt(0));
        assertEquals("重复扣款", text(form, R.id.tv_refund_reason));
        assertEquals(View.VISIBLE, form.findViewById(R.id.tv_order_details_tip).getVisibility());
        type(form, R.id.et_details_content, "扣了两次");
        AppDriver.pause(600);
        // With only these short details, submit shows the second reminder text instead.
        click(form, R.id.tv_submit);
        assertEquals(form.getString(R.string.text_remind_2), text(form, R.id.tv_remind_details));

        type(form, R.id.et_details_content, "同一个会员扣了两次费用，请退回一笔");
        type(form, R.id.et_order_num, "4200001234");
        // The amount field keeps two decimals, so 12.345 reads back as 12.34, and the server later
        // receives 12.34.
        type(form, R.id.et_refund_num, "12.345");
        type(form, R.id.et_vx_num, "wx_user");
        assertEquals("12.34", text(form, R.id.et_refund_num));
        AppDriver.pause(600);
        // One image each for order details and evidence, matching the single dealPics and
        // otherPics entries checked below.
        click(form, R.id.cv_details_empty);
        pickImage(form);
        AppDriver.pause(600);
        click(form, R.id.cv_evidence_empty);
        pickImage(form);
        // The evidence counter must read 1/3 and the submit button must be selected before it is
        // pressed.
        waitUntil(() -> "1/3".equals(text(form, R.id.tv_evi_num)) && form.findViewById(R.id.tv_submit).isSelected());
        AppDriver.pause(600);
        click(form, R.id.tv_submit);

        ViewGroup root = form.findViewById(R.id.root_view);
        // The confirmation dialog is the root view's last child. Its title identifies it before
        // its confirm button is clicked.
        waitUntil(() -> form.getString(R.string.ask_2_title).equals(text(root.getChildAt(root.getChildCount() - 1), R.id.tv_title)));
        click(root.getChildAt(root.getChildCount() - 1).findViewById(R.id.tv_sure));
        RefundProcessActivity progress = waitFor(RefundProcessActivity.class);
        RecyclerView cards = progress.findViewById(R.id.rv_progress);
        // The list shows one card per refund the server keeps. Card 0 holds the order just
        // submitted, waiting for review.
        waitUntil(() -> rows(cards) == SERVER.kept("refunds", user).size());
        View card = holder(cards, 0).itemView;
        assertEquals("4200001234", text(card, R.id.tv_order_num));
        assertEquals(form.getString(R.string.text_wait_check_title), text(card, R.id.tv_check_status));

        Map<?, ?> applied = (Map<?, ?>) SERVER.kept("refunds", user).get(0).get("refund");
        assertEquals(12.34, ((Number) applied.get("wxorderMoney")).doubleValue(), 0.001);
        assertEquals("重复扣款", applied.get("refundReason"));
        assertEquals(1, ((List<?>) applied.get("dealPics")).size());
        assertEquals(1, ((List<?>) applied.get("otherPics")).size());

        // the form's result reaches the feedback page, which shows the progress entry on return
        click(progress, R.id.btn_back);
        assertEquals(View.VISIBLE, waitFor(FeedbackActivity.class).findViewById(R.id.tv_refund_progress).getVisibility());
    }

    @Test
    public void refusedRefundCanBeAppliedForAgainWithTheFormFilledIn() throws Exception {
        String user = FeedbackUser.getUserId();
        // Seeds an earlier application for this user, then has the server refuse it with a reason
        // that uses <b> markup.
        Map<String, Object> earlier = new HashMap<>();
        earlier.put("appId", "intromaker");
        earlier.put("refundReason", "付款后未能成功解锁VIP资源");
        earlier.put("refundReasonDetail", "付款成功但会员没有生效");
        earlier.put("wxorderNum", "4200009999");
        earlier.put("wxorderMoney", 30.0);
        earlier.put("wxid", "wx_user");
        earlier.put("dealPics", Arrays.asList(SERVER.getBaseUrl() + "files/deal.jpg"));
        earlier.put("otherPics", Arrays.asList());
        SERVER.applyRefund(user, earlier);
        // The card must show the status without the _1 suffix and the reason with the <b> tags
        // removed.
        SERVER.decide(user, 0, 2, "拒绝退款_1", "截图中的订单号<b>(4200009999)<b/>与填写的<b>不一致<b/>");
        // Setting SHOW_REFUND_ENTRY in SP_NAME lets the page show the progress entry without a
        // refund made in this run. commit writes it before the app starts.
        AppDriver.context().getSharedPreferences("SP_NAME", Context.MODE_PRIVATE).edit()
                .putBoolean("SHOW_REFUND_ENTRY", true).commit();

        Activity page = openFeedbackPage(AppDriver.startApp(), null);
        View entry = page.findViewById(R.id.tv_refund_progress);
        assertEquals(View.VISIBLE, entry.getVisibility());
        click(entry);
        RefundProcessActivity progress = waitFor(RefundProcessActivity.class);
        RecyclerView cards = progress.findViewById(R.id.rv_progress);
        waitUntil(() -> rows(cards) == SERVER.kept("refunds", user).size());
        View card = holder(cards, 0).itemView;
        assertEquals("拒绝退款", text(card, R.id.tv_check_status));
        assertEquals("截图中的订单号(4200009999)与填写的不一致", text(card, R.id.tv_content));
        View again = card.findViewById(R.id.tv_refund_again);
        assertEquals(View.VISIBLE, again.getVisibility());

        click(again);
        RefundFormActivity form = waitFor(RefundFormActivity.class);
        // Applying again opens the form filled from the refused application: order number, one
        // deal picture (1/3), reason, amount 30.0 and account id.
        waitUntil(() -> "4200009999".equals(text(form, R.id.et_order_num)) && "1/3".equals(text(form, R.id.tv_order_details_num)));
        assertEquals("付款后未能成功解锁VIP资源", text(form, R.id.tv_refund_reason));
        assertEquals("30.0", text(form, R.id.et_refund_num));
        assertEquals("wx_user", text(form, R.id.et_vx_num));
    }

    /** Home → settings → the feedback row; the settings badge shows the count the home screen got. */
    private static Activity openFeedbackPage(Activity main, String badge) throws Exception {
        click(main, R.id.iv_menu_setting);
        Activity settings = waitFor(Class.forName("com.prilaren.indie.activity.SettingActivity").asSubclass(Activity.class));
        // A null badge skips the settings badge check, for tests that seed no reply.
        if (badge != null) {
            assertEquals(badge, text(settings, R.id.tv_unread));
        }
        click(settings, R.id.rl_feedback);
        return waitFor(FeedbackActivity.class);
    }

    private static void send(Activity page, String text) {
        type(page, R.id.et_input, text);
        click(page, R.id.tv_send);
    }

    /** Answers the picker the activity just opened with a picture from the device. */
    private static void pickImage(Activity activity) throws Exception {
        File png = File.createTempFile("shot", ".png", AppDriver.context().getCacheDir());
        Bitmap bitmap = Bitmap.createBitmap(900, 1600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Robolectric's receiveResult delivers the result as the answer to the request the
        // activity started with a matching GET_CONTENT image intent. The result points at a
        // 900×1600 PNG in the cache directory.
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        onMain(() -> shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png))));
        AppDriver.idle();
    }

    private static void type(Activity activity, int id, String text) {
        onMain(() -> ((EditText) activity.findViewById(id)).setText(text));
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return onMain(() -> {
            // Returns null when the parent or the view is missing. Callers compare with
            // constant.equals(...), so a missing view just keeps waitUntil waiting.
            TextView view = parent == null ? null : parent.findViewById(id);
            return view == null ? null : view.getText().toString();
        });
    }

    private static int rows(RecyclerView list) {
        // Counts adapter items, not laid-out children, so off-screen rows count too.
        return onMain(() -> list.getAdapter().getItemCount());
    }

    /** The row at position, scrolled into view. */
    @SuppressWarnings("unchecked")
    private static <T extends RecyclerView.ViewHolder> T holder(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the list is
        // scrolled and the looper idled first.
        onMain(() -> list.scrollToPosition(position));
        AppDriver.idle();
        return onMain(() -> (T) list.findViewHolderForAdapterPosition(position));
    }

    /** Lets the device run until the condition holds (network answers arrive on other threads). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each of the 200 rounds sleeps 25 ms so other threads can deliver, then calls
        // AppDriver.pause(25), giving the 10 s the message names.
        for (int i = 0; i < 200; i++) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(25);
            AppDriver.pause(25);
        }
        throw new AssertionError("condition not met within 10 s");
    }
}
