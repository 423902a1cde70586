/*
 * Exercises the pro purchase, restore, login, payment callback and about screens against
 * StandInServer, started before each test and stopped after it. Tests wait with until for a toast,
 * a preference or a finishing activity to show the result. Logins are driven by registering a QQ
 * login activity with the package manager and answering it, or by building the intents WeChat's
 * entry activities receive. Outcomes are read from the app's preferences, where "id" holds the
 * user id and "ctft" is checked after each path, from the latest toast, from started activities
 * and from the server's recorded calls.
 */
package com.solderia.bandone;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.api.BandOneApi;

import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.tauth.Tencent;
import com.solderia.bandone.wxapi.QQPayCallbackActivity;
import com.solderia.bandone.wxapi.WXEntryActivity;
import com.solderia.bandone.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.sdk.ShadowCrashReport;
import stubs.sdk.ShadowMobclickAgent;
import stubs.sdk.ShadowUMConfigure;
import storage.StoragePaths;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pro status, purchase and login (jobs 22, 23, 25, 27 to 32) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUMConfigure.class, ShadowMobclickAgent.class, ShadowCrashReport.class})
public class ProTest
{
    @Before
    public void startServer() throws Exception
    {
        StandInServer.start();
    }

    @After
    public void stopServer()
    {
        StandInServer.stop();
    }

    /** Runs the main looper until the condition holds: the screens' server calls run on threads of their own. */
    private static void until(Callable<Boolean> condition) throws Exception
    {
        // Checks the condition first; otherwise fails once 10 s have passed, idles the main looper
        // and sleeps 20 ms before checking again; when it holds, TestApp.settle runs once more.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20))
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TestApp.settle();
    }

    private static void tap(View view)
    {
        // Calls onTouchEvent directly at (0, 0), so no touch listener runs and the looper is not
        // idled afterwards.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id)
    {
        // Resolves a string resource through the application, for comparing with toasts.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static BuyProActivity buyPro() throws Exception
    {
        // setup takes the activity through to resumed; the wait ends once the price label shows a
        // price starting with ¥ or the get_price_failed toast appears, and the null check covers
        // the label not yet existing.
        final BuyProActivity buy = Robolectric.buildActivity(BuyProActivity.class).setup().get();
        until(() -> buy.findViewById(R.id.priceLabel) != null && (((TextView) buy.findViewById(R.id.priceLabel)).getText().toString().startsWith("¥")
                || text(R.string.get_price_failed).equals(toast())));
        return buy;
    }

    /** The QQ app's login screen, as installed on the phone, and the result it sends back for an openid. */
    private static Intent qqLogin(Activity activity, String openid) throws Exception
    {
        ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.LoginActivity");
        // Adding the login activity with an intent filter for Tencent.ACTION_LOGIN makes that
        // action resolve; the returned result carries ret 0, the openid and an access token of T
        // followed by the openid.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(qq);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(qq, new IntentFilter(Tencent.ACTION_LOGIN));
        return new Intent().putExtra(Tencent.KEY_RESPONSE, "{\"ret\":0,\"openid\":\"" + openid + "\",\"access_token\":\"T" + openid + "\"}");
    }

    /** The intent that WeChat sends back to the app's entry activities with a response. */
    private static Intent fromWeChat(Class<?> entry, BaseResp resp)
    {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // Held in one variable because it goes both into the CONTENT extra and into the CHECK_SUM
        // call, so the two use the same text.
        String content = "weixin://sendresp";
        return new Intent(RuntimeEnvironment.getApplication(), entry).putExtras(extras)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content).putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CHECK_SUM, a.a(content, Build.SDK_INT, "com.tencent.mm"));
    }

    private static int aboutUserId()
    {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView label = about.findViewById(R.id.userIdLabel);
        // Builds a fresh AboutActivity on each call; a hidden label gives -1, and a shown one must
        // hold a whole number or parseInt throws.
        return label.getVisibility() == View.VISIBLE ? Integer.parseInt(label.getText().toString()) : -1;
    }

    @Test
    public void buyShowsThePriceAndAsksForALoginThatQqCompletes() throws Exception
    {
        assertEquals("YOUR_BUGLY_APP_ID", ShadowCrashReport.appId);
        assertEquals("YOUR_UMENG_APP_KEY", ShadowUMConfigure.appKey);
        BuyProActivity buy = buyPro();
        // The server's price appears as ¥18.00.
        assertEquals("¥18.00", ((TextView) buy.findViewById(R.id.priceLabel)).getText().toString());

        // With no id stored, pay opens the login dialog instead of paying.
        tap(buy.findViewById(R.id.payButton));
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        // Without the QQ app the login reports "not installed" and nothing is stored.
        login.findViewById(R.id.loginQQButton).performClick();
        assertFalse(login.isShowing());
        // getInt returns the default -1 only when no id was written.
        assertEquals(-1, TestApp.prefs().getInt("id", -1));

        // The QQ login activity is registered only now, so this second try resolves and starts it.
        Intent result = qqLogin(buy, "buyer");
        tap(buy.findViewById(R.id.payButton));
        ShadowDialog.getLatestDialog().findViewById(R.id.loginQQButton).performClick();
        Intent opened = shadowOf(buy).getNextStartedActivity();
        assertEquals(Tencent.ACTION_LOGIN, opened.getAction());
        // The started intent is answered with RESULT_OK and the prepared response, as the QQ app
        // would return it.
        shadowOf(buy).receiveResult(opened, Activity.RESULT_OK, result);
        until(() -> TestApp.prefs().getInt("id", -1) > 0);
        assertEquals(text(R.string.login_success), toast());
        // With true as the default, this passes only if ctft was written as false, not merely left
        // out.
        assertFalse(TestApp.prefs().getBoolean("ctft", true));
        assertEquals(TestApp.prefs().getInt("id", -1), aboutUserId());
    }

    @Test
    public void aboutOpensAgreementAndPrivacyAndGoesBack()
    {
        assertEquals(-1, aboutUserId());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        tap(about.findViewById(R.id.userAgreementButton));
        // Each button starts WebViewActivity with its own showType; 0 is returned when the extra
        // is missing.
        assertEquals(WebViewActivity.USER_AGREEMENT_TYPE, shadowOf(about).getNextStartedActivity().getIntExtra("showType", 0));
        tap(about.findViewById(R.id.privacyPolicyButton));
        assertEquals(WebViewActivity.PRIVACY_POLICY_TYPE, shadowOf(about).getNextStartedActivity().getIntExtra("showType", 0));
        about.findViewById(R.id.backButton).performClick();
        assertEquals(LoadingActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertTrue(about.isFinishing());
    }

    @Test
    public void restoreAndWeChatLogInToLastingIdsAndLeaveTheFlagOff() throws Exception
    {
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        Intent result = qqLogin(restore, "restorer");
        // The restore screen has its own QQ button, driven the same way as the one in the login
        // dialog.
        restore.findViewById(R.id.loginQQButton).performClick();
        shadowOf(restore).receiveResult(shadowOf(restore).getNextStartedActivity(), Activity.RESULT_OK, result);
        until(() -> TestApp.prefs().getInt("id", -1) > 0);
        int qqId = TestApp.prefs().getInt("id", -1);
        assertEquals(text(R.string.login_success), toast());
        assertFalse(TestApp.prefs().getBoolean("ctft", true));
        assertEquals(qqId, aboutUserId());

        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "wx-code";
        auth.errCode = BaseResp.ErrCode.ERR_OK;
        // An ERR_OK auth response with a code goes straight to WXEntryActivity, which must finish
        // before the id is read.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, auth)).setup().get();
        until(entry::isFinishing);
        int wxId = TestApp.prefs().getInt("id", -1);
        // The WeChat login yields a different user, whose id replaces the QQ one in the
        // preferences and on the about screen.
        assertTrue(wxId > 0 && wxId != qqId);
        assertFalse(TestApp.prefs().getBoolean("ctft", true));
        assertEquals(wxId, aboutUserId());
        // The same openid logs in to the same user again.
        assertEquals(qqId, BandOneApi.loginQq("restorer"));

        // The same response, now cancelled, makes the entry finish at once with no wait, and the
        // stored id stays the WeChat one.
        auth.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, auth)).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals(wxId, TestApp.prefs().getInt("id", -1));
    }

    @Test
    public void eachPayPathEndsUnpaid() throws Exception
    {
        // The id comes from the server directly, so pay skips the login dialog; the first pay tap
        // then asks for READ_PHONE_STATE.
        TestApp.prefs().edit().putInt("id", BandOneApi.loginQq("payer")).commit();
        BuyProActivity buy = buyPro();
        tap(buy.findViewById(R.id.payButton));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(buy).getLastRequestedPermission().requestedPermissions[0]);
        // Granted on the application so the later pay taps go on to each payment method.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        // Each check box picks a method before pay: Alipay reaches the server with the stored id
        // and then toasts pay_failed, WeChat Pay toasts wx_not_installed, and QQ Pay toasts
        // wait_for_qqpay.
        buy.findViewById(R.id.alipayCheck).performClick();
        tap(buy.findViewById(R.id.payButton));
        until(() -> text(R.string.pay_failed).equals(toast()));
        assertTrue(StandInServer.calls.contains("/order/alipay id=" + TestApp.prefs().getInt("id", -1)));

        buy.findViewById(R.id.wxpayCheck).performClick();
        tap(buy.findViewById(R.id.payButton));
        assertEquals(text(R.string.wx_not_installed), toast());

        buy.findViewById(R.id.qqpayCheck).performClick();
        tap(buy.findViewById(R.id.payButton));
        assertEquals(text(R.string.wait_for_qqpay), toast());
        // With false as the default this holds whether ctft is absent or false; it rules out only
        // true.
        assertFalse(TestApp.prefs().getBoolean("ctft", false));
    }

    @Test
    public void payCallbacksHaveTheServerVerifyAndClose() throws Exception
    {
        PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_OK;
        pay.extData = "wx-trade";
        // A successful WeChat payment response carrying extData wx-trade makes the entry ask the
        // server to verify that trade before it finishes.
        WXPayEntryActivity wxPay = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, pay)).setup().get();
        until(wxPay::isFinishing);
        assertTrue(StandInServer.calls.contains("/verify/wxpay trade=wx-trade"));

        pay.errCode = BaseResp.ErrCode.ERR_COMM;
        // A failed one finishes at once with pay_failed, with no wait.
        wxPay = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, pay)).setup().get();
        assertTrue(wxPay.isFinishing());
        assertEquals(text(R.string.pay_failed), toast());

        // The QQ Pay callback carries the pay command, a return code of 0 and the serial, which
        // the verify call uses as the trade.
        Intent qqResult = new Intent(RuntimeEnvironment.getApplication(), QQPayCallbackActivity.class)
                .putExtra(OpenApiFactory.EXTRA_COMMAND, "pay").putExtra(OpenApiFactory.EXTRA_RET_CODE, 0)
                .putExtra(OpenApiFactory.EXTRA_SERIAL_NUMBER, "qq-serial");
        QQPayCallbackActivity qqPay = Robolectric.buildActivity(QQPayCallbackActivity.class, qqResult).setup().get();
        until(qqPay::isFinishing);
        assertTrue(StandInServer.calls.contains("/verify/qqpay trade=qq-serial"));
        // A failed QQ payment toasts and closes too, with nothing to verify.
        qqPay = Robolectric.buildActivity(QQPayCallbackActivity.class, qqResult.putExtra(OpenApiFactory.EXTRA_RET_CODE, -1)).setup().get();
        assertTrue(qqPay.isFinishing());
        assertEquals(text(R.string.pay_failed), toast());
        assertFalse(TestApp.prefs().getBoolean("ctft", false));
    }

    @Test
    public void proDialogSavesTempBeforeBuyAndOpensRestoreAndContact() throws Exception
    {
        MainActivity main = TestApp.startMain();
        // onItemSelected(0) opens the pro dialog; its contact button opens a second, separate
        // dialog.
        main.onItemSelected(0);
        Dialog pro = ShadowDialog.getLatestDialog();
        tap(pro.findViewById(R.id.contactButton));
        assertNotSame(pro, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        main.onItemSelected(0);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.buyProButton));
        // Buying first saves the project as temp.bop; the path is joined as strings, so projectDir
        // must end with a separator.
        assertTrue(new File(StoragePaths.projectDir + "temp.bop").exists());
        assertTrue(main.isFinishing());
        assertEquals(BuyProActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The first activity has finished, so a new one is started for the restore path.
        main = TestApp.startMain();
        main.onItemSelected(0);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.restoreProButton));
        assertTrue(main.isFinishing());
        assertEquals(RestoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshProStatusToastsAndKeepsTheFlagWhenTheServerIsDown() throws Exception
    {
        MainActivity main = TestApp.startMain();
        // Action 2 refreshes pro status; with no stored id it only toasts request_login.
        main.onAction(2);
        assertEquals(text(R.string.request_login), toast());

        TestApp.prefs().edit().putInt("id", BandOneApi.loginWeChat("refresher")).commit();
        main.onAction(2);
        until(() -> text(R.string.refreshing_pro_finish).equals(toast()));
        // With true as the default, this passes only if the refresh wrote ctft as false for this
        // user.
        assertFalse(TestApp.prefs().getBoolean("ctft", true));

        StandInServer.stop();
        // With the server stopped, getUserVip returns a negative value, and the refresh below
        // keeps the ctft value set just before it.
        assertTrue(BandOneApi.getUserVip(1) < 0);
        TestApp.prefs().edit().putBoolean("ctft", true).commit();
        // Clearing the toast history makes until wait for a new refreshing_pro_finish toast
        // instead of matching the earlier one.
        ShadowToast.reset();
        main.onAction(2);
        until(() -> text(R.string.refreshing_pro_finish).equals(toast()));
        assertTrue(TestApp.prefs().getBoolean("ctft", false));

        // Without the price, pay stays shut: no login dialog.
        TestApp.prefs().edit().remove("id").commit();
        // buyPro returns here on the get_price_failed toast, since the server is still stopped.
        BuyProActivity buy = buyPro();
        assertEquals(text(R.string.get_price_failed), toast());
        Dialog before = ShadowDialog.getLatestDialog();
        tap(buy.findViewById(R.id.payButton));
        // The latest dialog is the same object as before the tap, so pay opened none.
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
