/*
 * Asks the server to send a password-reset mail for the typed email. The next button checks that
 * the field isn't empty, builds the request URL from string resources with the URL-encoded
 * address, and passes it to bindData, which sends it through ServerRequestGetList. A success or a
 * server-reported error shows a toast and swaps next for complete, which closes the screen. A
 * network failure is only logged.
 */
package com.weldebex.community.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.weldebex.community.R;
import com.weldebex.community.utility.ServerRequestGetList;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Find_Password_Activity extends baseActivity {
    private EditText email;
    private Button next, complete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findpassword);
        // initView must run before the listeners are attached, because both click handlers and
        // bindData read the fields it fills.
        initView();
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the text length is checked, so input made of spaces still sends a request.
                if (email.length() == 0) {
                    Toast.makeText(Find_Password_Activity.this, "请输入注册邮箱", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // The email is URL-encoded, so + and % reach the server as typed.
                        String listUrl = getString(R.string.request_server_api) + String.format(getString(R.string.request_url_find_password), URLEncoder.encode(email.getText().toString(), "utf-8"));
                        bindData(listUrl);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initView() {
        email = (EditText) findViewById(R.id.register_Email);
        next = (Button) findViewById(R.id.bt_next);
        complete = (Button) findViewById(R.id.bt_complete);
    }

    private void bindData(String Url) {
        Log.e("uuuuuuuuuuuuuuuuu", Url);
        new ServerRequestGetList(Url, new ServerRequestGetList.BDListListener() {
            @Override
            public void onSuccess(String response) {
                // The address is read from the field when the reply arrives, so the toast shows
                // whatever the box holds at that moment.
                Toast.makeText(Find_Password_Activity.this, "密码重置邮件已经发送到<" + email.getText().toString() + ">", Toast.LENGTH_SHORT).show();
                // Hiding next stops a second request from this screen; complete is then the only
                // way forward.
                next.setVisibility(View.GONE);
                complete.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReturnError(String status, String message) {
                Toast.makeText(Find_Password_Activity.this, message, Toast.LENGTH_SHORT).show();
                next.setVisibility(View.GONE);
                complete.setVisibility(View.VISIBLE);
                Log.e("uuuuuuuuuuuuuuuuuuuuuuuuuuuu222", message);
            }

            @Override
            public void onReuqestError(VolleyError error) {
                // Here the buttons are left as they were, so next stays visible and the user can
                // send again.
                Log.e("uuuuuuuuuuuuuuuuuuuuuuuuuuuu3333", "gfgfggdgd");
            }
        });
    }
}
