/*
 * Base fragment that builds a shared overlay showing either a progress view or a message with back
 * and refresh buttons. buildPreloader inflates the overlay and stores its views, so it must run
 * before any show or hide method. The show methods then switch between the progress, no-network,
 * network-error and not-found states. The refresh button calls the TryAgainListener only when a
 * network connection is present.
 */
package com.dalmeria.halooglasi;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.Record;

public abstract class PreloaderFragment extends DalmeriaFragment {
    private View progress;
    private ViewGroup message;
    private TextView txtMessage;
    private TryAgainListener mTryAgainListener;
    private Button btnBack, btnRefresh;

    public View buildPreloader(LayoutInflater inflater) {
        View layout = inflater.inflate(R.layout.z_inc_preloader, null);

        progress = layout.findViewById(R.id.preloader);
        message = (ViewGroup) layout.findViewById(R.id.message);
        txtMessage = (TextView) layout.findViewById(R.id.txt_message);
        btnBack = (Button) layout.findViewById(R.id.btn_back);
        btnRefresh = (Button) layout.findViewById(R.id.btn_refresh);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back delegates to the host activity, acting like the system back key.
                context.onBackPressed();
            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a refresh tap does nothing at all, not even the toast.
                if (mTryAgainListener != null) {
                    if (Global.hasNetworkConnection()) {
                        mTryAgainListener.tryAgain();
                    } else {
                        context.showToast(R.string.network_not_available);
                    }
                }
            }
        });

        // Absorb touch events
        progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return layout;
    }

    public void setTryAgainListener(TryAgainListener tryAgainListener) {
        mTryAgainListener = tryAgainListener;
    }

    public void hidePreloader() {
        progress.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
    }

    /**
     * Only this overload logs a stack trace when no try-again listener is set, so a missing
     * setTryAgainListener shows in the log.
     */
    public void showPreloader(int preloaderText) {
        showPreloader(context.getString(preloaderText));

        if (mTryAgainListener == null) {
            Log.e("", "Try again listener not set.");
            new Throwable().printStackTrace();
        }
    }

    public void showPreloader(String preloaderText) {
        progress.setVisibility(View.VISIBLE);
        // Only the progress view receives the text; the message view is hidden so the two states
        // never show together.
        context.applyRecordOnLayout(new Record("preloader_text", preloaderText), progress);

        message.setVisibility(View.GONE);
    }

    public void showNoNetwork() {
        progress.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        txtMessage.setText(R.string.network_required);
        btnRefresh.setVisibility(View.VISIBLE);
    }

    public void showNetworkError() {
        progress.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        txtMessage.setText(R.string.network_error);
        btnRefresh.setVisibility(View.VISIBLE);
    }

    public void showError404() {
        progress.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        // Unlike the network states, this one hides refresh, leaving back as the only button.
        txtMessage.setText(R.string.refresh);
        btnRefresh.setVisibility(View.GONE);
    }
}
