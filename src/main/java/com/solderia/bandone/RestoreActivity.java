/*
 * Screen that restores an account by signing in with WeChat or QQ. onCreate builds both SDK
 * clients and wires three click targets through onClick. The QQ path comes back through
 * onActivityResult into QqLoginListener. On success the listener runs the server login and VIP
 * lookup on a worker thread, stores the results in PrefsManager and reports back with toasts
 * posted to the UI thread. The progress dialog is shown before that thread starts and dismissed at
 * its end.
 */
package com.solderia.bandone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import app.api.BandOneApi;
import app.util.PrefsManager;
import app.util.ToastHelper;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreActivity extends Activity implements View.OnClickListener
{
    private ImageView backButton;

    private View wxLoginButton;
    private View qqLoginButton;

    private Tencent tencent;
    private QqLoginListener qqListener;
    private IWXAPI wxApi;
    private ToastHelper toast;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The QQ client, its listener and the WeChat API are created once here and reused by every
        // click and result callback.
        tencent = Tencent.createInstance(AppConfig.QQ_APP_ID, getApplicationContext());
        qqListener = new QqLoginListener();
        wxApi = WXAPIFactory.createWXAPI(RestoreActivity.this, AppConfig.WX_APP_ID);
        toast = new ToastHelper(this);
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while the worker thread is still logging
        // in.
        progressDialog.setCancelable(false);

        setContentView(R.layout.activity_restore);

        backButton = findViewById(R.id.backIcon);
        backButton.setOnClickListener(this);

        wxLoginButton = findViewById(R.id.loginWXButton);
        wxLoginButton.setOnClickListener(this);

        qqLoginButton = findViewById(R.id.loginQQButton);
        qqLoginButton.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Hands the QQ login result to the SDK, which calls back into qqListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
    }

    @Override
    public void onClick(View view)
    {
        if (view == backButton)
        {
            // The back icon is the way out of this screen, since onBackPressed does nothing; it
            // opens LoadingActivity and finishes this one.
            Intent intent = new Intent(RestoreActivity.this, LoadingActivity.class);
            startActivity(intent);
            finish();
        }
        else if (view == wxLoginButton)
        {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "none";
            // This class only sends the request; nothing here receives the WeChat response.
            wxApi.sendReq(req);
        }
        else if (view == qqLoginButton)
        {
            // If a QQ session is already valid, the click does nothing.
            if (!tencent.isSessionValid())
                tencent.login(this, "all", qqListener);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back button is ignored
    }

    private class QqLoginListener implements IUiListener
    {
        @Override
        public void onComplete(Object o)
        {
            // The SDK result is cast to a JSON object. A ret of 0 means success and carries the
            // openid, and any other value shows the failure toast. A missing field ends in the
            // catch with only a stack trace.
            final JSONObject jObj = (JSONObject) o;
            try
            {
                int result = jObj.getInt("ret");
                if (result == 0)
                {
                    final String openid = jObj.getString("openid");

                    showProgress(R.string.logining);
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            // The API calls run on this worker thread, so every toast from here
                            // goes through showStatus; a userId of 0 or less counts as failure.
                            int userId = BandOneApi.loginQq(openid);
                            if (userId > 0)
                            {
                                // Each write is bracketed by edit() and commit() on the shared
                                // PrefsManager instance.
                                PrefsManager.getInstance().edit();
                                PrefsManager.getInstance().putInt("id", userId);
                                PrefsManager.getInstance().commit();

                                int vipState = BandOneApi.getUserVip(userId);
                                // A negative vipState leaves the stored ctft flag unchanged but
                                // still reports a plain success; for example vipState -1 writes
                                // nothing and shows login_success, while 1 stores true and shows
                                // login_unlocked.
                                if (vipState >= 0)
                                {
                                    PrefsManager.getInstance().edit();
                                    PrefsManager.getInstance().putBoolean("ctft", vipState == 1);
                                    PrefsManager.getInstance().commit();
                                }

                                showStatus(vipState == 1 ? R.string.login_unlocked : R.string.login_success);
                            }
                            else
                            {
                                showStatus(R.string.login_failed);
                            }

                            hideProgress();
                        }
                    }.start();
                }
                else
                {
                    toast.showLong(R.string.login_failed);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError uiError)
        {
            // nothing to do here
        }

        @Override
        public void onCancel()
        {
            // nothing to do here
        }
    }

    public void showStatus(final int textId)
    {
        // Posted to the UI thread because it is called from the login worker thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                toast.showShort(textId);
            }
        });
    }

    public void showProgress(int textId)
    {
        progressDialog.setMessage(getString(textId));
        progressDialog.show();
    }

    public void hideProgress()
    {
        progressDialog.dismiss();
    }
}
