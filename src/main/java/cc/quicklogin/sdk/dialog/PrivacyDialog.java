/*
 * Shows a web page in a dialog that fills the screen, under a header whose title follows the page
 * title. A back icon closes the dialog, and a progress bar tracks loading and hides at 100. The
 * constructor only stores the url and styling. onCreate inflates the layout and applies them, so
 * changes to the fields after the first show have no effect.
 */
package cc.quicklogin.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.quicklogin.common.util.ColorUtils;
import cc.quicklogin.sdk.R;

public class PrivacyDialog extends Dialog {
    private String url;
    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;
    private ImageView backButton;
    private RelativeLayout privacyLayout;

    /**
     * Passed through ColorUtils.getColor with the dialog's context rather than used directly, as
     * is titleColor.
     */
    private int backgroundColor;
    /**
     * Used only when backIcon is null, and looked up as a drawable name in the app's own package.
     */
    private String backIconName;
    private Drawable backIcon;
    private int titleColor;

    public PrivacyDialog(Context context, String url, int backgroundColor, String backIconName, Drawable backIcon,
                         int titleColor) {
        super(context);
        this.url = url;
        this.backgroundColor = backgroundColor;
        this.backIconName = backIconName;
        this.backIcon = backIcon;
        this.titleColor = titleColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_dialog_layout);
        webView = findViewById(R.id.webview);
        titleView = findViewById(R.id.title);
        titleView.setTextColor(ColorUtils.getColor(getContext(), titleColor));
        progressBar = findViewById(R.id.progressBar);
        backButton = findViewById(R.id.back);
        privacyLayout = findViewById(R.id.privacy_rl);
        privacyLayout.setBackgroundColor(ColorUtils.getColor(getContext(), backgroundColor));

        if (backIcon != null) {
            backButton.setImageDrawable(backIcon);
        } else {
            // getIdentifier returns 0 when no drawable has that name.
            int resid = getContext().getResources().getIdentifier(backIconName, "drawable", getContext().getPackageName());
            backButton.setImageResource(resid);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // JavaScript is enabled before loadUrl is called.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.getSettings().setDomStorageEnabled(true);

        // Every navigation, link clicks included, loads in this same WebView, and returning true
        // stops the default handling.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar shows and follows any partial value, and it hides once loading reaches
                // 100.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The header text is replaced each time the page reports a title.
                titleView.setText(title);
            }
        });
        // The window's background is made transparent and sized to match its parent, so the
        // layout's own background fills the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
