/*
 * Shows a full-screen, non-cancelable dialog built from the custom_dialog layout, with an HTML
 * message, an optional plain bottom message and up to two buttons. The setters only store text and
 * listeners in fields, and onCreate reads them. Android runs onCreate on the first show(), so
 * every setter must be called before show(). A null text hides the matching button or leaves that
 * message view as the layout defines it.
 */
package com.caltaro.fireworks2015.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.caltaro.fireworks2015.R;

public class ConsentDialog extends Dialog {

    /**
     * Null means not set, and onCreate checks each of these for null separately.
     */
    String message, positiveText, negativeText, bottomMessage;
    View.OnClickListener okListener, cancelListener;
    TextView messageView;

    public ConsentDialog (Activity activity)
    {
        super(activity);
    }

    public void setNegativeButton (String text, View.OnClickListener listener)
    {
        negativeText = text;
        cancelListener = listener;
    }

    public void setMessages (String top, String bottom)
    {
        message = top;
        bottomMessage = bottom;
    }

    public void setPositiveButton (String text, View.OnClickListener listener)
    {
        positiveText = text;
        okListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        Window window = this.getWindow();
        // A transparent window background and MATCH_PARENT size let the layout draw the whole
        // screen instead of the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Back presses and outside touches cannot close it, so only the two buttons dismiss it.
        setCancelable(false);

        Button ok = (Button) findViewById(R.id.dialog_btn_ok);

        if (positiveText != null)
        {
            ok.setText(positiveText);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View v) {
                    // The caller's listener runs first and the dialog closes afterwards.
                    okListener.onClick(v);
                    dismiss();
                }
            });
        }else
            ok.setVisibility(View.GONE);

        Button cancel = (Button) findViewById(R.id.dialog_btn_cancel);
        if (negativeText != null)
        {
            cancel.setText(negativeText);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelListener.onClick(v);
                    dismiss();
                }
            });
            cancel.setPaintFlags(cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }else
            cancel.setVisibility(View.GONE);

        if (message != null)
        {
            messageView = (TextView) findViewById(R.id.dialog_msg);
            // LinkMovementMethod makes links inside the HTML message clickable.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            messageView.setText(Html.fromHtml(message));

        }

        if (bottomMessage != null)
            ((TextView)findViewById(R.id.dialog_msg_bottom)).setText(bottomMessage);

    }
}
